package welderex.hub

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URLEncoder

/**
 * JSON 与存储键的小工具。
 */
object JsonUtils {
    /** JSON 数组文本转字符串列表；文本不是 JSON 数组时抛出 JSONException。 */
    fun parseStringList(json: String): List<String> = toStringList(JSONArray(json))

    fun toStringList(array: JSONArray): List<String> = (0 until array.length()).map { array.optString(it) }

    /** 文本为 null 或不是 JSON 对象时返回 null。 */
    fun toJsonObject(json: String?): JSONObject? = runCatching { JSONObject(json) }.getOrNull()

    /** 取 key 的字符串值，从不返回 null：对象为 null 或没有该键时返回 ""。 */
    @JvmStatic
    fun getString(json: JSONObject?, key: String): String = json?.optString(key) ?: ""

    /** key 的数组值；对象为 null、没有该键或值不是数组时返回 null。 */
    @JvmStatic
    fun getArray(json: JSONObject?, key: String): JSONArray? = json?.optJSONArray(key)

    /** 数组第 index 项的字符串值；越界时返回 ""。 */
    @JvmStatic
    fun getStringAt(array: JSONArray, index: Int): String = array.optString(index)

    /** key 的对象值；对象为 null、没有该键或值不是对象时返回 null。 */
    @JvmStatic
    fun getObject(json: JSONObject?, key: String): JSONObject? = json?.optJSONObject(key)

    /** 文本是 JSON 对象时为 true。 */
    fun isJsonObject(json: String): Boolean = toJsonObject(json) != null

    /** 文本是 JSON 对象或数组时为 true。 */
    fun isJson(json: String): Boolean =
        runCatching { JSONObject(json) }.isSuccess || runCatching { JSONArray(json) }.isSuccess

    /** 值转成可放入 JSON 的形式（见 [JSONObject.wrap]）；无法转换时为 null。 */
    fun toJsonValue(value: Any?): Any? = JSONObject.wrap(value)

    fun isEmptyObject(obj: JSONObject?): Boolean = obj == null || obj.length() == 0

    fun isEmptyArray(array: JSONArray?): Boolean = array == null || array.length() == 0

    /** 把路径、文件名等编码成可作为存储键的一段文本，不同的输入得到不同的键。 */
    fun encodeKey(value: String): String = URLEncoder.encode(value, "UTF-8")

    /** 取 url 路径的最后一段，例如 "https://a.b/c/abc.adgz?x=1" 得到 "abc.adgz"。 */
    fun fileNameFromUrl(url: String): String = url.substringBefore('?').substringBefore('#').substringAfterLast('/')

    fun toFile(path: String): File = File(path)
}
