package welderex.hub;

/**
 * The word books of a user: their sync with the server.
 */
public class WordBookDao {

    public static boolean uploadChanges(String uid) {
        return UserDataSync.upload(uid, UserDataSync.WORD_BOOK);
    }

    public static boolean downloadChanges(String uid) {
        return UserDataSync.download(uid, UserDataSync.WORD_BOOK);
    }
}
