package com.welderex.framework.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * Dialog fragment on a layout resource: initView then initData run once the view exists, so both
 * may use requireView(). getWindowParams gives the window's width, height and dim amount.
 */
abstract class AppBaseDialogFragment : DialogFragment(), CoroutineScope by MainScope() {

    /** The view a subclass built itself (a view binding's root), returned by createRootView. */
    private var rootView: View? = null

    fun getLogTag(): String = javaClass.simpleName

    open fun setupRootView(view: View) {
        rootView = view
    }

    open fun createRootView(): View? = rootView

    abstract fun getLayoutId(): Int

    abstract fun initData()

    abstract fun initView()

    open fun getWindowParams(): Triple<Int, Int, Float>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutId = getLayoutId()
        return if (layoutId > 0) inflater.inflate(layoutId, container, false) else createRootView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initData()
    }

    override fun onStart() {
        super.onStart()
        val params = getWindowParams() ?: return
        dialog?.window?.let {
            it.setLayout(params.first, params.second)
            it.setDimAmount(params.third)
        }
    }

    override fun onDestroy() {
        // Work launched in this dialog's scope ends with it.
        cancel()
        super.onDestroy()
    }
}
