/*
 * Writes the price-page feedback in an AppPricePageBean into PricePageResourceStore, and does so
 * only when the bean's state is 1. The notice_page_feedback and page_feedback maps are handled the
 * same way; they differ only in the HTML resource name, which is ad_detail.html for the first and
 * index.html for the second. For each entry, the entry itself is saved as JSON under a resource
 * name equal to its own key. parsePageResources and ResourceMd5Filler look up that same (key, key)
 * pair.
 */
package com.welderex.framework.repo.network.api

import com.welderex.framework.api.WelderexAppJsonApi
import com.welderex.framework.repo.network.pojo.AppPricePageBean
import com.welderex.log.api.WelderexLogApi
import welderex.hub.PricePageResourceStore

/**
 * 价格页反馈资源保存器。
 *
 * 持久化两类资源：
 *  - `notice_page_feedback`（通知页）：资源 JSON + md5、ad_detail.html；以及可选的 url_prefix、rules
 *  - `page_feedback`：资源 JSON + md5、index.html；以及可选的 url_prefix、rules
 */
internal fun saveFeedback(bean: AppPricePageBean) {
    // Any other state writes nothing from either map.
    if (bean.state == 1) {
        // 保存通知页反馈
        if (!bean.notice_page_feedback.isNullOrEmpty()) {
            // Each entry is looked up again by its key, and let skips entries whose value is null.
            bean.notice_page_feedback?.keys?.forEach { key ->
                bean.notice_page_feedback!![key]?.let { info ->
                    if (!info.html.isNullOrEmpty()) {
                        // The entry's md5 is attached only to this JSON copy. If serialization
                        // fails, toJsonString yields null and that null is passed as the value.
                        PricePageResourceStore.saveResource(
                            key = key,
                            resName = key,
                            resValue = bean.notice_page_feedback!![key].toJsonString(),
                            resValueMd5 = info.md5
                        )
                        PricePageResourceStore.saveResource(
                            key = key,
                            resName = "ad_detail.html",
                            resValue = info.html,
                            resValueMd5 = null
                        )
                        // When url_prefix is empty, no call is made, so anything the store already
                        // holds under that name for this key is left as it was.
                        if (!info.url_prefix.isNullOrEmpty()) {
                            PricePageResourceStore.saveResource(
                                key = key,
                                resName = "url_prefix",
                                resValue = info.url_prefix,
                                resValueMd5 = null
                            )
                        }
                        // Rules follow the same rule as url_prefix: they are saved only when
                        // non-empty.
                        if (!info.rules.isNullOrEmpty()) {
                            PricePageResourceStore.saveResource(
                                key = key,
                                resName = "rules",
                                resValue = info.rules,
                                resValueMd5 = null
                            )
                        }
                    }
                }
            }
        }

        // 保存页面反馈
        bean.page_feedback?.let { pageFeedback ->
            if (pageFeedback.isNotEmpty()) {
                // This repeats the notice branch step for step, except that the HTML is stored as
                // index.html.
                pageFeedback.keys.forEach { key ->
                    pageFeedback[key]?.let { info ->
                        if (!info.html.isNullOrEmpty()) {
                            PricePageResourceStore.saveResource(
                                key = key,
                                resName = key,
                                resValue = pageFeedback[key].toJsonString(),
                                resValueMd5 = info.md5
                            )
                            PricePageResourceStore.saveResource(
                                key = key,
                                resName = "index.html",
                                resValue = info.html,
                                resValueMd5 = null
                            )
                            if (!info.url_prefix.isNullOrEmpty()) {
                                PricePageResourceStore.saveResource(
                                    key = key,
                                    resName = "url_prefix",
                                    resValue = info.url_prefix,
                                    resValueMd5 = null
                                )
                            }
                            if (!info.rules.isNullOrEmpty()) {
                                PricePageResourceStore.saveResource(
                                    key = key,
                                    resName = "rules",
                                    resValue = info.rules,
                                    resValueMd5 = null
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * 用 Moshi 将资源信息序列化为 JSON；为 null 或序列化失败时返回 null。
 */
private fun AppPricePageBean.AppPageResourceInfo?.toJsonString(): String? {
    // A missing entry returns null without building a Moshi adapter.
    if (this == null) return null
    return runCatching {
        // The adapter is wrapped with nullSafe. Any exception is logged under the JSON API tag and
        // turned into null by getOrNull.
        WelderexAppJsonApi.moshi.adapter(AppPricePageBean.AppPageResourceInfo::class.java).nullSafe().toJson(this)
    }.onFailure {
        WelderexLogApi.exception("WelderexAppJsonApi", it)
    }.getOrNull()
}
