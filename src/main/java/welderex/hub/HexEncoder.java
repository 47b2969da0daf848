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
            // Signum 1 reads the bytes as a positive number. Leading zero digits are lost: "\n"
            // gives "a", not "0a", and "" gives "0".
            result = new BigInteger(1,s.getBytes("UTF-8")).toString(16);
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset.
            result = new BigInteger(1,s.getBytes()).toString(16);
        }
        return result == null?s:result;
    }
}
