/*
 * Order creation and query reply fields.
 */
package com.welderex.framework.repo.network.pojo

import org.json.JSONObject

/**
 * 下单结果：订单号，state 为 1 或 4 时带整个应答作为订单数据；订单查询时带订单状态（status 1 为已支付）
 */
class OrderRequestBean : AppBaseRequestBean() {
    var orderId: String? = null
    var status: Int = 0
    /**
     * Transient, so field-based mappers that skip transient fields leave it null.
     */
    @Transient
    var orderData: JSONObject? = null
}
