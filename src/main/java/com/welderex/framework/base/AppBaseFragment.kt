package com.welderex.framework.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * Root of the framework's fragments: the view is inflated from getLayoutId() (none when it is not
 * > 0). Subclasses load their data in loadData and set up their views in initView. Log lines carry
 * getLogTag(), the simple class name.
 */
abstract class AppBaseFragment : Fragment() {

    abstract fun getLayoutId(): Int

    abstract fun loadData()

    abstract fun initView()

    fun getLogTag(): String = javaClass.simpleName

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutId = getLayoutId()
        return if (layoutId > 0) inflater.inflate(layoutId, container, false) else null
    }
}
