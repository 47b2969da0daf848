/*
 * Posts the fixed cdata to whatever URL invoke receives through WelderexRequestClient, applying
 * isEncrypt, and returns the nullable response.
 */
package com.welderex.account.repo.network.api

import com.welderex.request.api.WelderexRequestClient

class UpdateUserInfoJsonBeanRequest(private val cdata: String, private val isEncrypt: Boolean) :
    (String) -> String? {

    override fun invoke(requestUrl: String): String? {
       return WelderexRequestClient.requestNetData(requestUrl, cdata, isEncrypt, true)
    }
}
