// The passport (accounts, codes, passwords, sessions) and uc user-info endpoints of the stand-in
// server. Accounts, issued codes and sessions live in memory.
package standin

import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Passwords are kept as the app sends them at login: "pwdcode", the 12 characters 11..22 of the
 * MD5 of password + salt. Calls that send a plain password (reg.php, resetpwd.php) are hashed the
 * same way. Codes (SMS, voice, e-mail) are not sent anywhere: a test reads them with [codeFor].
 */
class AccountApi(private val server: AppServer) {

    class Account(val uid: String) {
        @Volatile var mobile: String? = null
        @Volatile var email: String? = null
        @Volatile var pwdcode: String? = null
        @Volatile var auth: String = newToken()
        val info = ConcurrentHashMap<String, String>()
        /** provider ("wechat", "qq" …) to openId */
        val thirdpart = ConcurrentHashMap<String, String>()
    }

    private val accounts = ConcurrentHashMap<String, Account>()
    private val nextUid = AtomicLong(100001)

    /** Issued codes by mobile or e-mail: the last one counts. */
    private val codes = ConcurrentHashMap<String, String>()

    /** Reset tokens by account (mobile or e-mail). */
    private val resetTokens = ConcurrentHashMap<String, String>()

    /** Test-only: the last code issued to [target] (a mobile or an e-mail address). */
    fun codeFor(target: String): String? = codes[target]

    /** Test-only: the account that holds [mobileOrEmail], if any. */
    fun accountOf(mobileOrEmail: String): Account? = find(mobileOrEmail)

    /** Test-only: creates an account with a mobile and a password. */
    fun addAccount(mobile: String?, email: String?, password: String): Account {
        val account = Account(nextUid.getAndIncrement().toString())
        account.mobile = mobile
        account.email = email
        account.pwdcode = passwordHash(password)
        accounts[account.uid] = account
        return account
    }

    /** Test-only: ends every session of [uid], as a login elsewhere or a password change does. */
    fun expireSessions(uid: String) {
        accounts[uid]?.auth = newToken()
    }

    /** "item" of "type" (name, mob, email) taken: "1", else "0". */
    fun occupied(cdata: JSONObject): JSONObject {
        val item = cdata.optString("item")
        val taken = when (cdata.optString("type")) {
            "mob" -> accounts.values.any { it.mobile == item }
            "email" -> accounts.values.any { it.email == item }
            else -> false
        }
        return AppServer.ok().put("occupied", if (taken) "1" else "0")
    }

    /** E-mail sign-up with "email" and a plain "password" (or its "pwdcode"). */
    fun register(cdata: JSONObject): JSONObject {
        val email = cdata.optString("email").trim()
        if (email.isEmpty()) return AppServer.fail("请输入邮箱")
        if (find(email) != null) return AppServer.fail("该邮箱已被注册")
        val pwdcode = cdata.optString("pwdcode").ifEmpty { passwordHash(cdata.optString("password")) }
        if (pwdcode.isEmpty()) return AppServer.fail("请输入密码")
        val account = Account(nextUid.getAndIncrement().toString())
        account.email = email
        account.pwdcode = pwdcode
        accounts[account.uid] = account
        return AppServer.ok()
    }

    /**
     * login.php: by password ("pwdcode" with "mob", "email" or "account"), or by a bound
     * third-party "openId" of "provider".
     */
    fun login(cdata: JSONObject): JSONObject {
        val openId = cdata.optString("openId")
        if (openId.isNotEmpty()) {
            val provider = cdata.optString("provider")
            val account = accounts.values.firstOrNull { it.thirdpart[provider] == openId }
                ?: return AppServer.fail("该账号未绑定手机号")
            return session(account)
        }
        val pwdcode = cdata.optString("pwdcode")
        if (pwdcode.isEmpty()) return AppServer.fail("请输入密码")
        val name = listOf("mob", "email", "account").map { cdata.optString(it).trim() }.firstOrNull { it.isNotEmpty() }
            ?: return AppServer.fail("请输入账号")
        val account = find(name) ?: return AppServer.fail("账号不存在")
        if (account.pwdcode != pwdcode) return AppServer.fail("密码错误")
        return session(account)
    }

    /**
     * autobind.php: without "vcode" sends a login code to "mob"; with it logs in by that code,
     * making an account for a new mobile, and binds "openId" of "provider" when given.
     */
    fun autobind(cdata: JSONObject): JSONObject {
        val mobile = cdata.optString("mob").trim()
        if (mobile.isEmpty()) return AppServer.fail("请输入手机号")
        val vcode = cdata.optString("vcode").trim()
        if (vcode.isEmpty()) return issueCode(mobile)
        if (!takeCode(mobile, vcode)) return AppServer.fail("验证码错误")
        val account = find(mobile) ?: Account(nextUid.getAndIncrement().toString()).also {
            it.mobile = mobile
            accounts[it.uid] = it
        }
        val openId = cdata.optString("openId")
        if (openId.isNotEmpty()) account.thirdpart[cdata.optString("provider")] = openId
        return session(account)
    }

