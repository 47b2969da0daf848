package com.welderex.framework.base

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * Root of the framework's activities. Each activity is a coroutine scope on the main thread whose
 * coroutines are cancelled when it is destroyed.
 */
abstract class AppDispatcherActivity : AppCompatActivity(), CoroutineScope by MainScope() {

    /**
     * The tag this activity's log lines carry: its simple class name.
     */
    open fun logTag(): String = javaClass.simpleName

    fun getLogTag(): String = logTag()

    override fun onDestroy() {
        super.onDestroy()
        cancel()
    }
}
