package com.welderex.account.repo.network.pojo

import com.welderex.framework.repo.network.pojo.AppBaseRequestBean

/**
 * passport occupied.php 的应答："1" when the item is taken, "0" when free
 */
class AccountOccupiedBean : AppBaseRequestBean() {
    var occupied: String? = null
}
