/*
 * Plain mutable holder for one learning record row; every field stays null or zero until it is
 * filled.
 */
package com.welderex.framework.repo.db.pojo

/**
 * table_learning_record_info 中的一条学习记录。
 */
class AppLearningRecordInfo {
    var gid: String? = null
    var type: String? = null
    var zeroTime: Long = 0L
    var uwid: String? = null
    var status: String? = null
    var content: String? = null
    var modifyTime: Long = 0L
}
