/*
 * Writes a batch of order maps into the local database in one transaction, one row per order, all
 * stamped with the uid of the user logged in at the time of the call. Any exception, from the
 * database or from reading an order, is logged and swallowed, so the caller gets no result and no
 * error.
 */
package welderex.hub

import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.log.api.WelderexLogApi
import org.json.JSONObject

/**
 * 保存授权校验（grant.verify）返回的 sdata 订单：每个订单对象按 grant 写入当前用户的
 * table_order_info，供 WelderexAppAuthApi.getOrderInfo 读取。
 */
object SyncReporter {

    /**
     * The simple class name, computed on first use, serves only as the log tag.
     */
    private val tag by lazy { SyncReporter::class.java.simpleName }

    /**
     * 不是对象的值和没有 grant 的订单被跳过；同一用户同一 grant 的旧订单被替换。
     */
    fun report(values: List<Any?>) {
        try {
            // With no database returned the call ends here, writing and logging nothing.
            val db = AppBaseApplication.application.getDatabase(true) ?: return
            // The uid is read once before the loop, so every row of this batch gets the same uid.
            val uid = WelderexAppAccountApi.currentLoginUserUid
            // One transaction for the whole batch: if any execSQL throws, none of the rows are
            // kept.
            db.beginTransaction()
            try {
                values.forEach { value ->
                    val order = (value as? Map<*, *>)?.let { JSONObject(it) } ?: return@forEach
                    val grant = order.optString("grant")
                    if (grant.isEmpty()) {
                        return@forEach
                    }
                    // eperiod may come as a boolean or as 0/1.
                    val eperiod = order.optBoolean("eperiod") || order.optInt("eperiod") != 0
                    // The 13 placeholders match the 13 columns in order; eperiod is stored as 1
                    // when it came as true or 1, and as 0 for false, 0 or a missing field.
                    db.execSQL(
                        "replace into table_order_info(grant,card,mob,uid,order_id,cert,expire,modify_time,create_time,dest,ettl,eperiod,status) values(?,?,?,?,?,?,?,?,?,?,?,?,?)",
                        arrayOf<Any?>(
                            grant,
                            order.optString("card"),
                            order.optString("mob"),
                            uid,
                            order.optString("order_id"),
                            order.optString("cert"),
                            order.optLong("expire"),
                            order.optString("modify_time"),
                            order.optString("create_time"),
                            order.optString("dest"),
                            order.optLong("ettl"),
                            if (eperiod) 1 else 0,
                            order.optInt("status")
                        )
                    )
                }
                // This is reached only after every element was handled; an exception skips it, so
                // endTransaction rolls the batch back.
                db.setTransactionSuccessful()
            } finally {
                // This runs in finally, so the transaction is closed before the outer catch logs.
                db.endTransaction()
            }
        } catch (e: Exception) {
            WelderexLogApi.exception(tag, e)
        }
    }
}
