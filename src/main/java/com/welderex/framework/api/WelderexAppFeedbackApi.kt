/*
 * Passes the query straight to AppFeedbackRepository and keeps nothing, so each call asks the
 * repository again.
 */
package com.welderex.framework.api

import welderex.hub.AppFeedbackRepository

/**
 * 意见反馈
 */
class WelderexAppFeedbackApi {
    companion object {
        /**
         * 未读的反馈回复条数
         */
        fun getNewMessageCount(): Int = AppFeedbackRepository.getNewMessageCount()
    }
}
