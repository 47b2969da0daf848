package com.welderex.web.js

/**
 * web js 插件基类, 以 [getJsName] 注册到 WelderexWebView
 */
open class WelderexBaseInterface {
    /**
     * 页面脚本访问本插件所用的名称
     */
    open fun getJsName(): String = "webBridge"
}
