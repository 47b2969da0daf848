/*
 * Plain holder for a parsed user label; entryOfYear stays 0 until it is set.
 */
package com.welderex.framework.repo.db.pojo

/**
 * 用户标签：身份、学段、年级和入学年份（由保存的用户标签 JSON 解析而来）。
 */
class AppUserLabelInfo {
    var role: String? = null
    var schoolStage: String? = null
    var grade: String? = null
    var entryOfYear: Int = 0
}
