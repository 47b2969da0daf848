/*
 * Reply bean that adds the chan address, which is null when absent.
 */
package com.welderex.framework.repo.network.pojo

/**
 * hduc.get_need_url.php 的应答：WebSocket 地址
 */
class WebSocketWssInfo : AppBaseRequestBean() {
    var chan: String? = null
}
