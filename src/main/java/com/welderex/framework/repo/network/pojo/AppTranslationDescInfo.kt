/*
 * Reply bean that adds the result's language and location to the common fields.
 */
package com.welderex.framework.repo.network.pojo

/**
 * cms.translateGeneral.php / cms.nlp.php 的应答：结果所在的地址
 */
class AppTranslationDescInfo : AppBaseRequestBean() {
    var lang: String? = null
    var url: String? = null
}
