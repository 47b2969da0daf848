/*
 * A function object that builds a JSON object mapping each key to a cached md5 and stores it in
 * the request data under the field given by name. The stored resource is checked first. Only when
 * the store returns null is the dictionary entry "<key>_md5" under "<atype>.purchases" read.
 */
package com.welderex.framework.repo.network.api

import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppLexiconApi
import com.welderex.framework.repo.db.pojo.AppResourceInfo
import welderex.hub.PricePageResourceStore
import org.json.JSONObject

/**
 * 将指定资源名称的当前缓存 MD5 填充到请求 JSON 中。
 *
 * 每个资源名称对应一个 MD5：优先取本地资源信息中的 MD5，
 * 没有本地资源时回退到词典中的 `<key>_md5`。
 * 缺失的资源使用空字符串占位。结果作为 JSON 对象写入 [cdata] 的 [name] 字段。
 */
internal class ResourceMd5Filler(
    /**
     * md5 摘要中需要包含的资源名称列表。
     */
    private val keys: List<String>,
    /**
     * 写入 [cdata] 时使用的字段名。
     */
    private val name: String
) : (JSONObject) -> Unit {
    override fun invoke(cdata: JSONObject) {
        val json = JSONObject()
        var itemMd5: String? = null
        // Keys are written in list order, and a key that appears twice keeps the value from its
        // last pass.
        keys.forEach { key ->
            val md5 = PricePageResourceStore.findResource(key, key)
                ?: run {
                    WelderexAppLexiconApi.getADict("${WelderexAppEnvApi.getAtypeName()}.purchases")?.getBytes("${key}_md5")?.let {
                        String(it, Charsets.UTF_8)
                    }
                }
            itemMd5 =
                if (md5 == null) null else {
                    // A stored AppResourceInfo supplies resValueMd5, a dictionary string is used
                    // as it is, and any other type gives null.
                    when (md5) {
                        is String -> md5
                        is AppResourceInfo -> md5.resValueMd5
                        else -> null
                    }
                }
            // Both null and empty become "". For example, a resource with md5 "abc" maps to "abc",
            // while a key with no md5 anywhere maps to "".
            json.put(key, if (itemMd5.isNullOrEmpty()) "" else itemMd5)
        }

        // JSONObject.put replaces any value already held under this name in cdata.
        cdata.put(this.name, json)
    }
}
