/*
 * Fills a request JSON object with coupon parameters for the caller-owned cdata. nid and grant are
 * put first, then dilate picks the action. When dilate is set, a coupon list wins over a single
 * appCoupon.
 */
package com.welderex.framework.repo.network.api

import com.welderex.framework.repo.network.pojo.GenCouponBean
import org.json.JSONArray
import org.json.JSONObject

/**
 * 生成appCoupon的参数
 */
class CouponDilateParams(private val nid: String?,
                         private val grant: String?,
                         private val dilate: Boolean?,
                         private val appCoupon: String?,
                         private val coupons: List<GenCouponBean>?) : Function1<JSONObject, Unit> {
    override fun invoke(cdata: JSONObject) {
        cdata.put("nid", nid)
        cdata.put("grant", grant)
        if (dilate == true) {
            // With dilate on but neither appCoupon nor any coupons given, the request falls back
            // to a plain get.
            if (appCoupon.isNullOrEmpty() && coupons.isNullOrEmpty()) {
                // appcoupon和coupons都为空时只做获取
                cdata.put("action", "get")
                return
            }
            cdata.put("action", "dilate")
            // A non-empty coupon list takes precedence and ends the method, so appCoupon is not
            // sent. Entries with a null grant are skipped; for example, three coupons with one
            // null grant give a two-entry dilatelistnew.
            if (coupons.isNullOrEmpty().not()) {
                val list = JSONArray()
                coupons!!.forEach {
                    if (it.grant != null) {
                        list.put(JSONObject().apply {
                            put("grant", it.grant)
                            put("unlimited", it.unlimited)
                            put("quantity", it.quantity)
                            put("appcoupon", it.appcoupon)
                        })
                    }
                }
                cdata.put("dilatelistnew", list)
                return
            }
            if (appCoupon.isNullOrEmpty().not()) {
                cdata.put("appcoupon", appCoupon)
            }
        } else {
            // When dilate is false or null, the action is get and appCoupon and coupons are
            // ignored.
            cdata.put("action", "get")
        }
    }
}
