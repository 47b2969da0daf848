/*
 * Shows the alternative login area beneath a primary login: a fixed horizontal row of third-party
 * channels, the agreement and privacy links, a quick login button and two links that open the
 * sign-on screen. Construction wires the views first and then builds the channel list. That list
 * comes from availability checks and the last login's stored third-party flags, and the adapter
 * reads the same list to bind and click each entry. Quick login and channel taps are wrapped in
 * privacyRequestHandler before any screen or login starts. In auth mode, a connectivity receiver
 * registered on attach keeps the quick login button in step with consent and network state; detach
 * or release unregisters it, and release also cancels a pending flashmob login.
 */
package com.welderex.account.ui

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welderex.account.repo.system.AccountSession
import com.welderex.account.repo.system.ActivityLifecycleTracker
import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.framework.api.WelderexAppShareApi
import com.welderex.framework.api.WelderexAppUiApi
import com.welderex.framework.repo.extension.setVisible
import com.welderex.policy.api.WelderexUserPolicyApi
import welderex.hub.FlashmobManager
import welderex.hub.LayoutOtherLoginBinding
import welderex.hub.PreferenceDelegate
import welderex.hub.R
import org.json.JSONObject

/**
 * privacyRequestHandler is given the action to run; the view never runs a login action directly,
 * so the handler decides whether and when it executes.
 */
