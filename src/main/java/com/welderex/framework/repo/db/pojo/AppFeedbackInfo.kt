/*
 * Plain data holder for one stored feedback message, with no logic of its own.
 */
package com.welderex.framework.repo.db.pojo

/**
 * 一条意见反馈消息（表 table_feedback_message）
 */
class AppFeedbackInfo {
    // 1：用户发出的消息，2、3：服务端返回的消息
    var message_type: Int = 0

    // 消息时间（秒）
    var message_time: Long = 0L

    var message_content: String? = null
}
