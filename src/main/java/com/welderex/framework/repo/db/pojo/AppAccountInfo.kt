/*
 * Holds an account's profile as mutable, mostly nullable fields, together with integer and string
 * codes for account types, bind states, password presence, login status and study preference. An
 * empty constructor lets callers fill fields afterward, and a second constructor sets only uid and
 * auth. The only logic is the iconUrl getter, which strips an image-processing query from the URL
 * on each read and leaves the stored value unchanged.
 */
package com.welderex.framework.repo.db.pojo

class AppAccountInfo {

    var uid: String? = null
    var name: String? = null
    var password: String? = null
    //get属性，为了去掉头像返回的get后面的参数
    var iconUrl: String? = null
        get() {
            //删掉url后面的参数，为了微信等的头像
            var originIconUrl = field ?: return field
            // Only this marker is cut. For example, "a.png?x-oss-process=image/resize" reads back
            // as "a.png", while "a.png?v=2" is returned whole.
            if (originIconUrl.contains("?x-oss-process")) {
                // Cuts at the first occurrence of the marker, so every later parameter is dropped
                // too.
                originIconUrl = originIconUrl.substring(0, originIconUrl.indexOf("?x-oss-process"))
            }
            return originIconUrl
        }
    // 前端自定义字段
    var type: Int = 0
    var accountType: Int = 0

    var username: String? = null
    var mobile: String? = null
    var refresh: String? = null
    var loginTime: String? = null
    var province: String? = null
    var city: String? = null
    var nickname: String? = null
    var openid: String? = null
    var email: String? = null
    var thirdpart: String? = null //  第三方登陆： “”:无绑定 ，qq:qq登陆，wechat:微信登陆，weibo：微博登陆
    var mobile_binding: String? = null // “”:无绑定，0：不与改第三方绑定，1： 绑定
    var district: String? = null
    /**
     * Setting auth here works even though auth is declared below, because with no primary
     * constructor all property initializers run before this body.
     */
    constructor(uid: String?, auth: String?) {
        this.uid = uid
        this.auth = auth
    }
    // 用户是否存在用户密码： 0-不存在，1-存在
    var haspwd: String? = null
    var birth: String? = null

    var gender: String? = null
    //学段信息
    var education: String? = null
    //年级编号
    var grade: String? = null
    var school: String? = null
    var auth: String? = null

    constructor()

    companion object {
        const val ACCOUNT_TYPE_QQ = 0 // qq 登录
        const val ACCOUNT_TYPE_SINA = 1 // 新浪登录
        const val ACCOUNT_TYPE_WEIXIN = 2 //微信 登录
        const val ACCOUNT_TYPE_HUAWEI = 3 //华为登录
        const val ACCOUNT_TYPE_DICT = 4
        const val ACCOUNT_TYPE_MOBILE = 5 // 原生手机登录
        const val ACCOUNT_TYPE_SHANYAN = 6
        const val ACCOUNT_TYPE_HONOR = 7 // 荣耀登录

        //自动登录类型
        const val LAST_ACCOUNT_TYPE_MOBILE = 0
        const val LAST_ACCOUNT_TYPE_ACCOUNT = 1
        const val LAST_ACCOUNT_TYPE_SHANYAN = 2
        const val LAST_ACCOUNT_TYPE_OTHER = 3

        const val THIRD_PART_ACCOUNT_BIND_STATUS  = 1
        const val THIRD_PART_ACCOUNT_UNBIND_STATUS = 0

        // These are strings, so they can be compared directly with haspwd, which is also a String.
        const val ACCOUNT_NO_PASSWORD      ="0"
        const val ACCOUNT_HAS_PASSWORD     ="1"
        const val OCCUPIED_NAME        ="name"
        const val OCCUPIED_PHONE       ="mob"
        const val OCCUPIED_EMAIL       ="email"

        const val ACCOUNT_PROVIDE_QQ = "qq"
        const val ACCOUNT_PROVIDE_WEIBO = "weibo"
        const val ACCOUNT_PROVIDE_WECHAT = "wechat"
        const val ACCOUNT_PROVIDE_HUAWEI = "huawei"
        const val ACCOUNT_PROVIDE_HONOR = " honor"


        const val LOGIN_STATUS_NOMAL = 1
        const val LOGIN_STATUS_CHECK_FAIL = 2   // 验证失败
        const val LOGIN_STATUS_OUT_DATA = 3     // Token 失效
        const val LOGIN_STATUS_RELOGIN = 4            // 重新登录

        // 学习偏好
        const val STUDY_PREFERENCE_PRIMARY_STUDENT = 0    // 学生
        const val STUDY_PREFERENCE_PRIMARY_TEACHER = 1  // 教师
    }
}
