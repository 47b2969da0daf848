package com.welderex.framework.constant

/**
 * 框架公用常量
 */
object AppBaseConstant {
    /**
     * 用户登录成功的广播 action，附带 "user_is_login"=true
     */
    const val LOGIN_ACTION = "com.welderex.framework.action.USER_LOGIN"

    /**
     * 微信回调结果的广播 action: 登录 ("wx_login_event") 与分享 ("wx_share_event") 的结果
     */
    const val wxEventAction = "com.welderex.framework.action.WX_EVENT"

    /**
     * 微信小程序返回的广播 action，附带 "mini_pro_resp_event"
     */
    const val miniProgramEventAction = "com.welderex.framework.action.WX_MINI_PROGRAM_EVENT"
}
