/*
 * Offers two contact choices in a list dialog and routes the tap through WelderexUserPolicyApi
 * with the host activity. Index 0 opens the feedback page, and any other index opens the
 * customer-service dialog.
 */
package com.welderex.policy.ui

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.welderex.policy.api.WelderexUserPolicyApi
import welderex.hub.R

/**
 * 联系我们: 意见反馈或联系客服
 */
class ContactUsDialog : DialogFragment() {

    companion object {
        fun newInstance(): ContactUsDialog = ContactUsDialog()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The order of this array fixes the index check below, so reordering it would swap the two
        // actions.
        val items = arrayOf(getString(R.string.contact_us_feedback), getString(R.string.contact_us_customer_service))
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.contact_us_title)
            .setItems(items) { _, which ->
                val activity = activity
                if (which == 0) {
                    WelderexUserPolicyApi.showFeedbackPage(activity)
                } else {
                    WelderexUserPolicyApi.showContactCustomerServiceDialog(activity)
                }
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .create()
    }
}
