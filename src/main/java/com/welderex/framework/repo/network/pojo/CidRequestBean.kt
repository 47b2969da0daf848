/*
 * Reply bean that adds the cid string, which is null when the reply lacks it.
 */
package com.welderex.framework.repo.network.pojo

/**
 * uc.getcid.php 的应答
 */
class CidRequestBean : AppBaseRequestBean() {
    var cid: String? = null
}
