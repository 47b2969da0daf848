/*
 * Holds the reply fields that the reply beans extending it all share.
 */
package com.welderex.framework.repo.network.pojo

/**
 * 服务端应答的公共部分：state 为 1 表示成功，-1 表示本地时间异常（带 servertime），-17 为本地请求失败
 */
open class AppBaseRequestBean() {
    var state: Int = 0
    var msg: String? = null
    var servertime: String? = null

    constructor(state: Int, msg: String?) : this() {
        this.state = state
        this.msg = msg
    }

    /**
     * Computed on each read, so any other state, including the default 0, counts as failure.
     */
    val isSuccess: Boolean
        get() = state == 1
}
