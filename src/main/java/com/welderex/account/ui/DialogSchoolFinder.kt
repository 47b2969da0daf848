/*
 * Shows a dialog that lists school names for a city and district, read from a bundled lexicon
 * file, and narrows the list as the user types. newInstance stores city and district in the
 * arguments, and onCreate reads them back. initView wires the buttons, the search watcher and the
 * adapter. initData decompresses and queries the lexicon on the IO dispatcher, then fills the
 * adapter. The text watcher re-filters the cached schoolNames on each edit, and tapping a row
 * passes its text, highlighted or not, to onSchoolSelected.
 */
package com.welderex.account.ui

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welderex.framework.api.WelderexAppLexiconApi
import com.welderex.framework.base.AppBaseViewBindingDialogFragment
import com.welderex.log.api.WelderexLogApi

import welderex.hub.DialogSchoolFinderBinding
import welderex.hub.R
import welderex.hub.SchoolLexiconQueries

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DialogSchoolFinder : AppBaseViewBindingDialogFragment<DialogSchoolFinderBinding>(), View.OnClickListener {
    private var city: String? = null
    private var district: String? = null
    private var schoolNames: List<String>? = null
    private var adapter: SchoolNameAdapter? = null
    var onSchoolSelected: ((CharSequence) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both values are read before super.onCreate, so they are set before the base class's
        // creation steps run.
        city = arguments?.getString(EXTRA_CITY)
        district = arguments?.getString(EXTRA_DISTRICT)
        super.onCreate(savedInstanceState)

    }

    override fun initView() {
        binding.btnClose.setOnClickListener(this)
        binding.btnClear.setOnClickListener(this)
        binding.etSearch.addTextChangedListener(searchWatcher)
        adapter = SchoolNameAdapter()
        binding.rvSchools.layoutManager = LinearLayoutManager(context)
        binding.rvSchools.adapter = adapter
    }

    override fun onDestroyView() {
        // Detaching the watcher keeps it from touching the binding after the view is gone.
        binding.etSearch.removeTextChangedListener(searchWatcher)
        super.onDestroyView()
    }

    override fun initData() {
        launch {
            // With neither value present, nothing is loaded, and the list stays empty.
            if (city.isNullOrEmpty() && district.isNullOrEmpty()) {
                return@launch
            }
            withContext(Dispatchers.IO) {
                val lexiconFileName = "base.school"
                // If decompression fails, the error is logged and schoolNames keeps its previous
                // value, which is null the first time.
                val lexiconReady = WelderexAppLexiconApi.decompressLexicon(true, "data/", lexiconFileName, true)
                if (!lexiconReady) {
                    WelderexLogApi.eLog("${getLogTag()}->decompressLexicon() $lexiconFileName.agdz missing!")
                    return@withContext
                }

                val lexicon = WelderexAppLexiconApi.loadLexiconForAdgz(lexiconFileName)
                schoolNames = SchoolLexiconQueries.findSchools(lexicon, city, district)
            }
            // This code runs back on the launching context after the IO block, so the adapter is
            // updated from there.
            val names = schoolNames
            val query = binding.etSearch.text?.toString()
            // A query typed before loading finished is applied to the new names. With no query, an
            // empty result is passed as null; both give zero rows.
            adapter?.setNewData(if (!query.isNullOrEmpty()) filterSchools(query) else if (names.isNullOrEmpty()) null else names)
        }
    }

    override fun getWindowParams(): Triple<Int, Int, Float>? {
        return null
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_close -> dismiss()
            R.id.btn_clear -> binding.etSearch.setText("")
        }
    }

    private val searchWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // The clear button is shown only while the search box holds text.
            binding.btnClear.visibility = if (s.isNullOrEmpty()) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }

        override fun afterTextChanged(s: Editable?) {
            // An empty search restores the full unfiltered list.
            if (s.isNullOrEmpty()) {
                adapter?.setNewData(schoolNames)
                return
            }
            val filteredList = filterSchools(s.toString())
            adapter?.setNewData(filteredList)
        }
    }

    /**
     * Matching is a case-sensitive substring test using the first occurrence only. For example,
     * the query "High" on "North High" gives index 6 and colours characters 6 to 10. If
     * schoolNames is null, an empty list is returned.
     */
    private fun filterSchools(query: String): List<SpannableString> {
        val filteredList = ArrayList<SpannableString>()
        schoolNames?.forEach { school ->
            val index = school.indexOf(query)
            if (index != -1) {
                val spannableString = SpannableString(school)
                val colorSpan = ForegroundColorSpan(Color.parseColor("#444444"))
                // INCLUSIVE_EXCLUSIVE means text inserted at the span's start would take the
                // colour, while text inserted at its end would not.
                spannableString.setSpan(colorSpan, index, index + query.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                filteredList.add(spannableString)
            }
        }
        return filteredList
    }

    private inner class SchoolNameAdapter : RecyclerView.Adapter<SchoolViewHolder>() {
        /**
         * Holds either plain names or highlighted SpannableStrings from filterSchools.
         */
        private var items: List<CharSequence>? = null

        fun setNewData(newItems: List<CharSequence>?) {
            items = newItems
            // Every swap redraws the whole list, because no per-item change is computed.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SchoolViewHolder {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.item_school_name, parent, false)
            return SchoolViewHolder(view)
        }

        override fun onBindViewHolder(holder: SchoolViewHolder, position: Int) {
            holder.nameView.text = items!![position]
            // The bound position is captured here, and the click reads items at that index when it
            // fires.
            holder.itemView.setOnClickListener { onItemClicked(position) }
        }

        private fun onItemClicked(position: Int) {
            // The listener receives the row's CharSequence, which keeps the highlight span when
            // the row came from a filtered search.
            onSchoolSelected?.invoke(items!![position])
        }

        override fun getItemCount(): Int {
            // A null list reports zero rows, so the non-null assertions in binding and clicking
            // are reached only when items is set.
            return items?.size ?: 0
        }
    }

    private inner class SchoolViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var nameView: TextView

        init {
            nameView = itemView.findViewById<TextView>(R.id.tv_school_name)!!
        }
    }

    companion object {
        const val EXTRA_CITY = "extra_school_city"
        const val EXTRA_DISTRICT = "extra_school_district"
        private val tag by lazy { DialogSchoolFinder::class.java.simpleName }

        /**
         * Null city or district values are stored as null arguments, and initData treats them the
         * same as empty ones.
         */
        fun newInstance(city: String?, district: String?): DialogSchoolFinder {
            return DialogSchoolFinder().apply {
                val args = Bundle()
                args.putString(EXTRA_CITY, city)
                args.putString(EXTRA_DISTRICT, district)
                arguments = args
            }
        }
    }
}
