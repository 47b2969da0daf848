package com.welderex.framework.repo.network.pojo

/**
 * uc.feedback.php 的应答：key 为消息时间（秒），value 为 "c|内容"
 */
class FeedbackRequestBean : AppBaseRequestBean() {
    var messages: Map<String, String>? = null
}
