package welderex.hub

import com.welderex.framework.base.AppBaseApplication
import com.welderex.log.api.WelderexLogApi

/**
 * The "lastat" a feedback-message request sends when its caller gives none: the time (seconds) of
 * the newest message in the local feedback store (table_feedback_message), 0 when none is stored
 * or the database cannot be opened, so the server sends every message.
 */
class LastAtProvider private constructor() {

    fun defaultLastAt(): Long {
        try {
            val db = AppBaseApplication.application.getDatabase(false) ?: return 0L
            db.rawQuery("select max(cast(message_time as integer)) from table_feedback_message", null).use {
                return if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else 0L
            }
        } catch (e: Exception) {
            WelderexLogApi.exception("LastAtProvider", e)
        }
        return 0L
    }

    companion object {
        val instance by lazy { LastAtProvider() }
    }
}
