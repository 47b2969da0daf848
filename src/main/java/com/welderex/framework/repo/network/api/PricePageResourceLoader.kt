/*
 * Downloads every resource in a list of "key####url" entries at the same time, in the caller's
 * coroutine scope, and suspends until all downloads finish. The list normally comes from
 * parsePageResources through the shared ObjectRef. Each download first checks the store, keyed by
 * the resource key with the URL as the resource name, and fetches only URLs not found there.
 */
package com.welderex.framework.repo.network.api

import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.log.api.WelderexLogApi
import welderex.hub.PricePageResourceStore
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * 加载页面资源中的 URL，下载并保存到本地。
 *
 * @param urls 待处理的 "资源key####url" 列表
 */
internal suspend fun CoroutineScope.loadPageResources(urls: Ref.ObjectRef<List<String>>) {
    // If the element is null or the list is empty, the function returns at once and nothing is
    // launched.
    urls.element?.let { resUrls ->
        if (resUrls.isNotEmpty()) {
            val jobs = ArrayList<Job>()

            resUrls.forEach { url ->
                WelderexLogApi.debug(AppRequestApi.tag, "getPricePageResource() url=${url}")
                try {
                    // For example, "vip####u" splits into ["vip", "u"]. An entry with no
                    // separator, or with a second "####", has a size other than 2 and is dropped
                    // without a log.
                    val items = url.split("####")
                    if (items.size == 2) {
                        val resKey = items[0]
                        val resUrl = items[1]
                        // Each download runs as a child coroutine of the receiver scope.
                        jobs.add(launch {
                            downloadResource(resKey, resUrl)
                        })
                    }
                } catch (e: Throwable) {
                    WelderexLogApi.exception(AppRequestApi.tag, e)
                }
            }

            // All jobs are joined, so when this returns every launched download has completed or
            // failed.
            jobs.joinAll()
        }
    }
}

/**
 * 下载单个资源文件并保存到本地存储。
 * 如果资源已存在则跳过下载。
 */
private fun downloadResource(resKey: String, resUrl: String) {
    // This lookup uses the same key and resName pair as the save below, so a stored URL is not
    // fetched again.
    if (PricePageResourceStore.findResource(resKey, resUrl) == null) {
        // A null result is logged as a failed download and nothing is saved.
        WelderexAppRequestApi.downloadFileRequest(url = resUrl)?.let { bytes ->
            WelderexLogApi.debug(AppRequestApi.tag, "getPricePageResource() url=${resUrl} download success")
            PricePageResourceStore.saveResourceBytes(
                key = resKey,
                resName = resUrl,
                resValue = bytes,
                resValueMd5 = null
            )
        } ?: WelderexLogApi.error(AppRequestApi.tag, "getPricePageResource() url=${resUrl} download failed")
    }
}
