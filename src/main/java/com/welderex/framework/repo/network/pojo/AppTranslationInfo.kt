/*
 * Stands apart from AppBaseRequestBean, so it keeps its own state and msg; data nests the
 * translated text and its split entries.
 */
package com.welderex.framework.repo.network.pojo

/**
 * 句子翻译结果：译文、源语言与分词（词性）列表
 */
class AppTranslationInfo {
    var state: Int = 0
    var msg: String? = null
    var data: TranslationData? = null

    class TranslationData {
        var targetText: String? = null
        var source: String? = null
        var splitlist: MutableList<SplitInfo>? = null
    }

    class SplitInfo {
        var pos: String? = null
        var word: String? = null
        var phrases: Boolean = false
    }
}
