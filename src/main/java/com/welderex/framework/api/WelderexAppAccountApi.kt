package com.welderex.framework.api

import android.database.Cursor
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.repo.db.pojo.AppAccountInfo
import com.welderex.framework.repo.db.pojo.AppOrderInfo
import com.welderex.log.api.WelderexLogApi

/**
 * The logged-in account. Accounts are kept in table_framework_user_0000; the one saved last (the
 * highest rowid, as "replace" re-inserts the row) is the current login user. It is cached in memory
 * after the first read.
 */
class WelderexAppAccountApi {
    companion object {
        private const val TAG = "WelderexAppAccountApi"
        private const val TABLE = "table_framework_user_0000"
        private const val COLUMNS = "uid,openid,username,name,password,nickname,accountType,auth,mobile,email," +
                "mobile_binding,refresh,type,loginTime,iconUrl,thirdpart,haspwd,gender,birth,grade,province,city," +
                "district,school,education"

        @Volatile
        private var cachedUser: AppAccountInfo? = null

        @Volatile
        private var loaded = false

        /** The account logged out last in this run. */
        @Volatile
        private var lastQuitUser: AppAccountInfo? = null

        /** Null when nobody has logged in on this device. */
        val loginUserInfo: AppAccountInfo?
            get() {
                if (!loaded) {
                    synchronized(this) {
                        if (!loaded) loadLoginUser()
                    }
                }
                return cachedUser
            }

        /** The account that logged in last: the current one, else the one logged out last. */
        val lastLoginUserInfo: AppAccountInfo?
            get() = loginUserInfo ?: lastQuitUser

        /** "" when nobody is logged in. */
        val currentLoginUserUid: String
            get() = loginUserInfo?.uid.orEmpty()

        /** A uid that is empty or "0" counts as not logged in. */
        fun isLogin(info: AppAccountInfo?): Boolean {
            val uid = info?.uid
            return !uid.isNullOrEmpty() && uid != "0"
        }

        val isLogin: Boolean
            get() = isLogin(loginUserInfo)

        /** Saves the account and makes it the current login user. */
        @Synchronized
        fun saveUserInfo(info: AppAccountInfo?) {
            if (info == null || info.uid.isNullOrEmpty()) return
            try {
                val db = AppBaseApplication.application.getDatabase(true)
                if (db == null) {
                    WelderexLogApi.wLog("$TAG->saveUserInfo() database unavailable uid=${info.uid}")
                } else {
                    val marks = COLUMNS.split(",").joinToString(",") { "?" }
                    db.execSQL(
                        "replace into $TABLE($COLUMNS) values ($marks);",
                        arrayOf<Any?>(
                            info.uid, info.openid, info.username, info.name, info.password, info.nickname,
                            info.accountType, info.auth, info.mobile, info.email, info.mobile_binding, info.refresh,
                            info.type, info.loginTime, info.iconUrl, info.thirdpart, info.haspwd, info.gender,
                            info.birth, info.grade, info.province, info.city, info.district, info.school, info.education
                        )
                    )
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
            }
            cachedUser = info
            loaded = true
        }

        /**
         * Logs out on this device. Every saved account row goes, as the newest remaining row would
         * otherwise become the login user again; nobody is logged in until the next saveUserInfo.
         */
        @Synchronized
        fun quitCurrentAccount() {
            loginUserInfo?.let { lastQuitUser = it }
            try {
                AppBaseApplication.application.getDatabase(true)?.execSQL("delete from $TABLE;")
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
            }
            cachedUser = null
            loaded = true
        }

        /** Keeps [info] as the current user's order of its grant, replacing an older one. */
        fun saveOrderInfo(info: AppOrderInfo) {
            val uid = currentLoginUserUid
            if (uid.isEmpty() || info.grant.isNullOrEmpty()) return
            try {
                AppBaseApplication.application.getDatabase(true)?.execSQL(
                    "replace into table_order_info(grant,card,mob,uid,order_id,cert,expire,modify_time,create_time,dest,ettl,eperiod,status) values(?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    arrayOf<Any?>(
                        info.grant, info.card, info.mob, uid, info.order_id, info.cert, info.expire,
                        info.modify_time, info.create_time, info.dest, info.ettl, if (info.eperiod) 1 else 0, info.status
                    )
                )
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
            }
        }

        @JvmName("getLoginUserInfoFn")
        fun getLoginUserInfo(): AppAccountInfo? = loginUserInfo

        @JvmName("getCurrentLoginUserUidFn")
        fun getCurrentLoginUserUid(): String = currentLoginUserUid

        @JvmName("isLoginFn")
        fun isLogin(): Boolean = isLogin

        private fun loadLoginUser() {
            try {
                val db = AppBaseApplication.application.getDatabase(false) ?: return
                db.rawQuery("select $COLUMNS from $TABLE order by rowid desc limit 1;", null).use { cursor ->
                    cachedUser = if (cursor.moveToFirst()) readAccount(cursor) else null
                }
                loaded = true
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
            }
        }

        private fun readAccount(c: Cursor): AppAccountInfo {
            fun s(col: String): String? = c.getColumnIndex(col).let { if (it < 0 || c.isNull(it)) null else c.getString(it) }
            fun i(col: String): Int = c.getColumnIndex(col).let { if (it < 0 || c.isNull(it)) 0 else c.getInt(it) }
            return AppAccountInfo().apply {
                uid = s("uid"); openid = s("openid"); username = s("username"); name = s("name")
                password = s("password"); nickname = s("nickname"); accountType = i("accountType")
                auth = s("auth"); mobile = s("mobile"); email = s("email"); mobile_binding = s("mobile_binding")
                refresh = s("refresh"); type = i("type"); loginTime = s("loginTime"); iconUrl = s("iconUrl")
                thirdpart = s("thirdpart"); haspwd = s("haspwd"); gender = s("gender"); birth = s("birth")
                grade = s("grade"); province = s("province"); city = s("city"); district = s("district")
                school = s("school"); education = s("education")
            }
        }
    }
}
