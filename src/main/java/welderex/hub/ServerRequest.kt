/*
 * Builds and sends a collection request carrying the user's role and an optional educational stage
 * and grade, and returns the parsed response bean or a locally built error bean. Account and
 * client-id lookups feed a JSON body, common parameters are added, and RequestParser sends it to a
 * URL built from a timestamp.
 */
package welderex.hub

import cn.telleto.android.digitize.app.DigitizeApplication
import cn.telleto.android.digitize.network.RequestParser
import cn.telleto.android.digitize.sw_scjscd_10033.R
import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.repo.network.api.AppRequestApi
import com.welderex.framework.repo.network.api.AppUrlHelper
import com.welderex.framework.repo.network.pojo.AppBaseRequestBean
import com.welderex.log.api.WelderexLogApi
import org.json.JSONObject

class ServerRequest {
    companion object {
        private val TAG by lazy { ServerRequest::class.simpleName }

        fun requestUiCollection(
            role: String, kidEducationalStage: String? = null, grade: String? = null
        ): AppBaseRequestBean {
            // Lazy so that the string resource is read only when an error is returned; it is the
            // result for a missing client id, an exception or a null parse.
            val retError by lazy {
                AppBaseRequestBean(
                    -17,
                    DigitizeApplication.appContext().getString(R.string.network_error)
                )
            }
            // A code of -16 with an empty message is returned whenever NetworkState reports no
            // network, both here and again just before sending.
            if (!NetworkState.isAvailable()) return AppBaseRequestBean(-16, "")

            try {
                val uinfo = WelderexAppAccountApi.loginUserInfo
                val cdata = JSONObject()
                // Credentials are added only for a real login; a null, empty or "0" uid sends the
                // request without uid and auth.
                if (!uinfo?.uid.isNullOrEmpty() && uinfo?.uid != "0") {
                    cdata.put("uid", uinfo?.uid)
                    cdata.put("auth", uinfo?.auth)
                }

                val cid = AppRequestApi.requestClientId()
                if (cid.isNullOrEmpty()) return retError
                else cdata.put("cid", cid)

                val info = JSONObject()
                info.put("role", role)
                if (kidEducationalStage.isNullOrEmpty().not()) {
                    info.put("kid_educational_stage", kidEducationalStage)
                }
                if (grade.isNullOrEmpty().not()) {
                    info.put("grade", grade)
                }
                cdata.put("info", info)

                AppUrlHelper.putCommonParams(cdata)

                val ts = WelderexAppEnvApi.ts
                val url = AppUrlHelper.buildUrlWithDtype("uc.", "ui_collection.php?", ts)
                if (!NetworkState.isAvailable()) return AppBaseRequestBean(-16, "")
                // A non-null parsed bean is returned as it is, while null falls through to
                // retError.
                RequestParser.requestAs(AppBaseRequestBean::class.java, cdata, url)?.let { return it }
            } catch (e: java.lang.Exception) {
                WelderexLogApi.exception(TAG, e)
            }

            return retError
        }
    }
}
