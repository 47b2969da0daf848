/*
 * Builds the download list that loadPageResources consumes. For each key, the JSON copy stored
 * under (key, key) is read back and parsed into AppPageResourceInfo. Every entry in its others
 * list and then its images list is appended as "key####url". The list is created lazily inside the
 * shared ObjectRef and is only ever appended to, so repeated calls add duplicate entries.
 */
package com.welderex.framework.repo.network.api

import com.welderex.framework.api.WelderexAppJsonApi
import com.welderex.framework.repo.network.pojo.AppPricePageBean
import com.welderex.log.api.WelderexLogApi
import welderex.hub.PricePageResourceStore
import kotlin.jvm.internal.Ref

/**
 * 从本地缓存的 JSON 反馈中提取资源 URL 列表，以 "资源key####url" 的形式填充到 [urls]。
 */
internal fun parsePageResources(keys: List<String>, urls: Ref.ObjectRef<List<String>>) {
    // Keys are processed independently, so an exception for one key is logged and the loop moves
    // on to the next.
    keys.forEach { key ->
        try {
            PricePageResourceStore.getResourceText(key, key)?.let { jsonStr ->
                if (jsonStr.isNotEmpty()) {
                    jsonStr.toResourceInfo()?.let { info ->
                        if (!info.others.isNullOrEmpty()) {
                            info.others!!.forEach {
                                // For example, key "vip" with others ["a"] and images ["b"]
                                // appends "vip####a" and then "vip####b".
                                urls.addEntry(key + "####" + it)
                            }
                        }
                        if (!info.images.isNullOrEmpty()) {
                            info.images!!.forEach {
                                urls.addEntry(key + "####" + it)
                            }
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            WelderexLogApi.exception(AppRequestApi.tag, e)
        }
    }
}

/**
 * 用 Moshi 解析资源信息 JSON；为空或解析失败时返回 null。
 */
private fun String.toResourceInfo(): AppPricePageBean.AppPageResourceInfo? {
    // An empty string returns null early, before Moshi is involved.
    if (isEmpty()) return null
    return runCatching {
        WelderexAppJsonApi.moshi.adapter(AppPricePageBean.AppPageResourceInfo::class.java).nullSafe().fromJson(this)
    }.onFailure {
        WelderexLogApi.exception(
            "WelderexAppJsonApi",
            it,
            "fromJson() jsonStr=" + this + " type=" + AppPricePageBean.AppPageResourceInfo::class.java
        )
    }.getOrNull()
}

/**
 * 初始化列表（如为 null）后追加条目。
 */
@Suppress("UNCHECKED_CAST")
private fun Ref.ObjectRef<List<String>>.addEntry(entry: String) {
    // If no URL is found for any key, the element stays null, and loadPageResources treats that as
    // having nothing to download.
    if (element == null) {
        element = java.util.ArrayList()
    }
    (element!! as MutableList<String>).add(entry)
}