    /**
     * update.php for the logged-in account: "email" binds that address; "get_vcode" sends a code to "mob" (to the bound one
     * when "opttype" is "vcode" too); "mob" with "vcode" checks the code and, for the bound
     * mobile, unbinds it, else binds the new one.
     */
    fun update(cdata: JSONObject): JSONObject {
        val account = loggedIn(cdata) ?: return AppServer.fail("请先登录")
        val email = cdata.optString("email").trim()
        if (email.isNotEmpty() && !cdata.has("vcode")) {
            if (find(email)?.let { it !== account } == true) return AppServer.fail("该邮箱已被注册")
            account.email = email
            return AppServer.ok()
        }
        val mobile = cdata.optString("mob").trim()
        if (cdata.optString("get_vcode") == "true" || cdata.optString("opttype") == "vcode") {
            if (mobile.isEmpty()) return AppServer.fail("请输入手机号")
            if (cdata.optString("opttype") == "vcode" && mobile != account.mobile) return AppServer.fail("手机号与账号不符")
            if (cdata.has("get_vcode") && mobile != account.mobile && find(mobile) != null) return AppServer.fail("该手机号已被注册")
            return issueCode(mobile)
        }
        val vcode = cdata.optString("vcode").trim()
        if (mobile.isEmpty() || vcode.isEmpty()) return AppServer.fail("参数错误")
        if (!takeCode(mobile, vcode)) return AppServer.fail("验证码错误")
        if (mobile == account.mobile) {
            account.mobile = null
        } else {
            if (find(mobile) != null) return AppServer.fail("该手机号已被注册")
            account.mobile = mobile
        }
        return AppServer.ok()
    }

    /**
     * resetpwd.php in three steps: the account ("mob", "mail" or "email") alone gets a code; with
     * "code" it gets a reset token; with "pwd1" (and the token as "type") the password is set.
     */
    fun resetPassword(cdata: JSONObject): JSONObject {
        val name = listOf("mob", "mail", "email").map { cdata.optString(it).trim() }.firstOrNull { it.isNotEmpty() }
            ?: return AppServer.fail("请输入账号")
        val account = find(name) ?: return AppServer.fail("账号不存在")
        val code = cdata.optString("code").trim()
        val password = cdata.optString("pwd1")
        return when {
            password.isNotEmpty() -> {
                if (cdata.optString("pwd2") != password) return AppServer.fail("两次输入的密码不一致")
                val token = resetTokens[name]
                if (token == null || token != cdata.optString("type")) return AppServer.fail("请先验证账号")
                resetTokens.remove(name)
                account.pwdcode = passwordHash(password)
                account.auth = newToken()
                AppServer.ok()
            }
            code.isNotEmpty() -> {
                if (!takeCode(name, code)) return AppServer.fail("验证码错误")
                val token = newToken()
                resetTokens[name] = token
                AppServer.ok().put("token", token)
            }
            else -> issueCode(name)
        }
    }

    /** renew.php: a live session gets a new auth; an unknown uid is 2, an ended session 3. */
    fun renew(cdata: JSONObject): JSONObject {
        val account = accounts[cdata.optString("uid")]
            ?: return JSONObject().put("state", 2).put("msg", "账号校验失败")
        if (account.auth != cdata.optString("auth")) {
            return JSONObject().put("state", 3).put("msg", "登录已失效")
        }
        account.auth = newToken()
        return AppServer.ok().put("uid", account.uid).put("auth", account.auth).put("refresh", REFRESH_SECONDS)
    }

    /** uc ui.php: "info" updates the logged-in account's profile, anything else reads it. */
    fun userInfo(cdata: JSONObject): JSONObject {
        val account = loggedIn(cdata) ?: return AppServer.fail("请先登录")
        val info = cdata.optJSONObject("info")
        if (info != null && cdata.optString("action") != "get") {
            info.keys().forEach { key -> account.info[key] = info.optString(key) }
            return AppServer.ok()
        }
        val ui = JSONObject()
        account.info.forEach { (key, value) -> ui.put(key, value) }
        ui.put("mob", account.mobile ?: "")
        ui.put("email", account.email ?: "")
        ui.put("haspwd", if (account.pwdcode.isNullOrEmpty()) "0" else "1")
        if (account.thirdpart.isNotEmpty()) {
            ui.put("thirdpart", JSONObject().also { tp -> account.thirdpart.keys.forEach { tp.put(it, 1) } })
        }
        return AppServer.ok().put("ui", ui)
    }

    private fun session(account: Account): JSONObject {
        account.auth = newToken()
        val user = JSONObject().put("uid", account.uid).put("auth", account.auth).put("refresh", REFRESH_SECONDS)
        return AppServer.ok().put("user", user)
    }

    private fun loggedIn(cdata: JSONObject): Account? =
        accounts[cdata.optString("uid")]?.takeIf { it.auth == cdata.optString("auth") }

    private fun find(name: String): Account? =
        accounts.values.firstOrNull { it.mobile == name || it.email == name }

    private fun issueCode(target: String): JSONObject {
        codes[target] = (100000 + (Math.random() * 900000).toInt()).toString()
        return AppServer.ok()
    }

    /** A code is good once. */
    private fun takeCode(target: String, code: String): Boolean = codes.remove(target, code)

    companion object {
        const val REFRESH_SECONDS = 7 * 24 * 3600

        private fun newToken() = UUID.randomUUID().toString().replace("-", "")

        fun passwordHash(password: String): String {
            if (password.isEmpty()) return ""
            val md5 = MessageDigest.getInstance("MD5").digest("${password}PASSWORD_SALT_PLACEHOLDER".toByteArray())
                .joinToString("") { "%02x".format(it) }
            return md5.substring(11, 23)
        }
    }
}
