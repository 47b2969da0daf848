/*
 * Holds a byte array, stored as given without a copy, and decodes it to a String through either of
 * two Base64Codec methods.
 */
package welderex.hub;

public class EncodedPayload {

    public static final String PREFIX = "EX";
    public static final byte VERSION = 0x01;

    public final byte[] data;

    public EncodedPayload(byte[] data) {
        this.data = data;
    }

    public final String decodeFirst() {
        return Base64Codec.decode(this.data);
    }

    public final String decodeSecond() {
        return Base64Codec.decodeVariant(this.data);
    }

}
