/*
 * Static functions that ignore every argument: the nullReturn group returns null, the zeroInt
 * group returns 0, and the noop group does nothing. The suffixes vary only the parameter shape: an
 * int alone, an int with two longs and an object, an int with one long and an object, an int with
 * two or four objects, or a single object.
 */
package welderex.hub;

import kotlin.SinceKotlin;

@SinceKotlin(version = "1.2")
public class InlineStubsKt {
    /**
     * T is inferred at each call site, so the null result fits whatever reference type the caller
     * assigns it to.
     */
    public static <T> T nullReturn(int descriptor) {
        return null;
    }

    public static <T> T nullReturnWide(int descriptor, long offset, long length, Object marker) {
        return null;
    }

    public static <T> T nullReturnMixed(int descriptor, long offset, Object marker) {
        return null;
    }

    public static <T> T nullReturnPair(int descriptor, Object first, Object second) {
        return null;
    }

    public static <T> T nullReturnQuad(int descriptor, Object arg0, Object arg1, Object arg2, Object arg3) {
        return null;
    }

    public static <T> T nullReturnObject(Object value) {
        return null;
    }

    public static int zeroInt(int descriptor) {
        return 0;
    }

    public static int zeroIntWide(int descriptor, long offset, long length, Object marker) {
        return 0;
    }

    public static int zeroIntMixed(int descriptor, long offset, Object marker) {
        return 0;
    }

    public static int zeroIntPair(int descriptor, Object first, Object second) {
        return 0;
    }

    public static int zeroIntQuad(int descriptor, Object arg0, Object arg1, Object arg2, Object arg3) {
        return 0;
    }

    public static int zeroIntObject(Object value) {
        return 0;
    }

    public static void noopInt(int descriptor) {
    }

    public static void noopObject(Object value) {
    }
}
