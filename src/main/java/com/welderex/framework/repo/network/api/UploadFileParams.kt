/*
 * Describes a file upload. style is sent only for images, and md5 is computed over the full byte
 * array. dtype is passed through.
 */
package com.welderex.framework.repo.network.api

import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppStringApi
import org.json.JSONObject

/**
 * 文件上传参数
 */
class UploadFileParams(private val isImage: Boolean,
                       private val style: Int,
                       private val bytes: ByteArray,
                       private val dtype: String?) : Function1<JSONObject, Unit> {
    override fun invoke(cdata: JSONObject) {
        if (isImage) {
            cdata.put("style", style)
        }
        // The filename is a timestamp plus an extension, and any non-image upload is named .mp3.
        cdata.put("filename", WelderexAppEnvApi.getTs() + if (isImage) ".png" else ".mp3")
        cdata.put("md5", WelderexAppStringApi.getMD5String(bytes))
        cdata.put("dtype", dtype)
    }
}
