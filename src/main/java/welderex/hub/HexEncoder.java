package welderex.hub;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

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
            result = toHex(s.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset.
            result = toHex(s.getBytes());
        }
        return result == null?s:result;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
