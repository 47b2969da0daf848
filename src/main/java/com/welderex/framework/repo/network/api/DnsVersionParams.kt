package com.welderex.framework.repo.network.api

import com.welderex.framework.base.AppBaseApplication
import com.welderex.request.api.WelderexRequestDns
import org.json.JSONObject

/**
 * dns版本参数
 */
object DnsVersionParams : Function1<JSONObject, Unit> {
    override fun invoke(cdata: JSONObject) {
        // Reads the DNS data version from WelderexRequestDns using the application context.
        cdata.put("dnsVer", WelderexRequestDns.instance.getDnsDataVer(AppBaseApplication.application))
    }
}