class OtherLoginView(
    private val isFromWelderexAuth: Boolean,
    private val hostActivity: Activity,
    private val pageTitle: String?,
    private val accountId: String?,
    private val nextIntent: Intent?,
    val flashmobName: String? = null,
    val flashticketName: String? = null,
    private val switchMobileLogin: Boolean = true,
    val privacyRequestHandler: (action: () -> Unit) -> Unit,
) : FrameLayout(hostActivity) {

    /**
     * Stays null until setupChannels fills it; its order is the display order, and adapter
     * positions index straight into it.
     */
    private var channels: MutableList<String>? = null

    private val logTag by lazy { OtherLoginView::class.java.simpleName }

    /**
     * Holds the id returned by AccountSession.startFlashmobLogin while that request is
     * outstanding, and null otherwise; cancelPendingLogin uses it to cancel the session side.
     */
    private var pendingFlashmobId: Long? = null
    private val flashmobManager = FlashmobManager()

    /**
     * Evaluated on every updateLoginButton call, so the button reflects consent as it is at that
     * moment rather than at construction.
     */
    private val privacyAgreed: () -> Boolean = {
        AccountSession.isPrivacyAgreed()
    }

    private val networkAvailable: () -> Boolean = {
        WelderexAppRequestApi.isNetworkAvailable(context)
    }

    companion object {
        /**
         * Default channel order. Keys are compared as exact strings, so the JSON lookups in
         * setupChannels and the branches in onBindViewHolder must use identical literals.
         */
        val channelKeys = arrayOf(
            "huawei",
            " honor",
            "wechat",
            "qq",
            "weibo",
        )
    }

    /**
     * Guards both registerReceiver and unregisterReceiver, because unregistering a receiver that
     * is not registered throws IllegalArgumentException.
     */
    private var receiverRegistered = false

    /**
     * Starts as the channel of the last login, if any, and is overwritten with the tapped channel
     * on each click.
     */
    private var selectedChannel: String? = null

    private var avatarPadding = 0

    /**
     * Every connectivity broadcast re-evaluates the quick login button, so it hides while offline
     * and reappears when the network returns.
     */
    private val connectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            updateLoginButton()
        }
    }
    /**
     * Defaults to 3; onBindViewHolder only shows callouts when the stored value equals 3.
     */
    private var lastLoginType by PreferenceDelegate("0019", 3)
    private val isSupportOtherAccount by PreferenceDelegate("0023", false)

    private val huaweiHmsSupported by lazy {
        WelderexAppEnvApi.isSupportHuaweiHms()
    }

    private val honorHmsSupported by lazy {
        WelderexAppEnvApi.isSupportHonorHms()
    }

    /**
     * Inflates into this view with attachToParent true; the first access happens in initView
     * during construction.
     */
    private val binding by lazy {
        LayoutOtherLoginBinding.inflate(LayoutInflater.from(context), this, true)
    }

    val isFlashmobReady: Boolean
        get() = flashmobManager.isReady

    /**
     * Prefers the activity the tracker associates with this view and falls back to hostActivity
     * only while it is neither finishing nor destroyed. A null result makes every caller do
     * nothing.
     */
    private fun resolveActivity(): Activity? {
        return ActivityLifecycleTracker.findActivity(this) ?: hostActivity.takeIf {
            !it.isFinishing && !it.isDestroyed
        }
    }

    /**
     * Clears AccountSession.isLogining only outside auth mode, then opens WelderexSignOnActivity
     * with the consent session extra and all routing extras, and finally marks the launch in the
     * session.
     */
    private fun launchSignOn(switchMobileLogin: Boolean) {
        val activity = resolveActivity() ?: return
        if (!isFromWelderexAuth) {
            AccountSession.isLogining = false
        }
        if (isFromWelderexAuth) {
            // Swaps the two links so that whichever mode was just chosen is no longer offered; for
            // example, launchSignOn(false) hides tvSignOn and shows tvSwitchMobileLogin.
            binding.tvSignOn.visibility = if (switchMobileLogin) View.VISIBLE else View.GONE
            binding.tvSwitchMobileLogin.visibility = if (switchMobileLogin) View.GONE else View.VISIBLE
        }
        val intent = Intent(activity, WelderexSignOnActivity::class.java)
        ConsentController.putSessionExtra(activity, intent)
        intent.putExtra("extra_page_title", pageTitle)
        intent.putExtra("extra_account_id", accountId)
        intent.putExtra("action_next_intent", nextIntent)
        intent.putExtra("action_switch_mobile_login", switchMobileLogin)
        intent.putExtra("action_flashmob", flashmobName)
        intent.putExtra("action_flashticket", flashticketName)
        activity.startActivity(intent)
        activity.overridePendingTransition(R.anim.sign_on_enter, R.anim.sign_on_exit)
        AccountSession.markLaunched()
    }

    /**
     * Runs after the property initializers above it, so binding, the HMS flags and the receiver
     * already exist. setupChannels runs after initView and overrides the tips visibility set
     * there.
     */
    init {
        initView()
        setupChannels()
    }

    private fun isHuaweiHmsSupported() = huaweiHmsSupported

    private fun isHonorHmsSupported() = honorHmsSupported

    /**
     * Worked example: last login accountType is 2 with thirdpart {"wechat":1}, and only Honor HMS
     * is supported. Filtering leaves [" honor","wechat","qq","weibo"]. Moving the last used
     * channel to the front gives ["wechat"," honor","qq","weibo"], and re-adding the HMS keys
     * gives [" honor","wechat","qq","weibo"].
     */
    private fun setupChannels() {
        val lastLoginUserInfo = WelderexAppAccountApi.lastLoginUserInfo
        lastLoginUserInfo?.thirdpart?.let {
            if (it.isNotEmpty()) {
                JSONObject(it).let {
                    val hwExists = it.optInt("huawei")
                    val honorExist = it.optInt(" honor")
                    val wechatExists = it.optInt("wechat")
                    val weiboExists = it.optInt("weibo")
                    val qqExists = it.optInt("qq")
                    // Only account types 0, 1, 2, 3 and 7 pick a channel, and only when that
                    // channel's flag is exactly 1; optInt returns 0 for a missing key, so absent
                    // channels are never selected.
                    when (lastLoginUserInfo!!.accountType) {
                        0 -> {
                            if (qqExists == 1) {
                                selectedChannel = "qq"
                            }
                        }

                        1 -> {
                            if (weiboExists == 1) {
                                selectedChannel = "weibo"
                            }
                        }

                        2 -> {
                            if (wechatExists == 1) {
                                selectedChannel = "wechat"
                            }
                        }

                        3 -> {
                            if (hwExists == 1) {
                                selectedChannel = "huawei"
                            }
                        }

                        7 -> {
                            if (honorExist == 1) {
                                selectedChannel = " honor"
                            }
                        }

                        else -> {}
                    }
                }
            }
        }
        channels = channelKeys.toMutableList()
        if (!isHuaweiHmsSupported()) {
            channels?.remove("huawei")
        }
        if (!isHonorHmsSupported()) {
            channels?.remove(" honor")
        }
        // WeChat needs both an available share channel and a non-empty key.
        if (!WelderexAppShareApi.isShareChannelAvailable("wechat_friends")
            || AccountSession.wechatKey.isEmpty()
        ) {
            channels?.remove("wechat")
        }
        if (!WelderexAppShareApi.isShareChannelAvailable("qq")) {
            channels?.remove("qq")
        }
        if (!WelderexAppShareApi.isShareChannelAvailable("sina_weibo")) {
            channels?.remove("weibo")
        }
        // The last used channel goes first, the HMS channels are then put in front of it
        channels?.let {
            // An index greater than 0 skips both the absent case (-1) and the case where the
            // channel is already first.
            if (!selectedChannel.isNullOrEmpty() && it.indexOf(selectedChannel!!) > 0) {
                it.remove(selectedChannel!!)
                it.add(0, selectedChannel!!)
            }
        }
        // Removing and re-adding puts the supported HMS channels ahead of the last used channel.
        // Honor is inserted last, so with both supported the order starts with Honor, then Huawei.
        channels?.remove("huawei")
        if (isHuaweiHmsSupported()) {
            channels?.add(0, "huawei")
        }
        channels?.remove(" honor")
        if (isHonorHmsSupported()) {
            channels?.add(0, " honor")
        }
        binding.rvOtherLogin.adapter =
            OptionAdapter()
        // The tip is shown only when the setting allows other accounts and at least one channel
        // survived filtering.
        binding.tvOtherLoginTips.setVisible(isSupportOtherAccount && (channels?.size ?: 0) > 0)
    }

    private fun initView() {
        if (isFromWelderexAuth) {
            // Binds the agreement checkbox to the consent controller of hostActivity; release
            // unbinds it from the same controller.
            ConsentController.getOrAttach(hostActivity)
                .bindCheckBox(binding.layoutAgreement?.cbAgreement)
        }
        avatarPadding = WelderexAppUiApi.dip2px(2f)
        binding.layoutAgreement?.tvUserAgreement?.setOnClickListener {
            resolveActivity()?.let {
                WelderexUserPolicyApi.showUserServicesAgreement(
                    it,
                    WelderexAppEnvApi.atypeId.toString()
                )
            }
        }
        binding.layoutAgreement?.tvPrivacyPolicy?.setOnClickListener {
            resolveActivity()?.let {
                WelderexUserPolicyApi.showUserPrivacyPolicy(
                    it,
                    WelderexAppEnvApi.atypeId.toString()
                )
            }
        }
        // Horizontal scrolling is turned off, so every channel must fit in the row's width.
        binding.rvOtherLogin.layoutManager = object : LinearLayoutManager(context, HORIZONTAL, false) {
            override fun canScrollHorizontally(): Boolean = false
        }
        binding.rvOtherLogin.visibility = if (isSupportOtherAccount) View.VISIBLE else View.GONE
        binding.tvOtherLoginTips.visibility = if (isSupportOtherAccount) View.VISIBLE else View.GONE
        // In auth mode the quick login button's visibility comes from updateLoginButton. Otherwise
        // the button is hidden and both sign-on links stay visible.
        if (isFromWelderexAuth) {
            updateLoginButton()
            binding.tvSignOn.visibility = if (switchMobileLogin) View.VISIBLE else View.GONE
            binding.tvSwitchMobileLogin.visibility = if (switchMobileLogin) View.GONE else View.VISIBLE
        } else {
            binding.btnQuickLogin.visibility = View.GONE
            binding.tvSignOn.visibility = View.VISIBLE
            binding.tvSwitchMobileLogin.visibility = View.VISIBLE
        }
        binding.btnQuickLogin.setOnClickListener {
            if (!isFromWelderexAuth) {
                binding.btnQuickLogin.visibility = View.GONE
                return@setOnClickListener
            }
            // The flashmob path needs both names to be non-empty; otherwise the click falls back
            // to AccountSession.launchAuth.
            if (!flashmobName.isNullOrEmpty() && !flashticketName.isNullOrEmpty()) {
                privacyRequestHandler {
                    // The handler may run the action later, so the activity is resolved again
                    // inside it. The action needs a WelderexSignOnActivity host and an active
                    // manager, or it stops.
                    val activity = resolveActivity() ?: return@privacyRequestHandler
                    val hostSignOnActivity = activity as? WelderexSignOnActivity ?: return@privacyRequestHandler
                    if (!flashmobManager.isActive) {
                        return@privacyRequestHandler
                    }
                    // Captured before the request starts so that loginWithFlashmob can reject a
                    // callback belonging to a different flashmob.
                    val flashmobId = flashmobManager.currentFlashmobId
                    hostSignOnActivity.showLoadingDialog(
                        hostActivity.getString(R.string.logining_mobile, flashmobName),
                        false
                    )
                    pendingFlashmobId = AccountSession.startFlashmobLogin(
                        activity,
                        pageTitle,
                        accountId,
                        nextIntent,
                        flashmobName.orEmpty(),
                        flashticketName.orEmpty(),
                    ) { switchLogin ->
                        loginWithFlashmob(flashmobId, switchLogin)
                    }
                    // A null id means the request did not start; cancelling the manager hides the
                    // loading dialog shown just above.
                    if (pendingFlashmobId == null) {
                        flashmobManager.cancel { hostSignOnActivity.hideLoadingDialog() }
                    }
                }
            } else {
                val activity = resolveActivity() ?: return@setOnClickListener
                AccountSession.launchAuth(
                    activity,
                    pageTitle,
                    accountId,
                    nextIntent
                )
            }
        }
        binding.tvSignOn.setOnClickListener {
            launchSignOn(false)
        }
        binding.tvSwitchMobileLogin.setOnClickListener {
            launchSignOn(true)
        }
    }

    /**
     * Shows the button only when all three checks hold; it is called from initView,
     * onAttachedToWindow and the connectivity receiver.
     */
    fun updateLoginButton() {
        val shouldShow = isFromWelderexAuth && privacyAgreed() && networkAvailable()
        binding.btnQuickLogin.visibility = if (shouldShow) View.VISIBLE else View.GONE
    }

    /**
     * Undoes what this view set up: the checkbox binding, the receiver and any pending flashmob
     * login.
     */
    fun release() {
        if (isFromWelderexAuth) {
            ConsentController.getOrAttach(hostActivity)
                .unbindCheckBox(binding.layoutAgreement?.cbAgreement)
        }
        unregisterConnectivityReceiver()
        cancelPendingLogin()
    }

    private fun unregisterConnectivityReceiver() {
        if (!receiverRegistered) {
            return
        }
        context.unregisterReceiver(connectivityReceiver)
        receiverRegistered = false
    }

    /**
     * Uses request code 10004, so the result is delivered to the resolved activity's
     * onActivityResult rather than to this view.
     */
    private fun launchOtherLogin(channelType: String) {
        val activity = resolveActivity() ?: return
        if (!isFromWelderexAuth) {
            AccountSession.isLogining = false
        }
        val intent = Intent(activity, WelderexOtherLoginActivity::class.java)
        ConsentController.putSessionExtra(activity, intent)
        intent.putExtra("extra_other_login_channel", channelType)
        intent.putExtra("action_next_intent", nextIntent)
        intent.putExtra("extra_is_from_welderex_auth", isFromWelderexAuth)
        activity.startActivityForResult(intent, 10004)
    }

    /**
     * Reads channels on every call, so the list must be final before setupChannels assigns this
     * adapter.
     */
    inner class OptionAdapter : RecyclerView.Adapter<OptionViewHolder>() {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): OptionViewHolder {
            return OptionViewHolder(
                LayoutInflater.from(context).inflate(R.layout.item_other_login_channel, parent, false)
            )
        }

        override fun getItemCount(): Int {
            return channels?.size ?: 0
        }

        override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
            // Holders are recycled, so the callout and the padding are reset before the
            // per-channel rules below may change them.
            holder.calloutView.visibility = INVISIBLE
            holder.channelLogo.setPadding(
                avatarPadding,
                avatarPadding,
                avatarPadding,
                avatarPadding
            )
            val channel = channels!![position]
            when (channel) {
                "qq" -> {
                    holder.channelName.text = context.getString(R.string.login_channel_qq)
                    holder.channelLogo.setImageResource(
                        R.drawable.ic_login_qq
                    )
                }

                "weibo" -> {
                    holder.channelName.text = context.getString(R.string.login_channel_weibo)
                    holder.channelLogo.setImageResource(
                        R.drawable.ic_login_weibo
                    )
                }

                "wechat" -> {
                    holder.channelName.text = context.getString(R.string.login_channel_wechat)
                    holder.channelLogo.setImageResource(
                        R.drawable.ic_login_wechat
                    )
                }

                "huawei" -> {
                    holder.channelName.text = context.getString(R.string.login_channel_huawei)
                    holder.channelLogo.setImageResource(
                        R.drawable.ic_login_huawei
                    )
                }

                " honor" -> {
                    holder.channelName.text = context.getString(R.string.login_channel_honor)
                    holder.channelLogo.setImageResource(
                        R.drawable.ic_login_honor
                    )
                }
            }
            // When lastLoginType is 3 and a channel is selected, only that channel gets the
            // last-login callout and zero padding. With no selection, WeChat gets the recommend
            // callout, visible only when neither HMS channel is supported, and its padding is
            // zeroed either way.
            if (lastLoginType == 3) {
                if (!selectedChannel.isNullOrEmpty()) {
                    if (selectedChannel == channel) {
                        holder.calloutView.visibility = VISIBLE
                        holder.calloutView.text = context.getText(R.string.login_callout_last_login)
                        holder.channelLogo.setPadding(0, 0, 0, 0)
                    }
                } else if ("wechat" == channel) {
                    holder.calloutView.visibility =
                        if (isHuaweiHmsSupported() || isHonorHmsSupported()) INVISIBLE else VISIBLE
                    holder.calloutView.text = context.getText(R.string.login_callout_recommend)
                    holder.channelLogo.setPadding(0, 0, 0, 0)
                }
            } else {
                holder.calloutView.visibility = INVISIBLE
            }
            // The tag carries the channel key to the click listener, which reads it back instead
            // of using the bound position.
            holder.itemView.tag = channel
            holder.itemView.setOnClickListener {
                selectedChannel = it.tag as? String
                selectedChannel?.let { channel_ ->
                    privacyRequestHandler {
                        launchOtherLogin(channel_)
                    }
                }
            }
        }
    }

    /**
     * The non-null assertions throw at construction if item_other_login_channel lacks any of these
     * ids.
     */
    inner class OptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var calloutView: TextView = itemView.findViewById(R.id.tv_callout)!!
        var channelLogo: ImageView = itemView.findViewById(R.id.iv_channel_logo)!!
        var channelName: TextView = itemView.findViewById(R.id.tv_channel_name)!!
    }

    /**
     * Registers only in auth mode and only once. The button is refreshed on every attach because
     * consent or network may have changed while the view was detached.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (isFromWelderexAuth && !receiverRegistered) {
            context.registerReceiver(
                connectivityReceiver,
                IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),
            )
            receiverRegistered = true
        }
        updateLoginButton()
    }

    override fun onDetachedFromWindow() {
        unregisterConnectivityReceiver()
        super.onDetachedFromWindow()
    }

    /**
     * Drops the callback and hides the dialog if the manager has moved to another id or is not
     * ready. Otherwise the request counts as finished, so pendingFlashmobId is cleared before the
     * login runs.
     */
    private fun loginWithFlashmob(flashmobId: Long, switchAfter: Boolean) {
        if (flashmobManager.currentFlashmobId != flashmobId || !flashmobManager.isReady) {
            (hostActivity as? WelderexSignOnActivity)?.hideLoadingDialog()
            return
        }
        pendingFlashmobId = null
        flashmobManager.login(flashmobId) {
            (hostActivity as? WelderexSignOnActivity)?.hideLoadingDialog()
            if (switchAfter) {
                val activity = resolveActivity() ?: return@login
                // Runs finish in finally, so the activity closes even if starting nextIntent
                // throws; when nextIntent is null, it only finishes.
                try {
                    nextIntent?.let { intent ->
                        activity.startActivity(intent)
                    }
                } finally {
                    activity.finish()
                }
            }
        }
    }

    /**
     * With nothing pending, only the manager cancel runs; its callback hides the loading dialog if
     * the host is a WelderexSignOnActivity.
     */
    fun cancelPendingLogin() {
        pendingFlashmobId?.let { requestId ->
            AccountSession.cancelPendingLogin(requestId)
        }
        pendingFlashmobId = null
        flashmobManager.cancel {
            (hostActivity as? WelderexSignOnActivity)?.hideLoadingDialog()
        }
    }
}
