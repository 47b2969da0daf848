package com.welderex.framework.repo.db.pojo

import com.welderex.framework.repo.network.pojo.AppBaseRequestBean

/**
 * A purchased (or trial) grant of a user, as the server returns it and as it is kept in
 * table_order_info. expire is in seconds; ettl 0 marks a grant without time limit.
 */
open class AppOrderInfo : AppBaseRequestBean() {
    var grant: String? = null
    var card: String? = null
    var mob: String? = null
    var uid: String? = null
    var order_id: String? = null
    var cert: String? = null
    var expire: Long = 0L
    var modify_time: String? = null
    var create_time: String? = null
    var dest: String? = null
    var ettl: Long = 0L
    var eperiod: Boolean = false
    var status: Int = 0

    /** Description text of a trial query. */
    var info: Info? = null

    class Info {
        var content: String? = null
    }
}
