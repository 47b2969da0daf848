package com.welderex.framework.api

import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.repo.db.pojo.AppOrderInfo
import com.welderex.log.api.WelderexLogApi
import org.json.JSONObject
import welderex.hub.StringPreferenceKey

/**
 * Membership checks: the current user's grants (table_order_info) and the payment state the
 * server reports with each grant verification (kept per user in the database store).
 */
class WelderexAppAuthApi {
    companion object {
        private const val TAG = "WelderexAppAuthApi"

        /** The current user's order for the grant, or null when there is none. */
        fun getOrderInfo(classifyId: String?): AppOrderInfo? {
            if (classifyId.isNullOrEmpty()) return null
            try {
                val db = AppBaseApplication.application.getDatabase(false) ?: return null
                db.rawQuery(
                    "select grant,card,mob,uid,order_id,cert,expire,modify_time,create_time,dest,ettl,eperiod,status " +
                            "from table_order_info where uid=? and grant=?;",
                    arrayOf(WelderexAppAccountApi.currentLoginUserUid, classifyId)
                ).use { c ->
                    if (!c.moveToFirst()) return null
                    return AppOrderInfo().apply {
                        grant = c.getString(0); card = c.getString(1); mob = c.getString(2); uid = c.getString(3)
                        order_id = c.getString(4); cert = c.getString(5); expire = c.getLong(6)
                        modify_time = c.getString(7); create_time = c.getString(8); dest = c.getString(9)
                        ettl = c.getLong(10); eperiod = c.getInt(11) != 0; status = c.getInt(12)
                        state = 1
                    }
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
            }
            return null
        }

        /**
         * An order authorizes while it has a certificate and is either without time limit (ettl 0)
         * or not yet expired by server time. With isDeviceCheck, an educational device that was
         * activated for this free app is authorized as a device, whatever the order says.
         */
        fun isAuthorize(appOrderInfo: AppOrderInfo?, isDeviceCheck: Boolean = false): Boolean {
            if (isDeviceCheck && WelderexAppEnvApi.isEducationalDevicesFreeApp() && WelderexAppEnvApi.isEducationalDevicesAuthSuccess) {
                return true
            }
            if (appOrderInfo == null || appOrderInfo.cert.isNullOrEmpty()) return false
            return appOrderInfo.ettl == 0L || appOrderInfo.expire >= WelderexAppEnvApi.servertime / 1000L
        }

        fun isAuthorize(classifyId: String, isDeviceCheck: Boolean): Boolean {
            return isAuthorize(getOrderInfo(classifyId), isDeviceCheck)
        }

        fun getUserPaymentUnlimitedCert(): String = StringPreferenceKey.get(0, userKey("payment_unlimited_cert"), "")

        fun setUserPaymentUnlimitedCert(cert: String) = StringPreferenceKey.put(0, userKey("payment_unlimited_cert"), cert)

        fun setUserPaymentSignStatus(status: Int) = StringPreferenceKey.put(0, userKey("payment_sign_status"), status)

        fun setUserPaymentSignType(type: Int) = StringPreferenceKey.put(0, userKey("payment_sign_type"), type)

        fun setUserPaymentUpcouponCert(cert: String) = StringPreferenceKey.put(0, userKey("payment_upcoupon_cert"), cert)

        fun setUserUnlimitedCertLastTs(ts: String) = StringPreferenceKey.put(0, userKey("unlimited_cert_last_ts"), ts)

        fun setOneYearMembershipFromBookScan(value: Boolean) = StringPreferenceKey.put(0, userKey("one_year_membership_book_scan"), value)

        /** Lists and maps are kept as JSON text; null as "". */
        fun setUserLegacyDictionaryAuth(certList: Any?) = StringPreferenceKey.put(0, userKey("legacy_dictionary_auth"), toText(certList))

        fun setLimitedPurchaseQuantityList(quantityList: Any?) = StringPreferenceKey.put(0, userKey("limited_purchase_quantity"), toText(quantityList))

        fun setComposeMaxTimes(maxTimes: Any?) = StringPreferenceKey.put(0, userKey("compose_max_times"), toText(maxTimes))

        private fun userKey(name: String) = "${name}_${WelderexAppAccountApi.currentLoginUserUid}"

        private fun toText(value: Any?): String = if (value == null) "" else JSONObject.wrap(value)?.toString() ?: value.toString()
    }
}
