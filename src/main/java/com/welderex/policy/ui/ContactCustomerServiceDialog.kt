/*
 * Dialog fragment that offers a single route to customer service. Its positive button opens the
 * feedback page from the hosting activity, and the negative button only dismisses the dialog.
 */
package com.welderex.policy.ui

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.welderex.policy.api.WelderexUserPolicyApi
import welderex.hub.R

/**
 * 联系客服: 通过意见反馈留言
 */
class ContactCustomerServiceDialog : DialogFragment() {

    companion object {
        fun newInstance(): ContactCustomerServiceDialog = ContactCustomerServiceDialog()
    }

    /**
     * The dialog is built in onCreateDialog so the fragment manager can recreate it. activity is
     * read at click time and may be null if the fragment is detached by then.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.contact_customer_service_title)
            .setMessage(R.string.contact_customer_service_message)
            .setPositiveButton(R.string.contact_us_feedback) { _, _ ->
                WelderexUserPolicyApi.showFeedbackPage(activity)
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .create()
    }
}
