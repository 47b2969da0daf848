/*
 * Keeps each module's home-screen structure (section order, lesson lists, reading data, per-item
 * JSON and the user's own order and lesson choices) in AppResourceStore under a key built from the
 * module id, and reads it back as typed objects through Gson. Structures come from bundled asset
 * JSON: the init functions compare the file's "version" with the version saved for that file and
 * run the update functions only when the file is newer, saving the new version afterwards.
 * updateItemsData also starts downloads for items whose version went up, and its listener releases
 * and deletes the matching installed lexicon once a file arrives. Price details are kept in the
 * store and cached in two companion fields; updatePriceInfo clears both caches so that the next
 * price lookup reloads them. Almost every function catches Throwable, logs it and returns an empty
 * or null result.
 */
package welderex.hub

import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppFileApi
import com.welderex.framework.api.WelderexAppLexiconApi
import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.framework.repo.db.pojo.AppResourceInfo
import com.welderex.framework.repo.network.api.AppRequestApi
import com.welderex.log.api.WelderexLogApi
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The constructor is private, so no instances can be created from outside; all state and behaviour
 * is in the companion object.
 */
class ModuleStructureStore private constructor() {

    companion object ModuleStructureOps {

        /**
         * Prefix for per-module store keys; getModuleKey turns id "12" into "module_12".
         */
        private const val moduleKey = "module"

        const val orderKey = "order"

        const val lessonKey = "lesson"

        const val readingKey = "reading"

        /**
         * Store key for the user's section order, a JSON array of section tags, which
         * getModuleUserTypes reads.
         */
        const val userOrderKey = "user_order"

        /**
         * Store key for the user's chosen dtypes, a JSON array whose order decides the order of
         * entries in the user views.
         */
        const val userLessonKey = "user_lesson"

        /**
         * Combined with the encoded asset path to name the store entry holding the last applied
         * structure version of that file.
         */
        private const val localStructureVersionPrefix = "local_structure_version_"

        private const val priceKey = "price"

        const val priceDetailKey = "price_detail"

        /**
         * Lazy and nullable because KClass.simpleName is nullable; it is passed as the tag to
         * every log call here.
         */
        val logTag: String? by lazy {
            ModuleStructureStore::class.simpleName
        }

        /**
         * Parsed copy of the stored price-detail JSON, shared by both price lookups; null means
         * not loaded yet, or cleared by updatePriceInfo.
         */
        private var priceDetailJson: JSONObject? = null

        /**
         * The "purchasable_items" object taken from priceDetailJson; price lookups read grants
         * from it, and a null here forces a reload.
         */
        private var purchasableItemsJson: JSONObject? = null

        /**
         * The price store key includes atypeId, so every atypeId keeps its own price detail entry.
         */
        fun getPriceKey(): String = "${priceKey}_${WelderexAppEnvApi.atypeId}"

        fun getPriceDetailCache(): JSONObject? = this.priceDetailJson

        fun setPriceDetailCache(value: JSONObject?) {
            priceDetailJson = value
        }

        fun getPurchasableItemsCache(): JSONObject? = this.purchasableItemsJson

        fun setPurchasableItemsCache(value: JSONObject?) {
            purchasableItemsJson = value
        }

        /**
         * Returns null when the asset text is null, empty or not valid JSON, so callers need only
         * a null check.
         */
        private fun readAssetJson(assetPath: String): JSONObject? {
            return try {
                val json = WelderexAppFileApi.getAssetFileText(assetPath)
                return if (json.isNullOrEmpty()) {
                    WelderexLogApi.eLog("getAssetHomeStructureJson() json file=$assetPath structureJson is null")
                    null
                } else {
                    JSONObject(json)
                }
            } catch (ex: Throwable) {
                WelderexLogApi.exception(logTag, ex)
                null
            }
        }

        // falls back to the generic home structure when no dtype specific file exists
        private fun readHomeStructureJson(dtype: String): JSONObject? {
            // Returns null when neither asset exists or the text does not parse; callers skip that
            // module.
            return try {
                var structureJsonFile = "json/home_structure_$dtype.json"
                var structureJson = WelderexAppFileApi.getAssetFileText(structureJsonFile)
                if (structureJson.isNullOrEmpty()) {
                    structureJsonFile = "json/home_structure.json"
                    structureJson = WelderexAppFileApi.getAssetFileText(structureJsonFile)
                }
                return if (structureJson.isNullOrEmpty()) {
                    WelderexLogApi.eLog("getAssetsHomeStructureJson() json file=$structureJsonFile structureJson is null")
                    null
                } else {
                    JSONObject(structureJson)
                }
            } catch (ex: Throwable) {
                WelderexLogApi.exception(AppRequestApi.requestTag, ex)
                null
            }
        }

        /**
         * The path is run through JsonUtils.encodeKey, so different paths give different keys
         * under the same module.
         */
        private fun getLocalStructureVersionKey(assetPath: String): String {
            return "$localStructureVersionPrefix${JsonUtils.encodeKey(assetPath)}"
        }

        /**
         * Writes the default user order and lessons only when the store has nothing for them yet,
         * so choices the user already made survive a structure refresh; updateUserData, by
         * contrast, overwrites.
         */
        private fun initModuleUserData(
            dtype: String,
            userOrder: List<String>?,
            userLesson: List<String>?
        ) {
            try {
                val moduleKey = getModuleKey(dtype)

                val gson = AppServices.instance().gson
                var userOrderData = AppResourceStore.getString(moduleKey, userOrderKey)
                // Both conditions are needed: an existing value is kept, and an empty default is
                // never written.
                if (userOrderData.isNullOrEmpty() && !userOrder.isNullOrEmpty()) {
                    userOrderData = gson.toJson(userOrder)
                    AppResourceStore.putString(moduleKey, userOrderKey, userOrderData, null)
                    WelderexLogApi.nLog("initModuleUserLessonDataIfAbsent() gtypeId=$dtype userOrderData=$userOrderData")
                }
                var userLessonData = AppResourceStore.getString(moduleKey, userLessonKey)
                if (userLessonData.isNullOrEmpty() && !userLesson.isNullOrEmpty()) {
                    userLessonData = gson.toJson(userLesson)
                    AppResourceStore.putString(moduleKey, userLessonKey, userLessonData, null)
                    WelderexLogApi.nLog("initModuleUserLessonDataIfAbsent() gtypeId=$dtype userLessonData=$userLessonData")
                }
            } catch (ex: Throwable) {
                WelderexLogApi.exception(logTag, ex)
            }
        }

        /**
         * Call only after the structure's data has been written; needsUpdate compares against this
         * value, so saving it first would block a retry.
         */
        private fun saveStructureVersion(dtype: String, trimmedPath: String, version: String) {
            try {
                val compatibleVersionKey = getLocalStructureVersionKey(trimmedPath)
                AppResourceStore.putString(getModuleKey(dtype), compatibleVersionKey, version, null)
            } catch (ex: Throwable) {
                WelderexLogApi.exception(logTag, ex)
            }
        }

        /**
         * Returns true when no version is stored or when the read fails, so a missing or
         * unreadable record leads to a fresh import rather than a skipped one.
         */
        private fun needsUpdate(
            dtype: String,
            trimmedPath: String,
            version: String
        ): Boolean {
            return try {
                val compatibleVersionKey = getLocalStructureVersionKey(trimmedPath)
                val storedVersion = AppResourceStore.getString(getModuleKey(dtype), compatibleVersionKey)
                return if (storedVersion.isNullOrEmpty()) {
                    true
                } else {
                    // update only when the given version is newer than the stored one
                    WelderexAppEnvApi.compareVersion(version, storedVersion) > 0
                }
            } catch (ex: Throwable) {
                WelderexLogApi.exception(logTag, ex)
                true
            }
        }

        // update the data
        fun updatePriceInfo(priceDetailsJsonData: JSONObject?) {
            try {
                // A null or empty object is ignored, so stored prices are never cleared with
                // nothing.
                if (priceDetailsJsonData != null && priceDetailsJsonData.length() > 0) {
                    // store the price details together with their md5
                    val priceDetailsDataJsonMd5 = priceDetailsJsonData.optString("md5")
                    // The data is written only when "purchasable_items" is not empty, since the
                    // price lookups read prices from that object alone.
                    if (!JsonUtils.isEmptyObject(priceDetailsJsonData.optJSONObject("purchasable_items"))) {
                        // Both caches are cleared first, so the next price lookup reads the new
                        // stored value instead of the old parsed copy.
                        setPriceDetailCache(null)
                        setPurchasableItemsCache(null)
                        // The md5 from the payload is stored as the fourth argument alongside the
                        // JSON; if the field is missing, optString gives an empty string.
                        AppResourceStore.putString(getPriceKey(), priceDetailKey,
                            priceDetailsJsonData.toString(), priceDetailsDataJsonMd5)
                        WelderexLogApi.nLog("updateAppModulesPriceInfo() priceDetailsDataJson md5=$priceDetailsDataJsonMd5")
                    }
                }
            } catch (ex: Throwable) {
                WelderexLogApi.exception(logTag, ex)
            }
        }

        // update the data
        fun updateItemsData(
            gtypeId: String,
            itemsJson: JSONObject?,
            callback: ((String?, String, Boolean) -> Unit)?
        ) {
            try {
                // itemsJson maps each dtype to an item object, which may carry "v" (version), "id"
                // and "durl" (download URL).
                if (itemsJson != null && itemsJson.length() > 0) {
                    // A single listener is shared by every download started in this call, so
                    // onFileDownloaded works out from the URL which item it belongs to.
                    val downloadListener = object : DownloadListener {

                        override fun onDownloadError(url: String, ex: Exception) {
                            WelderexLogApi.eLog("updateModuleItemsData() onError() url=$url e=${ex.message}")
                        }

                        override fun onFileDownloaded(url: String, file: File) {
                            try {
                                // Example: a URL ending in "abc.adgz" gives packageName "abc.adgz"
                                // and dictId "abc".
                                val packageName = JsonUtils.fileNameFromUrl(url)
                                val dictId = packageName.replace(".adgz", "")
                                WelderexLogApi.nLog("updateModuleItemsData() onSuccess() url=$url packageName=$packageName release and delete aDict($dictId)")
                                // release and remove the installed dictionary of this package
                                WelderexAppLexiconApi.releaseADict(dictId)
                                WelderexAppLexiconApi.deleteInstalledLexicon(dictId)

                                // Finds the first dtype whose "id" occurs inside the package name;
                                // if none matches, dtype stays null and the callback still runs.
                                val dtypes = itemsJson.keys()
                                var dtype: String? = null
                                while (dtypes.hasNext()) {
                                    val tempDtype = dtypes.next()
                                    val itemJson = itemsJson.optJSONObject(tempDtype)
                                    val itemFileId = itemJson?.optString("id")
                                    val itemFileVersion = itemJson?.optString("v")
                                    if (!itemFileId.isNullOrEmpty() && packageName.contains(itemFileId)) {
                                        val versionKey = JsonUtils.encodeKey(packageName)
                                        // The item's version is saved in preferences under a fixed
                                        // prefix plus the encoded package name; a missing "v" is
                                        // stored as an empty string.
                                        PreferenceDelegate.put("00684_" + versionKey, itemFileVersion ?: "")
                                        dtype = tempDtype
                                        break
                                    }
                                }
                                // The callback runs only on a successful download and only if
                                // nothing above threw; any error in this block is swallowed, so
                                // the callback then never runs.
                                callback?.invoke(dtype, dictId, true)
                            } catch (ignored: Throwable) {}
                        }

                        override fun onDownloadProgress(url: String, progress: Int, downloadedBytes: Long, totalBytes: Long) {
                            WelderexLogApi.debug(logTag, "updateModuleItemsData() onProgress() url=$url percent=$progress")
                        }
                    }

                    val resources = ArrayList<AppResourceInfo>()
                    val dtypes = itemsJson.keys()
                    while (dtypes.hasNext()) {
                        val tempDtype = dtypes.next()
                        val itemObject = itemsJson.optJSONObject(tempDtype)
                        // An item with at most one field (for example only "v") is logged as up to
                        // date and skipped: it is neither downloaded nor stored.
                        if (itemObject == null || itemObject.length() <= 1) {
                            WelderexLogApi.debug(logTag, "updateModuleItemsData() gtypeId=$gtypeId dtype=$tempDtype up-to-date dtypeJson=${itemObject?.toString()}")
                            continue
                        } else {
                            WelderexLogApi.dLog("updateModuleItemsData() gtypeId=$gtypeId dtype=$tempDtype item=$itemObject")
                        }
                        // ================================================================================
                        // download the item file when its version is newer than the stored one
                        // ================================================================================
                        val moduleKey = getModuleKey(gtypeId)
                        // The previously stored item JSON for this dtype supplies the version to
                        // compare against.
                        val dtypeJson = AppResourceStore.getString(moduleKey, tempDtype)?.let { JsonUtils.toJsonObject(it) }
                        val dtypeVersion = dtypeJson?.optString("v")
                        val itemVersion = itemObject.optString("v")
                        // A download starts only when both versions exist and the new one is
                        // greater; on a first import nothing is stored yet, so nothing is
                        // downloaded.
                        if (!dtypeVersion.isNullOrEmpty() && !itemVersion.isNullOrEmpty() && WelderexAppEnvApi.compareVersion(itemVersion, dtypeVersion) > 0) {
                            val itemDurl = itemObject.optString("durl")
                            if (itemDurl.isNotEmpty()) {
                                val packageName = JsonUtils.fileNameFromUrl(itemDurl)
                                val targetPath = "${WelderexAppFileApi.getFileStoragePath("download/")}$packageName"
                                val targetFile = JsonUtils.toFile(targetPath)
                                // The download runs asynchronously into the "download/" storage
                                // folder, so this function returns before any file arrives.
                                WelderexAppRequestApi.startWelderexFileDownloadAsync(itemDurl, targetFile, downloadListener)
                            }
                        }
                        val (moduleItemResource, dtypeItemResource) = getModuleKey(gtypeId) to tempDtype
                        // Every item that passed the size check is stored as UTF-8 JSON under
                        // (module key, dtype), whether a download started or not.
                        val dtypeItem = itemObject.toString().toByteArray(Charsets.UTF_8)
                        val resourceInfo = AppResourceInfo(
                            moduleItemResource,
                            dtypeItemResource,
                            null,
                            dtypeItem
                        )
                        // The collected resources are written in one saveResources call after the
                        // loop, so a throw in the loop discards all of them.
                        resources.add(resourceInfo)
                    }

                    // ================================================================================
                    // one resource per dtype
                    // ================================================================================
                    AppResourceStore.saveResources(resources)
                }
            } catch (ex: Throwable) {
                WelderexLogApi.exception(logTag, ex)
            }
        }

        // update the data
        fun updateLessonData(gtypeId: String, lessonJson: JSONObject?) {
            try {
                // Empty or null input leaves the stored lesson JSON unchanged, and the same holds
                // for the reading and order updates below.
                if (lessonJson != null && lessonJson.length() > 0) {
                    WelderexLogApi.nLog("updateModuleLessonData() gtypeId=$gtypeId lesson=${lessonJson}")
                    AppResourceStore.putString(getModuleKey(gtypeId), lessonKey,
                        lessonJson.toString(), null)
                }
            } catch (ex: Throwable) {
                WelderexLogApi.exception(logTag, ex)
            }
        }

        // update the data
        fun updateReadingData(gtypeId: String, readingJson: JSONObject?) {
            try {
                // Stored as given under the reading key; nothing in this object reads that key
                // back.
                if (readingJson != null && readingJson.length() > 0) {
                    WelderexLogApi.nLog("updateModuleReadingData() gtypeId=$gtypeId reading=${readingJson}")
                    AppResourceStore.putString(getModuleKey(gtypeId), readingKey,
                        readingJson.toString(), null)
                }
            } catch (ex: Throwable) {
                WelderexLogApi.exception(logTag, ex)
            }
        }

        // update the data
        fun updateOrderData(gtypeId: String, orderJson: JSONArray?) {
            try {
                // The array is stored as written; getModuleOriginalTypes later reads it to decide
                // the order of sections.
                if (orderJson != null && orderJson.length() > 0) {
                    WelderexLogApi.nLog("updateModuleTypesOrder() gtypeId=$gtypeId order=${orderJson}")
                    AppResourceStore.putString(getModuleKey(gtypeId), orderKey,
                        orderJson.toString(), null)
                }
            } catch (ex: Throwable) {
                WelderexLogApi.exception(logTag, ex)
            }
        }

        // update the data
        fun updateUserData(gtypeId: String, userOrder: List<String>?, userLesson: List<String>?) {
            try {
                // A null or empty userOrder leaves the stored order unchanged.
                if (!userOrder.isNullOrEmpty()) {
                    val userOrderData = AppServices.instance().gson.toJson(userOrder)
                    AppResourceStore.putString(getModuleKey(gtypeId), userOrderKey, userOrderData, null)
                    WelderexLogApi.nLog("updateModuleUserLessonData() gtypeId=$gtypeId userOrderData=$userOrderData")
                }
                // Unlike the order, the lesson list is always written: a null or empty userLesson
                // stores null, which the user views then treat as no selection.
                val userLessonData = if (userLesson.isNullOrEmpty()) {
                    null
                } else {
                    AppServices.instance().gson.toJson(userLesson)
                }
                AppResourceStore.putString(getModuleKey(gtypeId), userLessonKey, userLessonData, null)
                WelderexLogApi.nLog("updateModuleUserLessonData() gtypeId=$gtypeId userLessonData=$userLessonData")
            } catch (ex: Throwable) {
                WelderexLogApi.exception(logTag, ex)
            }
        }

        /**
         * Builds the store key for a module id; every store read and write in this object goes
         * through it.
         */
        fun getModuleKey(gtypeId: String): String = "${moduleKey}_$gtypeId"

        /**
         * Reads the current gtypeId's lesson object and flattens every array value into one list;
         * duplicates are kept, and a missing lesson or a parse error gives an empty list.
         */
        fun getAllOriginalModuleDtypes(): MutableList<String> {
            val dtypes = ArrayList<String>()
            val gtypeId = WelderexAppEnvApi.gtypeId.toString()
            try {
                val originalLessonData = AppResourceStore.getString(getModuleKey(gtypeId), lessonKey)
                if (!originalLessonData.isNullOrEmpty()) {
                    val originalLesson = JSONObject(originalLessonData)
                    val originalTypes = originalLesson.keys()
                    while (originalTypes.hasNext()) {
                        // Values that are not arrays give null from optJSONArray and are skipped.
                        val originalType = originalLesson.optJSONArray(originalTypes.next())
                        if (originalType != null) {
                            dtypes.addAll(JsonUtils.toStringList(originalType))
                        }
                    }
                }
            } catch (ex: Throwable) {
                WelderexLogApi.exception(logTag, ex)
            }
            WelderexLogApi.debug(logTag, "getAllOriginalModuleDtypes() gtypeId=$gtypeId dtypes=$dtypes")
            return dtypes
        }

        /**
         * Despite its name, returns the dtypes of the stored user lesson list for the current
         * gtypeId, or an empty list when none is stored or parsing fails.
         */
        fun getPriceDetail(): List<String> {
            val gtypeId = WelderexAppEnvApi.gtypeId.toString()
            var dtypes: List<String>? = null
            try {
                val userLessonData = AppResourceStore.getString(getModuleKey(gtypeId), userLessonKey)
                dtypes = userLessonData?.let { JsonUtils.parseStringList(it) }
            } catch (ex: Throwable) {
                WelderexLogApi.exception(logTag, ex)
            }
            WelderexLogApi.debug(logTag, "getAllUserModuleDtypes() gtypeId=$gtypeId dtypes=$dtypes")
            return dtypes ?: emptyList()
        }

        /**
         * Deserializes the stored item JSON for one dtype into T. It is inline with a reified T so
         * that T::class.java is available; being public inline, it can call only public members.
         */
        inline fun <reified T> getAppModuleInfo(dtype: String): T? {
            try {
                val gtypeId = WelderexAppEnvApi.gtypeId.toString()
                val moduleData = AppResourceStore.getString(getModuleKey(gtypeId), dtype)
                WelderexLogApi.debug(logTag, "getAppModuleInfo() gtypeId=$gtypeId $dtype->$moduleData")
                // Returns null when nothing is stored for the dtype or when Gson cannot parse it.
                return if (!moduleData.isNullOrEmpty()) {
                    AppServices.instance().gson.fromJson(moduleData, T::class.java)
                } else {
                    null
                }
            } catch (ex: Throwable) {
                WelderexLogApi.exception(logTag, ex)
                return null
            }
        }

        inline fun <reified T> getAppModulesPriceInfoByDtype2(dtype: String): T? {
            // A dtype with no grant returns null at once and never touches the price cache.
            val grant = WelderexAppEnvApi.getGrantByDtype(dtype)
            if (grant.isNullOrEmpty()) {
                WelderexLogApi.eLog("getAppModulesPriceInfoByDtype() dtype=$dtype->grant isNullOrEmpty")
                return null
            } else {
                WelderexLogApi.nLog("getAppModulesPriceInfoByDtype() dtype=$dtype->grant=$grant")
            }
            try {
                // load the price details into the cache when not loaded yet
                if (getPriceDetailCache() == null || getPurchasableItemsCache() == null) {
                    // The stored price detail is tried first; the bundled price_detail.json is the
                    // fallback when the store has none.
                    var priceDetailJsonData = AppResourceStore.getString(getPriceKey(), priceDetailKey)
                    if (priceDetailJsonData.isNullOrEmpty()) {
                        val jsonAssetFile = "json/price_detail.json"
                        priceDetailJsonData = WelderexAppFileApi.getAssetFileText(jsonAssetFile)
                    }
                    // If both sources are empty, both caches stay null, so every later call tries
                    // loading again.
                    setPriceDetailCache(if (priceDetailJsonData.isNullOrEmpty()) { null } else {
                        JSONObject(priceDetailJsonData)
                    })
                    setPurchasableItemsCache(getPriceDetailCache()?.optJSONObject(
                        "purchasable_items"))
                }
                // optString gives "" for a missing grant, which leads to the null return below; an
                // object value comes back as its JSON text, which Gson then parses into T.
                val modulePriceData = getPurchasableItemsCache()?.optString(grant)
                if (!modulePriceData.isNullOrEmpty()) {
                    WelderexLogApi.dLog("getAppModulesPriceInfoByGrant() grant=$grant modulePriceData=${modulePriceData}")
                    return AppServices.instance().gson.fromJson(modulePriceData, T::class.java)
                }
            } catch (ex: Throwable) {
                WelderexLogApi.exception(logTag, ex)
            }
            WelderexLogApi.eLog("getAppModulesPriceInfoByGrant() grant=$grant priceData is null")
            return null
        }

        /**
         * Same cache loading and lookup as getAppModulesPriceInfoByDtype2, but takes the grant
         * directly instead of getting it from a dtype.
         */
        inline fun <reified T> getAppModulesPriceInfoByGrant2(grant: String): T? {
            try {
                // load the price details into the cache when not loaded yet
                if (getPriceDetailCache() == null || getPurchasableItemsCache() == null) {
                    var priceDetailJsonData = AppResourceStore.getString(getPriceKey(), priceDetailKey)
                    if (priceDetailJsonData.isNullOrEmpty()) {
                        val jsonAssetFile = "json/price_detail.json"
                        priceDetailJsonData = WelderexAppFileApi.getAssetFileText(jsonAssetFile)
                    }
                    setPriceDetailCache(
                        if (priceDetailJsonData.isNullOrEmpty()) {
                            null
                        } else {
                            JSONObject(priceDetailJsonData)
                        }
                    )
                    setPurchasableItemsCache(getPriceDetailCache()?.optJSONObject("purchasable_items"))
                }
                val modulePriceData = getPurchasableItemsCache()?.optString(grant)
                if (!modulePriceData.isNullOrEmpty()) {
                    WelderexLogApi.dLog(
                        "getAppModulesPriceInfoByGrant() grant=$grant modulePriceData=$modulePriceData"
                    )
                    return AppServices.instance().gson.fromJson(modulePriceData, T::class.java)
                }
            } catch (ex: Throwable) {
                WelderexLogApi.exception(logTag, ex)
            }
            WelderexLogApi.eLog("getAppModulesPriceInfoByGrant() grant=$grant priceData is null")
            return null
        }

        /**
         * Builds section tag -> list of T from the original structure: tags in the stored order,
         * and within each tag the dtypes from the lesson object, each read through its stored item
         * JSON. The LinkedHashMap keeps the order of the order array.
         */
        inline fun <reified T> getHomeModuleOriginalStructData(): LinkedHashMap<String, List<T>> {
            val moduleStructMap = LinkedHashMap<String, List<T>>()
            val time = System.currentTimeMillis()
            val gtypeId = WelderexAppEnvApi.gtypeId.toString()
            try {
                // With no stored order the map stays empty, even when lesson data exists.
                val originalTypes = getModuleOriginalTypes()
                if (!originalTypes.isNullOrEmpty()) {
                    val originalLessonData = AppResourceStore.getString(getModuleKey(gtypeId), lessonKey)
                    if (!originalLessonData.isNullOrEmpty()) {
                        val originalLesson = JSONObject(originalLessonData)
                        for (tag in originalTypes) {
                            val dtypesJsonArray = originalLesson.optJSONArray(tag)
                            // A tag with a missing or empty lesson array is left out of the map
                            // entirely.
                            if (JsonUtils.isEmptyArray(dtypesJsonArray)) {
                                continue
                            }
                            val moduleInfoList = ArrayList<T>()
                            val dtypeList = JsonUtils.toStringList(dtypesJsonArray!!)
                            for (dtype in dtypeList) {
                                // Each dtype has its own try, so one missing or unparsable item is
                                // skipped without losing the rest of the section.
                                try {
                                    val gtypeId = WelderexAppEnvApi.gtypeId.toString()
                                    val moduleData = AppResourceStore.getString(getModuleKey(gtypeId), dtype)
                                    WelderexLogApi.debug(logTag, "getAppModuleInfo() gtypeId=$gtypeId $dtype->$moduleData")
                                    val appModuleInfo = if (!moduleData.isNullOrEmpty()) {
                                        AppServices.instance().gson.fromJson(moduleData, T::class.java)
                                    } else {
                                        null
                                    }
                                    if (appModuleInfo != null) moduleInfoList.add(appModuleInfo)
                                } catch (ex: Throwable) {
                                    WelderexLogApi.exception(logTag, ex)
                                }
                            }
                            // A tag whose dtypes all failed still gets an entry, an empty list.
                            moduleStructMap[tag] = moduleInfoList
                        }
                    }
                }
            } catch (ex: Throwable) {
                WelderexLogApi.exception(logTag, ex)
            }
            WelderexLogApi.dLog("getHomeModuleOriginalStructData() gtypeId=$gtypeId moduleTypes=${moduleStructMap.keys} time=${System.currentTimeMillis() - time}")
            return moduleStructMap
        }

        /**
         * Builds section tag -> list of T for the user's layout: tags come from the user order,
         * and the dtypes of each tag are the user-lesson entries that also appear in that tag's
         * original lesson array.
         */
        inline fun <reified T> getHomeModuleUserStructData(): LinkedHashMap<String, List<T>> {
            val moduleStructMap = LinkedHashMap<String, List<T>>()
            val time = System.currentTimeMillis()
            val gtypeId = WelderexAppEnvApi.gtypeId.toString()
            try {
                val structureTypes = getModuleUserTypes()
                if (!structureTypes.isNullOrEmpty()) {
                    val originalLessonData = AppResourceStore.getString(getModuleKey(gtypeId), lessonKey)
                    val userDtypeData = AppResourceStore.getString(getModuleKey(gtypeId), userLessonKey)
                    // Both the original lesson object and a non-empty user lesson list are needed;
                    // if either is missing, an error is logged and an empty map returned.
                    val userDtypes = if (userDtypeData.isNullOrEmpty()) { null } else {
                        JsonUtils.parseStringList(userDtypeData)
                    }
                    if (originalLessonData.isNullOrEmpty() || userDtypes.isNullOrEmpty()) {
                        WelderexLogApi.eLog("getHomeModuleUserStructData() gtypeId=$gtypeId originalLessonData=$originalLessonData or userDtypes=$userDtypeData is isNullOrEmpty")
                    } else {
                        val originalLesson = JSONObject(originalLessonData)
                        for (tag in structureTypes) {
                            val dtypesJsonArray = originalLesson.optJSONArray(tag)
                            val moduleTypeDtypes = dtypesJsonArray?.let { JsonUtils.toStringList(it) }
                            if (moduleTypeDtypes.isNullOrEmpty()) {
                                continue
                            }
                            val moduleInfoList = ArrayList<T>()
                            // The loop runs over the user's list, so entries follow the user's
                            // order. Example: user lesson ["b","a"] with lesson[tag] ["a","b","c"]
                            // gives [b, a]; "c" is left out.
                            for (dtype in userDtypes) {
                                if (moduleTypeDtypes.contains(dtype)) {
                                    try {
                                        val gtypeId = WelderexAppEnvApi.gtypeId.toString()
                                        val moduleData = AppResourceStore.getString(getModuleKey(gtypeId), dtype)
                                        WelderexLogApi.debug(logTag, "getAppModuleInfo() gtypeId=$gtypeId $dtype->$moduleData")

                                        val moduleDataInfo = if (!moduleData.isNullOrEmpty()) {
                                            AppServices.instance().gson.fromJson(moduleData, T::class.java)
                                        } else {
                                            null
                                        }
                                        if (moduleDataInfo != null) moduleInfoList.add(moduleDataInfo)
                                    } catch (ex: Throwable) {
                                        WelderexLogApi.exception(logTag, ex)
                                    }
                                }
                            }
                            moduleStructMap[tag] = moduleInfoList
                        }
                    }
                }
            } catch (ex: Throwable) {
                WelderexLogApi.exception(logTag, ex)
            }
            WelderexLogApi.dLog("getHomeModuleUserStructData() gtypeId=$gtypeId moduleTypes=${moduleStructMap.keys} time=${System.currentTimeMillis() - time}")
            return moduleStructMap
        }

        /**
         * Flat version of getHomeModuleOriginalStructData: maps each dtype in the original lesson
         * arrays, visited in section order, to its deserialized T.
         */
        inline fun <reified T> getHomeModulesOriginalDataMap(): LinkedHashMap<String, T> {
            val moduleDataMap = LinkedHashMap<String, T>()
            val time = System.currentTimeMillis()
            val gtypeId = WelderexAppEnvApi.gtypeId.toString()
            try {
                val originalTypes = getModuleOriginalTypes()
                if (!originalTypes.isNullOrEmpty()) {
                    val originalLessonData = AppResourceStore.getString(getModuleKey(gtypeId), lessonKey)
                    if (!originalLessonData.isNullOrEmpty()) {
                        val originalLesson = JSONObject(originalLessonData)
                        for (tag in originalTypes) {
                            val dtypesJsonArray = originalLesson.optJSONArray(tag)
                            if (JsonUtils.isEmptyArray(dtypesJsonArray)) {
                                continue
                            }
                            val dtypeList = JsonUtils.toStringList(dtypesJsonArray!!)
                            for (dtype in dtypeList) {
                                try {
                                    val gtypeId = WelderexAppEnvApi.gtypeId.toString()
                                    val moduleData = AppResourceStore.getString(getModuleKey(gtypeId), dtype)
                                    WelderexLogApi.debug(logTag, "getAppModuleInfo() gtypeId=$gtypeId $dtype->$moduleData")
                                    val moduleDataInfo = if (!moduleData.isNullOrEmpty()) {
                                        AppServices.instance().gson.fromJson(moduleData, T::class.java)
                                    } else {
                                        null
                                    }
                                    // A dtype listed under several tags keeps its first place in
                                    // the map but holds the value from its last read.
                                    if (moduleDataInfo != null) moduleDataMap[dtype] = moduleDataInfo
                                } catch (ex: Throwable) {
                                    WelderexLogApi.exception(logTag, ex)
                                }
                            }
                        }
                    }
                }
            } catch (ex: Throwable) {
                WelderexLogApi.exception(logTag, ex)
            }
            WelderexLogApi.dLog("getHomeModulesOriginalDataMap() gtypeId=$gtypeId dtypes=${moduleDataMap.keys} time=${System.currentTimeMillis() - time}")
            return moduleDataMap
        }

        /**
         * Maps each dtype of the stored user lesson list, in that list's order, to its
         * deserialized T; section tags and the user order are not used here.
         */
        inline fun <reified T> getHomeModulesUserDataMap(): LinkedHashMap<String, T> {
            val moduleDataMap = LinkedHashMap<String, T>()
            val time = System.currentTimeMillis()
            val gtypeId = WelderexAppEnvApi.gtypeId.toString()
            try {
                val userLessonData = AppResourceStore.getString(getModuleKey(gtypeId), userLessonKey)
                if (!userLessonData.isNullOrEmpty()) {
                    val userDtypes = JsonUtils.parseStringList(userLessonData)
                    for (dtype in userDtypes) {
                        try {
                            val gtypeId = WelderexAppEnvApi.gtypeId.toString()
                            val moduleData = AppResourceStore.getString(getModuleKey(gtypeId), dtype)
                            WelderexLogApi.debug(
                                logTag,
                                "getAppModuleInfo() gtypeId=$gtypeId $dtype->$moduleData"
                            )

                            val appModuleInfo = if (!moduleData.isNullOrEmpty()) {
                                AppServices.instance().gson.fromJson(moduleData, T::class.java)
                            } else {
                                null
                            }
                            if (appModuleInfo != null) moduleDataMap[dtype] = appModuleInfo
                        } catch (ex: Throwable) {
                            WelderexLogApi.exception(logTag, ex)
                        }
                    }
                }
            } catch (ex: Throwable) {
                WelderexLogApi.exception(logTag, ex)
            }
            WelderexLogApi.dLog("getHomeModulesUserDataMap() gtypeId=$gtypeId dtypes=${moduleDataMap.keys} time=${System.currentTimeMillis() - time}")
            return moduleDataMap
        }

        /**
         * Returns the stored section order for the current gtypeId, or null when none is stored,
         * the array is empty or parsing fails; callers therefore use isNullOrEmpty.
         */
        fun getModuleOriginalTypes(): List<String>? {
            val gtypeId = WelderexAppEnvApi.gtypeId.toString()
            var orderArray: ArrayList<String>? = null
            try {
                val structureOrderData = AppResourceStore.getString(getModuleKey(gtypeId), orderKey)
                if (!structureOrderData.isNullOrEmpty()) {
                    val structureOrder = JSONArray(structureOrderData)
                    for (i in 0 until structureOrder.length()) {
                        // The list is created only for the first element, so an empty JSON array
                        // still returns null.
                        if (orderArray == null) orderArray = ArrayList()
                        orderArray.add(structureOrder.optString(i))
                    }
                }
            } catch (ex: Throwable) {
                WelderexLogApi.exception(logTag, ex)
            }
            WelderexLogApi.dLog("getModuleOriginalTypes() gtypeId=$gtypeId order=$orderArray")
            return orderArray
        }

        /**
         * Same as getModuleOriginalTypes, but reads the user order key.
         */
        fun getModuleUserTypes(): List<String>? {
            val gtypeId = WelderexAppEnvApi.gtypeId.toString()
            var orderArray: ArrayList<String>? = null
            try {
                val structureOrderData =
                    AppResourceStore.getString(getModuleKey(gtypeId), userOrderKey)
                if (!structureOrderData.isNullOrEmpty()) {
                    val structureOrder = JSONArray(structureOrderData)
                    for (i in 0 until structureOrder.length()) {
                        if (orderArray == null) orderArray = ArrayList()
                        orderArray.add(structureOrder.optString(i))
                    }
                }
            } catch (ex: Throwable) {
                WelderexLogApi.exception(logTag, ex)
            }
            WelderexLogApi.debug(logTag, "getModuleUserTypes() gtypeId=$gtypeId order=$orderArray")
            return orderArray
        }

        /**
         * Imports only the "items" part of an asset structure for a module, and only when the
         * asset's version is newer than the one saved for that asset path.
         */
        fun initHomeStructItemsPreviewData(gtypeId: String, assetPath: String) {
            try {
                if (gtypeId.isNotEmpty() && assetPath.isNotEmpty()) {
                    val structureJson = readAssetJson(assetPath)
                    if (structureJson != null) {
                        // The version is required; a blank version is logged and nothing is
                        // imported.
                        val version = structureJson.optString("version") //required

                        val trimmedVersion = version.trim()

                        if (trimmedVersion.isEmpty()) {
                            WelderexLogApi.eLog("initHomeStructItemsPreviewData() assetPath=$assetPath version is empty")
                        } else if (!needsUpdate(gtypeId, assetPath, trimmedVersion)) {
                            WelderexLogApi.nLog("initHomeStructItemsPreviewData() gtypeId=$gtypeId assetPath=$assetPath data update-to-date")
                        } else {
                            val itemsJson = structureJson.optJSONObject("items")
                            if (itemsJson == null || itemsJson.length() == 0) {
                                WelderexLogApi.eLog("initHomeStructItemsPreviewData() assetPath=$assetPath items is empty")
                            } else {
                                // Passing no callback means finished downloads only release
                                // lexicons and save versions.
                                updateItemsData(gtypeId, itemsJson, null)
                                // Saved right after the downloads are started, not after they
                                // finish; updateItemsData catches its own errors, so the version
                                // is saved even when the import fails.
                                saveStructureVersion(gtypeId, assetPath, trimmedVersion)
                                WelderexLogApi.nLog("initHomeStructItemsPreviewData() gtypeId=$gtypeId assetPath=$assetPath version=$trimmedVersion initialized")
                            }
                        }
                    }
                } else {
                    WelderexLogApi.eLog("initHomeStructItemsPreviewData() gtypeId or assetPath is empty")
                }
            } catch (ex: Throwable) {
                WelderexLogApi.exception(logTag, ex)
            }
        }

        /**
         * Each triple holds the module id, the default user order and the default user lessons. A
         * module is imported from its home_structure asset when it has no lesson stored yet or
         * when the asset's version is newer.
         */
        fun initLocalHomeStructData(defaultHomeStructureConfigList: List<Triple<String, List<String>, List<String>>>?) {
            if (!defaultHomeStructureConfigList.isNullOrEmpty()) {
                for (defaultHomeStructureConfig in defaultHomeStructureConfigList) {
                    val dtype = defaultHomeStructureConfig.first
                    // The version record always uses the dtype-specific path, even when
                    // readHomeStructureJson fell back to the generic file.
                    val trimmedPath = "json/home_structure_$dtype.json"
                    // A missing lesson marks a module that was never imported; it is imported even
                    // when the asset has no version.
                    val originalDtypes = AppResourceStore.getString(getModuleKey(dtype), lessonKey)
                    val structureJson = readHomeStructureJson(dtype)
                    if (structureJson == null) {
                        continue
                    }
                    val trimmedVersion = structureJson.optString("version").trim() //required
                    // When a lesson is already stored, a blank asset version never triggers a
                    // reimport.
                    if (originalDtypes == null ||
                        (trimmedVersion.isNotEmpty() && needsUpdate(dtype, trimmedPath, trimmedVersion))
                    ) {
                        // Each update function catches its own errors, so a failure in one step
                        // does not stop the next steps or the version save.
                        updateItemsData(dtype, structureJson.optJSONObject("items"), null)
                        updateLessonData(dtype, structureJson.optJSONObject("lesson"))
                        // The defaults fill the user order and lessons only if they are absent, so
                        // earlier user choices are kept.
                        initModuleUserData(dtype, defaultHomeStructureConfig.second,
                            defaultHomeStructureConfig.third)
                        updateReadingData(dtype, structureJson.optJSONObject("reading"))
                        updateOrderData(dtype, structureJson.optJSONArray("order"))
                        // Without a version nothing is saved, so only the missing-lesson check can
                        // trigger the next import.
                        if (trimmedVersion.isNotEmpty()) {
                            saveStructureVersion(dtype, trimmedPath, trimmedVersion)
                        }
                        WelderexLogApi.nLog("initLocalHomeStructData() dtype=$dtype version=$trimmedVersion home struct data initialized")
                    } else {
                        WelderexLogApi.nLog("initLocalHomeStructData() dtype=$dtype home struct data update-to-date")
                    }
                }
            }
        }
    }
}
