/*
 * Extends the base reply with one nullable string, which stays null unless set.
 */
package com.welderex.account.repo.network.pojo

import com.welderex.framework.repo.network.pojo.AppBaseRequestBean

/**
 * passport thirdpart_bind.php 的应答：机构账号
 */
class AccountThirdPartBindBean : AppBaseRequestBean() {
    var org_acc: String? = null
}
