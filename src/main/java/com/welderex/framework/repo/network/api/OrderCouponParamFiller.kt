/*
 * Builds the parameters of an order request from the payment type, grants, quantity and coupon
 * inputs. Fixed flags and the grant list come first, then optional fields written only when
 * present, then the cert and grant from the order info for the app grant. Last, a coupon is
 * chosen. An explicit appcoupon wins; otherwise, when limited-time discounts are supported, a
 * promotion for the first grant may supply nid and appcoupon.
 */
package com.welderex.framework.repo.network.api

import com.welderex.framework.api.WelderexAppAuthApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.repo.db.pojo.AppPromotionInfo
import com.welderex.log.api.WelderexLogApi
import welderex.hub.PromotionManager
import org.json.JSONArray
import org.json.JSONObject

internal class OrderCouponParamFiller(
    private val grants: List<String>,
    private val ctype: String,
    private val quantity: String?,
    private val coupons: JSONArray?,
    private val unlimited: Boolean?,
    private val upcoupon: Boolean,
    private val upcouponCert: String?,
    private val vocabularyCouponCert: String?,
    private val appcoupon: String?
) : (JSONObject) -> Unit {
    override fun invoke(p1: JSONObject) {
        fill(p1)
    }

    private fun fill(argument: JSONObject) {
        argument.put("action", "get")
        argument.put("nowwp", 1)
        argument.put("vivopay", 2)
        val grantsArray = JSONArray()
        grants.forEach {
            grantsArray.put(it)
        }
        argument.put("grants", grantsArray)
        argument.put("ctype", ctype)
        // Null and empty quantity are both left out. The same rule holds for the cert strings and
        // appcoupon below.
        if (quantity.isNullOrEmpty().not()) {
            argument.put("quantity", quantity)
        }
        // Coupons are sent only if the array has at least one element.
        if ((coupons != null) && (coupons.length() > 0)) {
            argument.put("coupons", coupons)
        }
        if (ctype == "alipay") {
            argument.put("alipay", 2)
        }
        // Both huaweipay and huawei_agreement add the same huaweipay value. Other payment types
        // get neither this field nor the alipay one.
        if ((ctype == "huaweipay") || (ctype == "huawei_agreement")) {
            argument.put("huaweipay", 6)
        }
        // A null unlimited is omitted, while false is sent as false.
        if (unlimited != null) {
            argument.put("unlimited", unlimited)
        }
        val accountInfo = WelderexAppAuthApi.getOrderInfo(WelderexAppEnvApi.appGrant)
        if (accountInfo != null) {
            argument.put("cert", accountInfo.cert)
            argument.put("grant", accountInfo.grant)
        }
        if (upcoupon) {
            argument.put("upcoupon", true)
        }
        if (upcouponCert.isNullOrEmpty().not()) {
            argument.put("upcouponCert", upcouponCert)
        }
        if (vocabularyCouponCert.isNullOrEmpty().not()) {
            argument.put("vocabularyCouponCert", vocabularyCouponCert)
        }
        // An empty-string appcoupon matches neither branch, so no appcoupon is sent and the
        // promotion lookup is skipped. Only null triggers the lookup.
        if (appcoupon.isNullOrEmpty().not()) {
            argument.put("appcoupon", appcoupon)
        } else if (appcoupon == null && WelderexAppEnvApi.isLimitedTimeDiscountSupported()) {
            // grants.first() throws NoSuchElementException when grants is empty.
            val promotion = PromotionManager.findCoupon(grants.first())
            if (promotion != null) {
                // When applyall is "1", matching is skipped. Otherwise an entry must match
                // grants[0], the unlimited flag (null read as false) and the quantity as a string.
                // For example, unlimited null matches item.unlimited false, item.quantity 3
                // matches quantity "3", and item.quantity null matches only a null quantity.
                if (promotion.applyall != "1") {
                    val hitItem =
                        promotion.applylist?.find { item ->
                            ((item as AppPromotionInfo.LimitPurchaseOptionInfo).grant == grants[0]) &&
                                    (((unlimited == true) == (item.unlimited == true)
                                            && ((item.quantity?.toString() == quantity))))
                        }
                    // Returning here ends fill without nid or appcoupon, while every field written
                    // earlier stays in place.
                    if (hitItem == null) {
                        WelderexLogApi.dLog(
                            "[limit-time] order() coupon not match nid=${promotion.nid} " +
                                    "applyall=${promotion.applyall} grant=${grants[0]} " +
                                    "unlimited=$unlimited quantity=$quantity"
                        )
                        return
                    }
                }
                // nid and appcoupon are written together, and only when both are non-empty.
                if (promotion.appcoupon.isNullOrEmpty().not()) {
                    if (promotion.nid.isNullOrEmpty().not()) {
                        argument.put("nid", promotion.nid)
                        argument.put("appcoupon", promotion.appcoupon)
                    }
                }
            }
        }
    }
}
