package welderex.hub

import android.content.Context

/**
 * Keeps, in SharedPreferences, the version of the DNS table last applied and the client's public IP
 * as the server last reported it. With no context the IP reads as "" and is not stored.
 */
object DnsDataStore {

    private const val PREFS_NAME = "welderex_request_dns"
    private const val KEY_VER = "dns_ver"
    private const val KEY_CLIENT_IP = "client_ip"

    fun getVer(ctx: Context): String = prefs(ctx).getString(KEY_VER, "") ?: ""

    fun saveVer(ctx: Context, ver: String) {
        prefs(ctx).edit().putString(KEY_VER, ver).apply()
    }

    fun getClientIp(ctx: Context?): String = ctx?.let { prefs(it).getString(KEY_CLIENT_IP, "") } ?: ""

    fun setClientIp(ctx: Context?, ip: String) {
        ctx?.let { prefs(it).edit().putString(KEY_CLIENT_IP, ip).apply() }
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
