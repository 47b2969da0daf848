package cn.telleto.android.digitize.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import cn.telleto.android.digitize.sw_scjscd_10033.R
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.framework.repo.network.api.AppRequestApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Purchase page: shows the price page the server sends for the app's dtype and places an order
 * for the app's membership. No payment is started here; when the user comes back to the page,
 * the order's status is asked and shown, and a paid order's grant is verified, which unlocks it.
 */
class ProductTradeActivity : BaseActivity() {

    private lateinit var statusText: TextView
    private lateinit var pageView: WebView
    private var orderId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_trade)
        statusText = findViewById(R.id.trade_status)!!
        pageView = findViewById(R.id.trade_page)!!
        findViewById<View>(R.id.trade_back)!!.setOnClickListener { finish() }
        findViewById<View>(R.id.trade_order)!!.setOnClickListener { placeOrder() }
        loadPricePage()
    }

    override fun onResume() {
        super.onResume()
        orderId?.let { showOrderStatus(it) }
    }

    /**
     * The page is the html of the reply's page_feedback entry for the gtype, loaded against its
     * url_prefix. Without it the server's message (or a plain notice) is shown instead.
     */
    private fun loadPricePage() {
        val dtype = WelderexAppEnvApi.gtypeId.toString()
        showLoading(getString(R.string.loading))
        launch {
            val bean = AppRequestApi.requestPricePage(listOf(dtype), "md5")
            dismissLoading()
            val info = bean?.page_feedback?.get(dtype)
            val html = info?.html
            if (bean?.state == 1 && !html.isNullOrEmpty()) {
                statusText.visibility = View.GONE
                pageView.loadDataWithBaseURL(info.url_prefix, html, "text/html", "utf-8", null)
            } else {
                showStatus(bean?.msg.takeUnless { it.isNullOrEmpty() } ?: getString(R.string.trade_page_empty))
            }
        }
    }

    /**
     * Orders the app's membership grant. States 1 and 4 carry a created order; it is reported as
     * unpaid until the page asks its status again.
     */
    private fun placeOrder() {
        showLoading(getString(R.string.trade_ordering))
        launch {
            val result = withContext(Dispatchers.IO) {
                WelderexAppRequestApi.order(WelderexAppEnvApi.appMembershipGrant, "alipay")
            }
            dismissLoading()
            if (result.state == 1 || result.state == 4) orderId = result.orderId
            showStatus(
                if (result.state == 1 || result.state == 4) getString(R.string.trade_order_unpaid, result.orderId ?: "")
                else result.msg.takeUnless { it.isNullOrEmpty() } ?: getString(R.string.request_failed)
            )
        }
    }

    /**
     * Status 1 is a paid order: its grant is verified before paid is shown, so the paid parts open
     * without waiting for the home screen's next grant check.
     */
    private fun showOrderStatus(id: String) {
        launch {
            val result = withContext(Dispatchers.IO) {
                AppRequestApi.requestOrder(id).also {
                    if (it.isSuccess && it.status == 1) WelderexAppRequestApi.auth(listOf(WelderexAppEnvApi.appMembershipGrant))
                }
            }
            showStatus(
                if (!result.isSuccess) result.msg.takeUnless { it.isNullOrEmpty() } ?: getString(R.string.request_failed)
                else getString(if (result.status == 1) R.string.trade_order_paid else R.string.trade_order_unpaid, id)
            )
        }
    }

    private fun showStatus(text: String) {
        statusText.visibility = View.VISIBLE
        statusText.text = text
    }
}
