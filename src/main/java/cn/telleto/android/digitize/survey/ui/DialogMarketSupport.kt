/*
 * Shows a dialog with a message, an OK button and a cancel button, all first filled from string
 * resources. A JSON list stored under MARKET_POPUP can then replace the message, the button labels
 * and the button actions. Any slot whose final label is null or empty is hidden. Each time
 * initData runs, it updates three persisted values: two counters and a timestamp. Clicking OK can
 * open the app market, and clicking cancel can open the feedback page; both do something only when
 * their action matches the expected value.
 */
package cn.telleto.android.digitize.survey.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cn.telleto.android.digitize.inside.MarketPopUpInfo
import cn.telleto.android.digitize.sw_scjscd_10033.R
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppMarketApi
import com.welderex.framework.base.AppBaseDialogFragment
import com.welderex.framework.repo.system.AppExternalLaunchResult
import com.welderex.policy.api.WelderexUserPolicyApi
import welderex.hub.PreferenceDelegate
import welderex.hub.StringPreferenceKey

class DialogMarketSupport : AppBaseDialogFragment(), View.OnClickListener {

    /**
     * These are backed by PreferenceDelegate, so their values outlive the dialog. initData writes
     * all three each time the dialog is displayed.
     */
    private var todayNum by PreferenceDelegate("079_0", 0)
    private var allNum by PreferenceDelegate("079_1", 0)
    private var showTime by PreferenceDelegate("083", 0L)
    /**
     * Gson is built on first use, which happens only when a stored popup config is present.
     */
    private val gson by lazy { Gson() }
    private var contentText: String? = null
    private var okLabel: String? = null
    private var cancelLabel: String? = null
    /**
     * onClick acts on only two values: "market" for okAction and "feedback" for cancelAction. Any
     * other value makes the button do nothing and leaves the dialog open.
     */
    private var okAction: String? = null
    private var cancelAction: String? = null

    override fun getLayoutId(): Int {
        return R.layout.dialog_market_support_layout
    }

    override fun initData() {
        contentText = getString(R.string.support_market_content, getString(R.string.app_name))
        okLabel = getString(R.string.support_market_ok)
        cancelLabel = getString(R.string.support_market_cancel)
        okAction = "market"
        cancelAction = "feedback"
        // This is read on every initData call. The empty default skips the override step and keeps
        // the resource texts.
        val marketPopup by StringPreferenceKey(10033, MARKET_POPUP, "")
        if (marketPopup.isNotEmpty()) {
            // The stored text is expected to be a JSON array of MarketPopUpInfo. Nothing here
            // catches a Gson parse error, so malformed text throws out of initData.
            val marketPopUpInfos = gson.fromJson<List<MarketPopUpInfo>>(
                marketPopup,
                object : TypeToken<List<MarketPopUpInfo>>() {}.type
            )
            if (!marketPopUpInfos.isNullOrEmpty()) {
                for (popUpInfo in marketPopUpInfos) {
                    // pos selects the slot, and unknown pos values are ignored. For example, a
                    // single entry with pos 1, label "Rate" and action "market" replaces only the
                    // OK button. If two entries share a pos, the later one overwrites the earlier.
                    when(popUpInfo.pos) {
                        0 -> {
                            contentText = popUpInfo.label
                        }
                        1 -> {
                            okLabel = popUpInfo.label
                            okAction = popUpInfo.action
                        }
                        2 -> {
                            cancelLabel = popUpInfo.label
                            cancelAction = popUpInfo.action
                        }
                    }
                }
            }
        }
        // A config can hide the message or either button by giving it an empty label.
        requireView().findViewById<TextView>(R.id.market_support_content)!!.visibility = if (contentText.isNullOrEmpty()) View.GONE else View.VISIBLE
        requireView().findViewById<TextView>(R.id.market_support_sure_btn)!!.visibility = if (okLabel.isNullOrEmpty()) View.GONE else View.VISIBLE
        requireView().findViewById<TextView>(R.id.market_support_cancel_btn)!!.visibility = if (cancelLabel.isNullOrEmpty()) View.GONE else View.VISIBLE
        // A null label is shown as an empty string.
        requireView().findViewById<TextView>(R.id.market_support_content)!!.text = if (contentText.isNullOrEmpty()) "" else contentText
        requireView().findViewById<TextView>(R.id.market_support_sure_btn)!!.text = if (okLabel.isNullOrEmpty()) "" else okLabel
        requireView().findViewById<TextView>(R.id.market_support_cancel_btn)!!.text = if (cancelLabel.isNullOrEmpty()) "" else cancelLabel
        requireView().findViewById<TextView>(R.id.market_support_sure_btn)!!.setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.market_support_cancel_btn)!!.setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.iv_close)!!.setOnClickListener(this)
        // todayNum is set to 1 rather than increased. allNum grows by one per display, and
        // showTime stores the current getTs value.
        this@DialogMarketSupport.todayNum = 1
        this@DialogMarketSupport.allNum++
        this@DialogMarketSupport.showTime = WelderexAppEnvApi.getTs().toLong()
    }

    override fun initView() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.market_support_sure_btn -> {
                // equals on a nullable String returns false for null, so a missing action leaves
                // the dialog open.
                if (okAction.equals("market")) {
                    // The dialog is dismissed right after this call, without waiting for the
                    // callback. allNum is set to 2 only when the callback reports LAUNCHED.
                    WelderexAppMarketApi.openMarketWithConfirmation { result ->
                        if (result == AppExternalLaunchResult.LAUNCHED) {
                            this@DialogMarketSupport.allNum = 2
                        }
                    }
                    dismiss()
                }
            }
            R.id.market_support_cancel_btn -> {
                if (cancelAction.equals("feedback")) {
                    // If no activity is attached, the feedback page is skipped, but the dialog is
                    // still dismissed.
                    activity?.let {
                        WelderexUserPolicyApi.showFeedbackPage(it)
                    }
                    dismiss()
                }
            }
            R.id.iv_close -> {
                dismiss()
            }
        }
    }

    /**
     * The values -1, -1 and 0.7f are handed to the base dialog class for its window setup.
     */
    override fun getWindowParams(): Triple<Int, Int, Float>? {
        return Triple(-1, -1, 0.7f)
    }

    companion object {
        const val MARKET_POPUP = "market_popup"

        fun create() = DialogMarketSupport()
    }
}
