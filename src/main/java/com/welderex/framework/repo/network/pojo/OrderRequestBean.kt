package com.welderex.framework.repo.network.pojo

import org.json.JSONObject

/**
 * 下单结果：订单号，state 为 1 或 4 时带整个应答作为订单数据
 */
class OrderRequestBean : AppBaseRequestBean() {
    var orderId: String? = null
    @Transient
    var orderData: JSONObject? = null
}
