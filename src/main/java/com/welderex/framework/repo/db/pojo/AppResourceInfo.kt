/*
 * Holds one cached resource: a type tag, a key and its MD5, the value bytes and a value MD5
 * supplied by the caller. The full constructor derives resKeyMd5 with the same helper as getMD5.
 */
package com.welderex.framework.repo.db.pojo

import com.welderex.framework.api.WelderexAppStringApi

class AppResourceInfo {

    //数据类型

    var dtype: String = ""

    // resKey的md5值
    var resKeyMd5: String = ""

    var resKey: String = ""
    var resValueMd5: String? = null
    var resValue: ByteArray? = null

    constructor()
    constructor(dtype: String, key: String,resValueMd5: String?, resValue: ByteArray?) {
        this.dtype = dtype
        this.resKey = key
        // A null hash becomes an empty string, so this non-null field never holds null.
        this.resKeyMd5 = WelderexAppStringApi.getMD5String(key) ?: ""
        this.resValue = resValue
        this.resValueMd5 = resValueMd5
    }

    companion object {

        /**
         * Gives the same result as the constructor's key hash, including an empty string when the
         * helper returns null.
         */
        fun getMD5(key: String): String {
            return  WelderexAppStringApi.getMD5String(key) ?: ""
        }
    }
}
