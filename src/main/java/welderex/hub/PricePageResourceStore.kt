/*
 * Holds no state; every call delegates straight to AppResourceStore, text through its string calls
 * and bytes wrapped in an AppResourceInfo list.
 */
package welderex.hub

import com.welderex.framework.repo.db.pojo.AppResourceInfo

/**
 * 价格页资源的读写：资源表中以资源 key 为分组、资源名为键保存内容和 md5（见 [AppResourceStore]）。
 */
object PricePageResourceStore {

    /** 文本内容按 UTF-8 保存；同一分组同名资源被覆盖。 */
    fun saveResource(key: String, resName: String, resValue: String?, resValueMd5: String?) {
        AppResourceStore.putString(key, resName, resValue, resValueMd5)
    }

    fun saveResourceBytes(key: String, resName: String, resValue: ByteArray?, resValueMd5: String?) {
        // Builds a one-element list; AppResourceInfo takes the md5 before the bytes, unlike this
        // method's parameter order.
        AppResourceStore.saveResources(listOf(AppResourceInfo(key, resName, resValueMd5, resValue)))
    }

    fun findResource(key: String, resName: String): AppResourceInfo? = AppResourceStore.findResource(key, resName)

    fun getResourceText(key: String, resName: String): String? = AppResourceStore.getString(key, resName)
}
