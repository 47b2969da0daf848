package welderex.hub

import org.json.JSONObject

/**
 * 读取本地已缓存模块数据的版本号。
 */
object DtypeVersionStore {

    /**
     * 每个 dtype 在 [moduleKey] 下保存的条目 JSON 中取出 "v"，
     * 返回 {"dtype":..., "v":...} 形式的 JSON 串；没有缓存或没有版本号的 dtype 不返回。
     */
    fun getDtypeVersions(moduleKey: String, dtypes: List<String>): List<String> {
        val versions = ArrayList<String>()
        dtypes.forEach { dtype ->
            val version = AppResourceStore.getString(moduleKey, dtype)
                ?.let { JsonUtils.toJsonObject(it) }
                ?.optString("v")
            if (!version.isNullOrEmpty()) {
                versions.add(JSONObject().put("dtype", dtype).put("v", version).toString())
            }
        }
        return versions
    }
}
