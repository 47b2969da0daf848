package welderex.hub

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import com.welderex.account.ui.DialogSchoolFinder
import androidx.fragment.app.FragmentActivity
import com.welderex.framework.base.AppBaseApplication
import java.util.Calendar

/**
 * The user center's pickers: a list of choices, or a choice in up to three levels (province, city,
 * district) picked one level after the other, and the school finder.
 */
object AccountDialogs {

    /** Birth years offered by the age picker: this year back to this one. */
    private const val FIRST_BIRTH_YEAR = 1950

    /**
     * A picker over [title]: [setItems] gives one level, [setItemsWithSub] three. [onSelect] gets
     * the index chosen on each level (0 for a level not shown) and no view.
     */
    class Picker(
        private val activity: Activity,
        private val title: String,
        private val onSelect: (Int, Int, Int, View?) -> Unit
    ) {
        private var items: List<String> = emptyList()
        private var subItems: List<List<String>>? = null
        private var subSubItems: List<List<List<String>>>? = null

        fun setItems(items: List<String>) {
            this.items = items
            subItems = null
            subSubItems = null
        }

        fun setItemsWithSub(items: List<String>, subItems: List<List<String>>?, subSubItems: List<List<List<String>>>?) {
            this.items = items
            this.subItems = subItems
            this.subSubItems = subSubItems
        }

        fun show() {
            choose(items) { first ->
                val second = subItems?.getOrNull(first)
                if (second.isNullOrEmpty()) {
                    onSelect(first, 0, 0, null)
                    return@choose
                }
                choose(second) { middle ->
                    val third = subSubItems?.getOrNull(first)?.getOrNull(middle)
                    if (third.isNullOrEmpty()) {
                        onSelect(first, middle, 0, null)
                        return@choose
                    }
                    choose(third) { last -> onSelect(first, middle, last, null) }
                }
            }
        }

        private fun choose(options: List<String>, chosen: (Int) -> Unit) {
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(options.toTypedArray()) { _, which -> chosen(which) }
                .show()
        }
    }

    fun showPicker(activity: Activity, title: String, onSelect: (Int, Int, Int, View?) -> Unit): Picker? {
        if (activity.isFinishing || activity.isDestroyed) return null
        return Picker(activity, title, onSelect)
    }

    /** Birth years, latest first. */
    fun ageList(): List<String>? {
        val thisYear = Calendar.getInstance().get(Calendar.YEAR)
        return (thisYear downTo FIRST_BIRTH_YEAR).map { it.toString() }
    }

    /** The name of the grade whose id (its index in the grade list) is [grade]. */
    fun getGradeText(grade: String?): String? {
        val grades = AppBaseApplication.application.resources.getStringArray(R.array.account_module_grade)
        return grade?.toIntOrNull()?.let { grades.getOrNull(it) }
    }

    /**
     * Builds the area lists from the school lexicon: provinces, the cities of each province, the
     * districts of each city, in the lexicon's order. Nothing is handed on without a lexicon.
     */
    fun loadSchools(
        lexicon: LexiconDict?,
        onLoaded: (List<String>, List<List<String>>, List<List<List<String>>>) -> Unit
    ) {
        lexicon ?: return
        val areas = LinkedHashMap<String, LinkedHashMap<String, LinkedHashSet<String>>>()
        SchoolLexiconQueries.readRows(lexicon).forEach { row ->
            areas.getOrPut(row[0]) { LinkedHashMap() }.getOrPut(row[1]) { LinkedHashSet() }.add(row[2])
        }
        val provinces = areas.keys.toList()
        val cities = provinces.map { areas[it]!!.keys.toList() }
        val districts = provinces.map { province -> areas[province]!!.values.map { it.toList() } }
        onLoaded(provinces, cities, districts)
    }

    /** Shows the school finder for [city] and [district] over [activity]. */
    fun showSchoolFinder(activity: Activity, city: String?, district: String?): DialogSchoolFinder? {
        val host = activity as? FragmentActivity ?: return null
        if (host.isFinishing || host.isDestroyed) return null
        return DialogSchoolFinder.newInstance(city, district).also {
            it.show(host.supportFragmentManager, DialogSchoolFinder::class.java.simpleName)
        }
    }
}
