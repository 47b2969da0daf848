/*
 * Encoder named hex that returns the hexadecimal form of a string's UTF-8 bytes; a null input
 * gives null back.
 */
package welderex.hub;

import com.welderex.framework.api.WelderexAppStringApi;

import java.io.UnsupportedEncodingException;

public class HexEncoder extends AbstractEncoder implements Encoder {
    @Override
    public String getName() {
        return "hex";
    }
    @Override
    public String encode(TemplateContext context, String s, EncoderParams encoderParams) {
        if (s == null){
            return null;
        }
        String result = null;
        try {
            // Two lowercase hex digits per byte, leading zeros kept: "\n"
            // gives "0a", and "" gives "".
            result = WelderexAppStringApi.Companion.toHex(s.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset if UTF-8 is reported as unsupported.
            result = WelderexAppStringApi.Companion.toHex(s.getBytes());
        }
        // A null from toHex leaves the input string unchanged.
        return result == null?s:result;
    }
}
