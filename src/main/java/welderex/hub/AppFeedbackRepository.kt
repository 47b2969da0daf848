/*
 * Stores feedback messages in table_feedback_message and counts unread replies. save skips a row
 * that is identical in time, type and content, then inserts it with a read or unread flag.
 * getNewMessageCount counts the rows flagged unread. Both methods log and swallow any exception,
 * and both do nothing when no database is returned. save is synchronized, so two concurrent saves
 * cannot both pass the duplicate check and insert the same message.
 */
package welderex.hub

import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.repo.db.pojo.AppFeedbackInfo
import com.welderex.log.api.WelderexLogApi

/**
 * 意见反馈消息的本地存储（表 table_feedback_message）。
 * 本地发出的消息和用户自己的消息记为已读，服务端返回的其他消息记为未读。
 */
object AppFeedbackRepository {

    private const val TABLE_NAME = "table_feedback_message"
    /**
     * The flags are stored as text, matching the string argument that getNewMessageCount binds.
     */
    private const val FLAG_READ = "1"
    private const val FLAG_UNREAD = "0"

    private val tag by lazy { AppFeedbackRepository::class.java.simpleName }

    /**
     * 保存一条反馈消息；时间、类型和内容都相同的消息只保存一次。
     *
     * @param isLocal true 表示本地刚发出的消息
     */
    @Synchronized
    fun save(info: AppFeedbackInfo, isLocal: Boolean) {
        try {
            // When no database is available the message is silently not stored.
            val db = AppBaseApplication.application.getDatabase(true) ?: return
            val time = info.message_time.toString()
            val type = info.message_type.toString()
            // A null content is stored and compared as "", so a null message and an empty one
            // count as duplicates.
            val content = info.message_content ?: ""
            db.rawQuery(
                "select message_id from $TABLE_NAME where message_time=? and message_type=? and message_content=?",
                arrayOf(time, type, content)
            ).use {
                // Any matching row means the message is already stored, for example when a server
                // reply arrives a second time.
                if (it.moveToFirst()) {
                    return
                }
            }
            // Type 1 is the user's own message, so it never counts as a new reply.
            val flag = if (isLocal || info.message_type == 1) FLAG_READ else FLAG_UNREAD
            db.execSQL(
                "insert into $TABLE_NAME(message_time,message_type,message_content,message_flag) values(?,?,?,?)",
                arrayOf<Any?>(time, type, content, flag)
            )
        } catch (e: Exception) {
            WelderexLogApi.exception(tag, e)
        }
    }

    /**
     * 未读的反馈回复条数；数据库不可用时为 0。
     */
    fun getNewMessageCount(): Int {
        try {
            val db = AppBaseApplication.application.getDatabase(false) ?: return 0
            db.rawQuery(
                "select count(*) from $TABLE_NAME where message_flag=?",
                arrayOf(FLAG_UNREAD)
            ).use {
                // count(*) always yields one row; the moveToFirst check only guards against an
                // empty cursor.
                return if (it.moveToFirst()) it.getInt(0) else 0
            }
        } catch (e: Exception) {
            WelderexLogApi.exception(tag, e)
        }
        return 0
    }
}
