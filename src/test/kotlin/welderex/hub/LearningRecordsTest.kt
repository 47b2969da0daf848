package welderex.hub

import cn.telleto.android.digitize.app.DigitizeApplication
import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppLearningApi
import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.framework.repo.db.pojo.AppAccountInfo
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServerRule

/** Learning records, check-ins and the user-data sync against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class LearningRecordsTest {
    @get:Rule
    val rule = StandInServerRule()

    @Before
    fun start() {
        WelderexAppEnvApi.setClientId("")
        WelderexAppEnvApi.doAgreeWelderexProtocol()
        DigitizeApplication.getInstance().loadInitialData()
    }

    /** Login and sync mode are process-wide: each test leaves them as it found them. */
    @After
    fun reset() {
        WelderexAppAccountApi.quitCurrentAccount()
        LearningRecordSync.setEnabled(false)
    }

    /**
     * The saved auth, "auth-<uid>", is the value the direct mixsync request below sends for uid
     * 1001.
     */
    private fun login(uid: String) = WelderexAppAccountApi.saveUserInfo(AppAccountInfo().apply { this.uid = uid; auth = "auth-$uid" })

    /** What a new device starts with: no records and no sync cursors. */
    private fun newDevice() {
        val db = DatabaseProvider.getDb(true)!!
        db.execSQL("delete from table_learning_record_info")
        db.execSQL("delete from table_sync_data_version_info")
    }

    /**
     * Null when no record exists for that key, as on a freshly wiped device.
     */
    private fun content(gid: String, type: String, uwid: String) = WelderexAppLearningApi.getLearningRecord(gid, type, uwid)?.content

    @Test
    fun learningRecordsAreSavedUploadedDownloadedAndMergedKeepingTheNewer() {
        // Switched on only for this test; reset() turns it off again.
        LearningRecordSync.setEnabled(true)
        login("1001")
        // Times are in seconds; local records are stamped 100 s in the past so that later server
        // edits can be newer or older.
        val now = System.currentTimeMillis() / 1000
        WelderexAppLearningApi.addLearningRecord("g1", "2", "w1", "0", "first", (now - 100).toString())
        WelderexAppLearningApi.addLearningRecord("g1", "2", "w2", "0", "second", (now - 100).toString())
        // "_" inside a key part travels as "#" and must come back as "_", the status included.
        WelderexAppLearningApi.addLearningRecord("g1", "2", "w_3", "s_1", "third", (now - 100).toString())
        assertEquals(listOf("w1", "w2", "w_3"), WelderexAppLearningApi.getLearningRecordList("g1", "2")!!.mapNotNull { it.uwid }.sorted())

        // The first sync uploads the three records. After the wipe, the second sync downloads them
        // into the empty tables.
        WelderexAppRequestApi.appDataSync()
        newDevice()
        assertEquals(null, content("g1", "2", "w1"))
        WelderexAppRequestApi.appDataSync()
        assertEquals("first", content("g1", "2", "w1"))
        assertEquals("second", content("g1", "2", "w2"))
        // The record with status s_1 is found only by passing that status, showing the "_" in both
        // uwid and status survived the round trip.
        assertEquals("third", WelderexAppLearningApi.getLearningRecord("g1", "2", "w_3", "s_1")?.content)

        // Another device of the same account sends w1 edited later and w2 edited earlier.
        val zeroTime = WelderexAppLearningApi.getLearningRecord("g1", "2", "w1")!!.zeroTime
        // Writes to the server directly, as another device would. Each value is "time|content": w1
        // at now - 10 is newer than the local now - 100, and w2 at now - 500 is older.
        WelderexAppRequestApi.stringRequest("datacenter.", "user.php?") { cdata ->
            cdata.put("uid", "1001").put("auth", "auth-1001").put("action", "mixsync")
            cdata.put("cdata", JSONObject().put(SyncKeys.featureKey("training"), JSONObject()
                .put("2_g1_${zeroTime}_w1_0", "${now - 10}|edited later")
                .put("2_g1_${zeroTime}_w2_0", "${now - 500}|edited earlier")))
        }
        WelderexAppRequestApi.appDataSync()
        assertEquals("edited later", content("g1", "2", "w1"))
        // The server's older w2 lost, so the local "second" was kept.
        assertEquals("second", content("g1", "2", "w2"))
    }

    @Test
    fun memoWordBookAndNotesOfALoggedInUserComeBackOnANewDevice() {
        login("1002")
        WelderexAppLearningApi.addLearningRecord(UserDataSync.MEMO, "10033", "apple")
        WelderexAppLearningApi.addLearningRecord(UserDataSync.WORD_BOOK, "1", "pear")
        WelderexAppLearningApi.addLearningRecord(UserDataSync.NOTE, "1", "plum", "0", "a note")
        // Each upload or sync call reports success with true.
        assertTrue(MemoDao.uploadChanges("1002"))
        assertTrue(WordBookDao.uploadChanges("1002"))
        assertTrue(NoteDao.sync("1002"))

        newDevice()
        // The wiped device has no memo entry, so the word is not a favorite until downloaded.
        assertFalse(MemoDao.isFavorite("apple", "1002"))
        assertTrue(MemoDao.downloadChanges("1002"))
        assertTrue(WordBookDao.downloadChanges("1002"))
        assertTrue(MemoDao.isFavorite("apple", "1002"))
        assertEquals("pear", WelderexAppLearningApi.getLearningRecord(UserDataSync.WORD_BOOK, "1", "pear")?.uwid)
        assertEquals("a note", content(UserDataSync.NOTE, "1", "plum"))
    }

    @Test
    fun guestDataIsKeptUnderTheClientAndNotUnderAnotherAccount() {
        // No one is logged in, so this memo is guest data, later read with a null uid.
        WelderexAppLearningApi.addLearningRecord(UserDataSync.MEMO, "10033", "guestword")
        assertTrue(GuestDataDao.sync())
        newDevice()
        assertTrue(GuestDataDao.sync())
        // After the wipe, the guest sync alone restores the guest's memo.
        assertTrue(MemoDao.isFavorite("guestword", null))

        login("1003")
        assertTrue(MemoDao.downloadChanges("1003"))
        // The logged-in account's download does not include the guest's word.
        assertFalse(MemoDao.isFavorite("guestword", "1003"))
    }

    @Test
    fun checkInsCountOncePerDayWithinTheAskedRange() {
        login("1004")
        val today = System.currentTimeMillis() / 1000
        assertFalse(WelderexAppLearningApi.isTodayCheckIn())
        WelderexAppLearningApi.addLearningCheckInRecord("n1")
        WelderexAppLearningApi.addLearningCheckInRecord("n2")
        // Adds a check-in dated three days ago, next to the two made today.
        assertTrue(WelderexAppLearningApi.restoreLocalLearningCheckInRecord("n0", today - 3 * 86400))
        assertTrue(WelderexAppLearningApi.isTodayCheckIn())
        // Two check-ins today count as one day, plus the day three days back: 2.
        assertEquals(2, WelderexAppLearningApi.getLearningCheckInDays())
        // The one-day range holds only today, giving 1; the three-day range also holds the
        // restored day, giving 2.
        assertEquals(1, WelderexAppLearningApi.getLearningCheckInDays(today - 86400, today))
        assertEquals(2, WelderexAppLearningApi.getLearningCheckInDays(today - 3 * 86400, today))
    }
}
