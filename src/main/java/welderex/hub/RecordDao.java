package welderex.hub;

import android.text.TextUtils;

import com.welderex.framework.api.WelderexAppAccountApi;
import com.welderex.framework.api.WelderexAppRequestApi;

/**
 * The study records of a user. They are the framework's learning records, so syncing them is the
 * framework's data sync, which works on the logged-in account.
 */
public class RecordDao {

    /**
     * Runs on a worker thread. Skipped when uid is not the logged-in account, e.g. after a switch
     * while the sync waited.
     */
    public static boolean sync(String uid) {
        if (TextUtils.isEmpty(uid) || !uid.equals(WelderexAppAccountApi.Companion.getCurrentLoginUserUid())) {
            return false;
        }
        WelderexAppRequestApi.Companion.appDataSync();
        return true;
    }
}
