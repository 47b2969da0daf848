package com.welderex.framework.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Bottom-sheet dialog fragment: the sheet's content is the view handed to setupRootView (the one
 * inflated from getLayoutId() when that is > 0), and createRootView gives it back as the view the
 * sheet shows. Log lines carry getLogTag(), the simple class name.
 */
abstract class AppBaseBottomSheetDialogFragment : BottomSheetDialogFragment() {

    private var rootView: View? = null

    abstract fun getLayoutId(): Int

    fun getLogTag(): String = javaClass.simpleName

    fun setupRootView(view: View) {
        rootView = view
    }

    fun createRootView(): View? = rootView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutId = getLayoutId()
        if (layoutId > 0) {
            setupRootView(inflater.inflate(layoutId, container, false))
        }
        return createRootView()
    }
}
