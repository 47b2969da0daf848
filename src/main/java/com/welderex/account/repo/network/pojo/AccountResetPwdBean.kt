/*
 * Adds one nullable field to the inherited base reply; it stays null unless set.
 */
package com.welderex.account.repo.network.pojo

import com.welderex.framework.repo.network.pojo.AppBaseRequestBean

/**
 * passport resetpwd.php 验证账号的应答：重设密码用的 token
 */
class AccountResetPwdBean : AppBaseRequestBean() {
    var token: String? = null
}
