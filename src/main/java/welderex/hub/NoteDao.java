package welderex.hub;

/**
 * The notes of a user: their sync with the server. One exchange sends the local changes and
 * merges the server's notes.
 */
public class NoteDao {

    public static boolean sync(String uid) {
        return UserDataSync.upload(uid, UserDataSync.NOTE);
    }
}
