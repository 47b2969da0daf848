package com.welderex.account.repo.network.api

import com.welderex.account.repo.network.pojo.AccountResetPwdBean
import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.framework.repo.network.api.AppUrlHelper
import com.welderex.framework.repo.network.pojo.AppBaseRequestBean
import welderex.hub.AccountFormatUtils

class AccountRequestApi {
  companion object {
      fun resetPwdByMobile(
          mob: String,
          pwd: String,
          type: String?,
          vcode: String
      ): AppBaseRequestBean {
        val url = AppUrlHelper.buildUrlWithDtype(
            "passport.", "resetpwd.php?", WelderexAppEnvApi.ts)
        val resultBean =
            WelderexAppRequestApi.jsonBeanRequest<AppBaseRequestBean>(url) { cdata ->
              cdata.put("type", type)
              cdata.put("mob", mob)
              // The same password goes in both pwd1 and pwd2, so the confirmation always matches.
              cdata.put("pwd1", pwd)
              cdata.put("pwd2", pwd)
              cdata.put("code", vcode)
            }
        // On success a fresh bean with state 1 and null replaces the server's reply, so callers
        // get nothing else the server sent; failures are returned unchanged.
        return if (resultBean.state == 1) AppBaseRequestBean(1, null) else resultBean
      }

      fun resetPwdGetToken(account: String, vcode: String): AccountResetPwdBean {
        // The account may be given either as an e-mail address or as a mobile number
        val isEmail = AccountFormatUtils.isEmail(account)
        val url = AppUrlHelper.buildUrlWithDtype(
            "passport.", "resetpwd.php?", WelderexAppEnvApi.ts)
        // This uses the same endpoint as resetPwdByMobile but sends no password, only the account
        // and code.
        return WelderexAppRequestApi.jsonBeanRequest<AccountResetPwdBean>(url) { cdata ->
          if (isEmail) {
            cdata.put("email", account)
          } else {
            cdata.put("mob", account)
          }
          cdata.put("code", vcode)
        }
      }

      fun setpwd(pwd: String): AppBaseRequestBean {
        val url = AppUrlHelper.buildUrlWithDtype(
            "passport.", "setpwd.php?", WelderexAppEnvApi.ts)
        var resultBean =
            WelderexAppRequestApi.jsonBeanRequest<AppBaseRequestBean>(url) { cdata ->
              cdata.put("pwd1", pwd)
            }
        if (resultBean.state == 1) {
          // Remember locally that the logged-in user now has a password
          val loginUserInfo = WelderexAppAccountApi.loginUserInfo
          loginUserInfo?.haspwd = "1"
          WelderexAppAccountApi.saveUserInfo(loginUserInfo)
          // As in resetPwdByMobile, success is reduced to state 1 with null.
          resultBean = AppBaseRequestBean(1, null)
        }
        return resultBean
      }
  }
}
