/*
 * Static string helpers: null and empty checks, the app's dictionary code, HTML line breaks and
 * hexadecimal conversion both ways.
 */
package welderex.hub;

import com.welderex.framework.api.WelderexAppEnvApi;

import java.util.Collection;

/**
 * 字符串小工具。
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        // Only null or zero length counts as empty; a string of spaces does not.
        return s == null || s.length() == 0;
    }

    public static boolean isListEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    /** The code of the app's own dictionary, its type id, under which its memo words are kept. */
    public static String getDefaultDictCode() {
        return String.valueOf(WelderexAppEnvApi.Companion.getAtypeId());
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /** 供 Html.fromHtml 显示的文本：换行换成 <br>，null 得到空串。 */
    public static String formatHtml(String s) {
        // \r\n is replaced first so a Windows line ending becomes one <br>, not a stray \r
        // followed by <br>.
        return s == null ? "" : s.replace("\r\n", "<br>").replace("\n", "<br>");
    }

    /** 十六进制文本转字节，例如 "0aff" 得到 {0x0a, (byte) 0xff}；奇数长度时抛出 IllegalArgumentException。 */
    public static byte[] hexDecode(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length: " + hex.length());
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit accepts upper- and lower-case digits and returns -1 for anything
            // else; an empty string yields an empty array.
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not hex: " + hex);
            }
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        return bytes;
    }

    /** 字节转小写十六进制文本，每字节两位。 */
    public static String hexEncode(byte[] bytes) {
        char[] digits = "0123456789abcdef".toCharArray();
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The shift sign-extends negative bytes, so the mask is needed: (byte) 0xff >> 4 is
            // -1, and -1 & 0x0f is 15, giving 'f'.
            out[2 * i] = digits[(bytes[i] >> 4) & 0x0f];
            out[2 * i + 1] = digits[bytes[i] & 0x0f];
        }
        return new String(out);
    }
}
