/*
 * Backs a Kotlin property with one key in a single app-wide SharedPreferences file, and offers
 * static helpers that write one or many values into that same file. getValue and setValue pass
 * through readPreference and writePreference, which pick the typed getter or putter from the
 * runtime type of the default or of the new value. The companion opens the preferences lazily from
 * the application instance, so that instance must exist before first use. The two paths treat
 * unsupported types differently: put and putAll only log them, while the delegate throws
 * IllegalArgumentException.
 */
package welderex.hub

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import com.welderex.framework.base.AppBaseApplication
import com.welderex.log.api.WelderexLogApi
import kotlin.reflect.KProperty

/**
 * name is the stored key, and the delegated property's own name is ignored, so two delegates with
 * the same name share one value. defaultValue must be a Long, String, Int, Boolean, Float or Set
 * of strings; a null default falls to the else branch and every read throws.
 */
class PreferenceDelegate<T>(val name: String, private val defaultValue: T) {
    companion object {
        // Preference key codes
        const val CODE_00000 = "00000"
        const val CODE_00001 = "00001"
        const val CODE_00002 = "00002"
        const val CODE_00003 = "00003"
        const val CODE_0001 = "0001"
        const val CODE_0002 = "0002"
        const val CODE_0003 = "0003"
        const val CODE_0004 = "0004"
        const val CODE_0005 = "0005"
        const val CODE_0006 = "0006"
        const val CODE_0007 = "0007"
        const val CODE_0008 = "0008"
        const val CODE_0009 = "0009"
        const val CODE_0010 = "0010"
        const val CODE_0011 = "0011"
        const val CODE_0012 = "0012"
        const val CODE_0013 = "0013"
        const val CODE_0014 = "0014"
        const val CODE_0015 = "0015"
        const val CODE_0016 = "0016"
        const val CODE_0017 = "0017"
        const val CODE_0018 = "0018"
        const val CODE_0019 = "0019"
        const val CODE_0020 = "0020"
        const val CODE_0023 = "0023"
        const val CODE_0024 = "0024"
        const val CODE_0026 = "0026"
        const val CODE_0027 = "0027"
        const val CODE_0028 = "0028"
        const val CODE_00301 = "00301"
        const val CODE_00330 = "00330"
        const val CODE_00331 = "00331"
        const val CODE_00332 = "00332"
        const val CODE_00333 = "00333"
        const val CODE_00334 = "00334"
        const val CODE_00335 = "00335"
        const val CODE_00371 = "00371"
        const val CODE_0038 = "0038"
        const val CODE_0039 = "0039"
        const val CODE_0040 = "0040"
        const val CODE_0041 = "0041"
        const val CODE_0042 = "0042"
        const val CODE_00421 = "00421"
        const val CODE_0043 = "0043"
        const val CODE_0044_ = "0044_"
        const val CODE_00440_ = "00440_"
        const val CODE_0045 = "0045"
        const val CODE_0047 = "0047"
        const val CODE_0049 = "0049"
        const val CODE_0050 = "0050"
        const val CODE_0052 = "0052"
        const val CODE_0053_ = "0053_"
        const val CODE_0054 = "0054"
        const val CODE_0055 = "0055"
        const val CODE_0057 = "0057"
        const val CODE_0058 = "0058"
        const val CODE_00590 = "00590"
        const val CODE_00591 = "00591"
        const val CODE_00592 = "00592"
        const val CODE_00593 = "00593"
        const val CODE_00594 = "00594"
        const val CODE_00595 = "00595"
        const val CODE_00596 = "00596"
        const val CODE_00597 = "00597"
        const val CODE_0060 = "0060"
        const val CODE_00601 = "00601"
        const val CODE_0062 = "0062"
        const val CODE_0063 = "0063"
        const val CODE_00640 = "00640"
        const val CODE_00641 = "00641"
        const val CODE_0065 = "0065"
        const val CODE_0066 = "0066"
        const val CODE_00670 = "00670"
        const val CODE_00671 = "00671"
        const val CODE_00672 = "00672"
        const val CODE_00673 = "00673"
        const val CODE_006740_ = "006740_"
        const val CODE_0067410_ = "0067410_"
        const val CODE_0067411_ = "0067411_"
        const val CODE_0067412 = "0067412"
        const val CODE_006743_ = "006743_"
        const val CODE_006744_ = "006744_"
        const val CODE_006745_ = "006745_"
        const val CODE_006746_ = "006746_"
        const val CODE_00676 = "00676"
        const val CODE_006770 = "006770"
        const val CODE_006771 = "006771"
        const val CODE_006772 = "006772"
        const val CODE_006780 = "006780"
        const val CODE_006781 = "006781"
        const val CODE_0067821 = "0067821"
        const val CODE_00679 = "00679"
        const val CODE_00680 = "00680"
        const val CODE_00681 = "00681"
        const val CODE_00682_ = "00682_"
        const val CODE_00683_ = "00683_"
        const val CODE_00684_ = "00684_"
        const val CODE_0069 = "0069"
        const val CODE_00701 = "00701"
        const val CODE_00702 = "00702"
        const val CODE_00703 = "00703"

        private val className by lazy { PreferenceDelegate::class.java.simpleName }

        /**
         * Created once on first access (lazy is synchronized by default) and shared by every
         * delegate, put and putAll; MODE_PRIVATE keeps the file to this app.
         */
        private val sharedPreference: SharedPreferences by lazy {
            AppBaseApplication.application.getSharedPreferences("com_welderex_module_framework", Context.MODE_PRIVATE)
        }

        /**
         * Returns that shared instance, opening it if nothing has touched it yet.
         */
        fun getPreferences(): SharedPreferences = sharedPreference

        // Writes every supported entry; entries of other types are only logged.
        @Suppress("UNCHECKED_CAST")
        fun putAll(contentValues: ContentValues) {
            // One editor collects every key, and a single apply at the end stores them as one
            // batch.
            val editor = sharedPreference.edit()
            for (key in contentValues.keySet()) {
                // A null, Double, Short or Byte value reaches the else branch: it is logged and
                // skipped, while the other keys are still written.
                when (val value = contentValues.get(key)) {
                    is Long -> editor.putLong(key, value)
                    is String -> editor.putString(key, value)
                    is Int -> editor.putInt(key, value)
                    is Boolean -> editor.putBoolean(key, value)
                    is Float -> editor.putFloat(key, value)
                    is Set<*> -> editor.putStringSet(key, value as Set<String>)
                    else -> WelderexLogApi.eLog("SharedPreferences can't be save this type key=" + key + " value=" + value)
                }
            }
            editor.apply()
        }

        @Suppress("UNCHECKED_CAST")
        fun put(key: String, value: Any) {
            // Builds its own editor and applies it for this one key; putAll batches several keys
            // into one apply.
            val editor = sharedPreference.edit()
            when (value) {
                is Long -> editor.putLong(key, value)
                is String -> editor.putString(key, value)
                is Int -> editor.putInt(key, value)
                is Boolean -> editor.putBoolean(key, value)
                is Float -> editor.putFloat(key, value)
                is Set<*> -> editor.putStringSet(key, value as Set<String>)
                else -> WelderexLogApi.eLog("SharedPreferences can't be save this type key=" + key + " value=" + value)
            }
            editor.apply()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun readPreference(key: String, default: T): T {
        val preferences = sharedPreference
        // The default's type picks the getter, so 0L reads through getLong and false through
        // getBoolean. If the key was stored under another type, the Android getter throws
        // ClassCastException.
        val res: Any = when (default) {
            is Long -> preferences.getLong(key, default)
            is String -> preferences.getString(key, default) ?: ""
            is Int -> preferences.getInt(key, default)
            is Boolean -> preferences.getBoolean(key, default)
            is Float -> preferences.getFloat(key, default)
            is Set<*> -> preferences.getStringSet(key, default as Set<String>) ?: setOf<String>()
            else -> throw IllegalArgumentException("SharedPreferences can't be get this type")
        }
        // Each branch returns the same kind of value as default, which is what lets this unchecked
        // cast line up with T.
        return res as T
    }

    @Suppress("UNCHECKED_CAST")
    private fun writePreference(key: String, value: T) {
        val editor = sharedPreference.edit()
        // Each put returns the Editor that the trailing apply() runs on; the else branch throws
        // before apply, so nothing is stored.
        when (value) {
            is Long -> editor.putLong(key, value)
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Float -> editor.putFloat(key, value)
            is Set<*> -> editor.putStringSet(key, value as Set<String>)
            else -> throw IllegalArgumentException("SharedPreferences can't be save this type value=" + value)
        }.apply()
    }

    /**
     * Reads storage on every access without caching, so a value written through put under the same
     * key shows up on the next read.
     */
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return readPreference(name, defaultValue)
    }

    /**
     * apply updates the in-memory values at once and writes to disk later, so a read straight
     * after this sees the new value.
     */
    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        return writePreference(name, value)
    }
}
