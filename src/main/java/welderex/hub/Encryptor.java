package welderex.hub;

/**
 * Encryption of the word pages the local dictionary hands out. The dictionary of this build stores
 * its pages as plain HTML, so encryption is off and the text passes through unchanged.
 */
public class Encryptor {

    public static boolean isEnabled() {
        return false;
    }

    public static String decrypt(String text) {
        return text;
    }
}
