package welderex.hub

import kotlin.reflect.KProperty

/**
 * Property delegate over the database key-value store ([KeyValueStore]). The store number is the
 * namespace (the type column), so one key holds separate values in different stores. Values are
 * kept as text and read back in the type of the default value (String, Int, Long or Boolean); a
 * missing or unreadable value gives the default.
 */
class StringPreferenceKey<T>(private val store: Int, private val key: String, private val defaultValue: T) {

    companion object {
        /** Stores value.toString(), e.g. true as "true" and 12 as "12". */
        fun put(store: Int, key: String, value: Any) {
            KeyValueStore.put(key, value.toString(), store)
        }

        fun get(store: Int, key: String, defaultValue: String): String {
            return KeyValueStore.get(key, store) ?: defaultValue
        }

        /** All entries are written in one transaction. */
        fun putAll(store: Int, values: Map<String, String>) {
            KeyValueStore.putAll(values, store)
        }
    }

    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        val value = KeyValueStore.get(key, store) ?: return defaultValue
        val res: Any? = when (defaultValue) {
            is String -> value
            is Int -> value.toIntOrNull()
            is Long -> value.toLongOrNull()
            is Boolean -> value.toBooleanStrictOrNull()
            else -> throw IllegalArgumentException("StringPreferenceKey can't be get this type")
        }
        return (res ?: defaultValue) as T
    }
}
