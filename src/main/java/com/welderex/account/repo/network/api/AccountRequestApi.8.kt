package com.welderex.account.repo.network.api

import com.welderex.account.repo.network.pojo.AccountLoginBean
import com.welderex.account.repo.network.pojo.AccountOccupiedBean
import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.repo.network.pojo.AppBaseRequestBean
import welderex.hub.R
import welderex.hub.RequestGuard

class AccountRequestApi {

    companion object {
         // Asks the server whether a user name, mobile number or email is already taken
         fun occupied(item: String, type: String): AppBaseRequestBean {

            val methodName = "passport."

            val action = "occupied.php?"

            val url = WelderexAppRequestApi.jsonBeanRequest<AccountOccupiedBean>(
                methodName,
                action,
            ) {

                it.put("item", item)
                it.put("type", type)
            }

            // Only a successful response (state 1) is inspected; any other state goes back to the
            // caller unchanged, server message included.
            if (url.state == 1) {

                var bean: AppBaseRequestBean?

                if (url.occupied.isNullOrEmpty()) {

                    // A missing or empty occupied field leaves the server bean as it is, so the
                    // caller sees state 1.
                    bean = url

                } else {

                    // This is a substring test, and "1" is checked before "0", so a value holding
                    // both counts as taken.
                    bean = if (url.occupied.contains("1")) {

                        // -9999 marks a taken item. A type other than name, mob or email gets an
                        // empty message.
                        AppBaseRequestBean(-9999,
                            when (type) {

                                "name" -> {

                                    AppBaseApplication.application.getString(R.string.username_exist)

                                }
                                "mob" -> {

                                    AppBaseApplication.application.getString(R.string.mob_exist)

                                }
                                "email" -> {

                                    AppBaseApplication.application.getString(R.string.email_exist)

                                }

                                else -> {

                                    ""
                                }
                            })

                    } else if (url.occupied.contains("0")) {

                        AppBaseRequestBean(1, null)

                    } else { //other value

                        // Any other non-empty value counts as free, the same as "0".
                        AppBaseRequestBean(1, null)
                    }

                }

                return bean
            }

            return url
        }

        private val keyValue: String by lazy { AccountRequestApi::class.java.simpleName }

        /**
         * With no guard the block runs directly; otherwise the guard wraps it.
         */
        private fun <T> guardThrow(p: RequestGuard?, w: () -> T): T =
            if (p == null) w() else p.throwOnFailure(w)

        private fun <T> guardSafe(p: RequestGuard?, w: () -> T): T =
            if (p == null) w() else p.runSafely(w)

        fun loginByCode(code: String?, uType: Int): AppBaseRequestBean {

            return loginAndAuth(null, null, null, null, code, uType, null)
        }

        fun loginByAccount(
            user: String?, pwd: String?, c: String?, uType: Int,
        ): AppBaseRequestBean {

            // Here pwd fills the fourth slot of loginAndAuth, while loginByPassword puts it in the
            // second.
            return loginAndAuth(user, null, null, pwd, c, uType, null)
        }

        fun loginByPassword(
            user: String?, pwd: String?, c: String?, accountToken: String?,
        ): AppBaseRequestBean {

            return loginAndAuth(user, pwd, c, null, null, 4, accountToken)
        }

        fun loginByExternalAccount(
            code: String? = null,
            uType: Int?,
            account: String?,
            token: String? = null,
            extra: String? = null
        ): AccountLoginBean {

            // A null uType falls back to 6.
            return loginAndAuth(null, null, null, null, code, uType ?: 6, null, account, token, extra)
        }

        fun loginGuarded(
            mobile: String?,
            code: String?,
            password: String?,
            token: String?,
            guard: RequestGuard
        ): AccountLoginBean = loginAndAuth(
            mobile,
            code,
            password,
            null,
            null,
            4,
            token,
            null,
            null,
            null,
            guard
        )

        fun loginByAccountGuarded(
            user: String?,
            pwd: String?,
            guard: RequestGuard
        ): AccountLoginBean = loginAndAuth(
            user,
            null,
            null,
            pwd,
            null,
            5,
            null,
            null,
            null,
            null,
            guard
        )
    }

}
