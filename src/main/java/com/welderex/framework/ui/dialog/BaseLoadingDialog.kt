package com.welderex.framework.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.widget.TextView
import welderex.hub.R

/**
 * Loading dialog built from the given layout, whose TextView with id loading_message shows the
 * message. The message can be replaced while the dialog is reused.
 */
class BaseLoadingDialog(
    context: Activity,
    private val layoutId: Int,
    cancelable: Boolean,
    private var message: String
) : Dialog(context) {

    private var messageView: TextView? = null

    init {
        setCancelable(cancelable)
        setCanceledOnTouchOutside(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(layoutId)
        messageView = findViewById(R.id.loading_message)
        messageView?.text = message
    }

    /**
     * Before the first show only the stored text changes; onCreate applies it.
     */
    fun setMessage(message: String) {
        this.message = message
        messageView?.text = message
    }
}
