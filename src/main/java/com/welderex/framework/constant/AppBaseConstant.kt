package com.welderex.framework.constant

/**
 * 框架公用常量
 */
object AppBaseConstant {
    /**
     * 用户登录成功的广播 action，附带 "user_is_login"=true
     */
    const val LOGIN_ACTION = "com.welderex.framework.action.USER_LOGIN"
}
