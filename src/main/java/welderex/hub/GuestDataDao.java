package welderex.hub;

/**
 * Data kept while no account is logged in. It is synced under this client's id, without a uid.
 */
public class GuestDataDao {

    public static boolean sync() {
        return UserDataSync.upload(null, UserDataSync.MEMO, UserDataSync.WORD_BOOK, UserDataSync.NOTE);
    }
}
