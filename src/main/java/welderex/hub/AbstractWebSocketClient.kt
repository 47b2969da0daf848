/*
 * Runs one OkHttp WebSocket connection for a subclass that supplies the URI, the key appended to
 * it, and the binary codec. startConnecting resolves the URI, fetching and saving it when empty,
 * and opens the socket. OkHttp then calls onOpen, onMessage, onFailure and onClosed, which update
 * the connecting and connected flags and, on failure, schedule retries on a Timer with growing
 * delays. Incoming binary frames are decoded into command pairs, which are grouped into events for
 * onEvent, and into non-command entries that can reset the retry budget or answer a pending
 * request. request stores a callback under its message id and arms a 15 s timeout on a
 * HandlerThread; whichever of reply, timeout, send failure or disconnect removes the entry first
 * is the one that invokes the callback.
 */
package welderex.hub

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import androidx.annotation.WorkerThread
import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestClient
import com.welderex.request.listener.AppSocketImpl
import com.welderex.request.pojo.WebSocketResult
import com.welderex.tools.AppSocketMessageInfo
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import okio.ByteString

/**
 * 模板方法 WebSocket 客户端基类
 * 封装连接管理、重连、消息路由等通用逻辑，子类通过抽象方法提供业务差异化能力。 */
@Suppress("SpellCheckingInspection")
abstract class AbstractWebSocketClient: WebSocketListener(), AppSocketImpl {

    private val tag by lazy { AbstractWebSocketClient::class.java.simpleName }

    /**
     * openWebSocket builds the URL by appending ck directly to webSocketUri2, and no connection is
     * attempted when either is null or empty.
     */
    abstract val ck: String?
    abstract val webSocketUri2: String?
    abstract val requestTimeoutCode: Int

    /**
     * Set by disconnect and cleared by startConnecting. It is read in onFailure on OkHttp's
     * thread, so that a failure with no response after a manual disconnect does not schedule a
     * retry.
     */
    @Volatile private var manuallyDisconnected = false

    /**
     * Holds only the most recent retry Timer, so that resetRetryCount and disconnect can cancel a
     * pending reconnect.
     */
    private var retryTimer: Timer? = null

    /**
     * True from the start of an attempt until onOpen, onFailure, onClosed or an early return
     * clears it. While it is true, startConnecting returns at once, so two attempts cannot
     * overlap.
     */
    private var connecting = false

    /**
     * Set only in onOpen and cleared in onFailure and onClosed; isConnectingEnable reports it.
     */
    private var connected = false

    /**
     * Zero after resetRetryCount and non-zero once a retry has been scheduled. The 401 branch of
     * onFailure tests it for that reason.
     */
    private var retryDelay: Long = 0

    /**
     * Remaining retry budget. scheduleRetry pre-decrements it, and resetRetryCount restores it to
     * 5.
     */
    private var retryCount: Int = 5

    /**
     * Assigned by openWebSocket and never set back to null, so sendMessage and request only check
     * that some socket has been created.
     */
    private var webSocket: RealWebSocket? = null

    //创建okHttp请求客户端对象
    private val httpClient by lazy { WelderexRequestClient.getAppOkHttpClient() }

    /**
     * Pending requests keyed by message id. Every path that completes a request removes its entry
     * first, and the callback runs only for the remover, so each callback is invoked at most once.
     */
    private val requestQueue by lazy { ConcurrentHashMap<String, (WebSocketResult.RequestSuccess<ByteArray>?, WebSocketResult.RequestError?) -> Unit>() }
    /**
     * Timeout in milliseconds after which an unanswered request fails.
     */
    private val requestTimeout = 15000L
    /**
     * The Message.what value that marks request-timeout messages on handler.
     */
    private val timeoutWhat = 101

    /**
     * startConnecting and openWebSocket read webSocketUri2 again after calling this, so the saved
     * value must become visible through webSocketUri2.
     */
    abstract fun saveWebSocketUri(webSocketUri: String?)

    /** CMD 事件分隔符 （\n） */
    private val eventSeparator = "\n"

    /** session_id 的键名 */
    private val sessionIdKey = "2"

    /**
     * Receives one event's key/value pairs. The map is reused after this call returns.
     */
    abstract fun onEvent(map: HashMap<String, String>)

    /**
     * Called as soon as the session id pair is parsed, before the event containing it is
     * dispatched. The pair also stays in that event's map.
     */
    abstract fun onSessionId(sessionId: String)

    /**
     * Called only when webSocketUri2 is null or empty, inside the synchronized startConnecting.
     */
    abstract fun fetchWebSocketUri(): String?

    abstract fun decodeCmdData(arrayBytes: ByteArray): AppSocketMessageInfo?

    abstract fun encodeData(data: ByteArray): AppSocketMessageInfo?

    abstract fun onAppWebSocketFailure()
    /**
     * Started lazily by the first request. Other code touches handler only after that start or
     * behind an isAlive check, because an unstarted HandlerThread has no looper for the lazy
     * handler.
     */
    private val handlerThread by lazy { HandlerThread(tag) }
    private val handler by lazy { RequestTimeoutHandler(handlerThread.looper) }

    private inner class RequestTimeoutHandler(looper: Looper) : Handler(looper) {
        /**
         * Runs on handlerThread. If a reply already removed the entry, remove returns null and the
         * timeout is ignored.
         */
        override fun handleMessage(msg: Message) {
            if (msg.what != timeoutWhat) return

            val msgId = msg.obj as? String ?: return
            val callback = requestQueue.remove(msgId) ?: return
            val errorCode = requestTimeoutCode.takeIf { it != 0 } ?: ERROR_TIMEOUT
            callback(null, WebSocketResult.RequestError(errorCode, "websocket request timeout"))
        }
    }

    /**
     * 解析收到的 CMD 消息并分发 */
    private fun parseWebSocketMessage(string: ByteString?) {
        WelderexLogApi.error(tag, "parserWebSocketMessage() cmdData=$string")
        // A null frame is logged above and then dropped.
        string ?: return

        // decodeCmdData is subclass code; a null result drops the whole frame, including any
        // non-command entries.
        val decodeCmdData = decodeCmdData(string.toByteArray())
        if (decodeCmdData == null) {
            WelderexLogApi.eLog("$tag->parserWebSocketMessage() failed decodeCmdData=null")
            return
        }
        WelderexLogApi.error(tag, "parserWebSocketMessage() data=$decodeCmdData")
        val cmdMsgList = decodeCmdData.cmdMsgList

        val cmdMsgMap: HashMap<String, String> = hashMapOf()
        cmdMsgList?.forEach { cmdStr ->
            WelderexLogApi.debug(tag, "parserWebSocketMessage() cmd event=$cmdStr")

            // Only entries with exactly one '=' are accepted. For example, "a=1" gives key a and
            // value 1, "a=" gives an empty value, and "a=b=c" splits into three parts and is
            // logged as an error.
            val keyValue = cmdStr.split("=")
            if (keyValue.size == 2) {
                val key = keyValue[0]
                val value = keyValue[1]

                // A key equal to the separator ends one event. The same map instance is passed to
                // onEvent and then cleared, so a subclass must copy it to keep it. Pairs after
                // the last separator are never dispatched.
                if (key == eventSeparator) {
                    WelderexLogApi.nLog("$tag->onEvent() event keys=${cmdMsgMap.keys}")
                    // Consecutive separators, or a separator first, dispatch nothing because the
                    // map is still empty.
                    if (cmdMsgMap.isNotEmpty()) {
                        onEvent(cmdMsgMap)
                        cmdMsgMap.clear()
                    }
                } else {
                    if (key == sessionIdKey) {
                        onSessionId(value)
                    }
                    cmdMsgMap[key] = value
                }
            } else {
                WelderexLogApi.eLog("$tag->parserWebSocketMessage() error cmdStr=$cmdStr")
            }
        }
        val msgId = decodeCmdData.msgId

        var infoMsg = "$tag->parserWebSocketMessage() " +
                "messageId=$msgId \ncmd message keys=${cmdMsgMap.keys} " +
                "\nnon cmd keys=${decodeCmdData.nonCmdMsgHashMap?.keys}"
        WelderexLogApi.nLog(infoMsg)
        // Non-command entries are processed after all command events, and their values are raw
        // bytes.
        decodeCmdData.nonCmdMsgHashMap?.let{
            it.keys.forEach { key ->
                WelderexLogApi.debug(tag, "parserWebSocketMessage() non cmd key=$key")
                val value = it[key]
                when (key) {
                    "status" -> {
                        if (value == null) return@forEach
                        val statusMsg = String(value, Charsets.UTF_8)
                        when (statusMsg) {
                            "CLOSED" -> {
                                resetRetryCount()
                            }
                        }
                    }

                    "err" -> {
                        val errMsg = it[key] ?: "".toByteArray()
                        WelderexLogApi.eLog("$tag->parserWebSocketMessage() err=${String(errMsg, Charsets.UTF_8)}")
                    }
                    "hwr" -> {
                        // Replies are matched by the frame's msgId; without one, the reply cannot
                        // be routed and is skipped.
                        if (msgId.isNullOrEmpty()) return@forEach
                        val callback = requestQueue.remove(msgId) ?: return@forEach
                        handler.removeMessages(timeoutWhat, msgId)
                        // The success carries the raw value, which may be null. If the timeout
                        // message still fires later, the handler finds no entry and does nothing.
                        callback(WebSocketResult.RequestSuccess(value), null)
                    }
                }
            }
        }
    }

    @Synchronized
    private fun resetRetryCount() {
        WelderexLogApi.nLog("$tag->resetRetryCount()")
        retryCount = 5
        retryDelay = 0
        retryTimer?.cancel()
    }

    /**
     * Called only from startConnecting while the object lock is held and connecting is true. The
     * connecting flag is cleared later by the OkHttp callbacks, or here when the URI or key is
     * missing.
     */
    private fun openWebSocket(){
        val webSocketUri = webSocketUri2
        val key = ck
        WelderexLogApi.nLog("$tag->startConnecting() " +
                "webSocketUri=${webSocketUri} ck=${if (key.isNullOrEmpty()) key else "***"} " +
                "time=${System.currentTimeMillis()}")
        if (webSocketUri.isNullOrEmpty() || key.isNullOrEmpty()) {
            // This early return calls neither onAppWebSocketFailure nor scheduleRetry, so a
            // missing key stops reconnection until startConnecting is called again.
            connecting = false
            WelderexLogApi.eLog("$tag->startConnecting() " +
                    "failed webSocketUri=${webSocketUri} ck is null " +
                    "isConnecting=${connecting}")
            return
        }
        //创建请求对象
        val builder = Request.Builder()
                .url("${webSocketUri}${key}")
                .build()
        //创建websocket对象
        val iAppWebSocket = httpClient.newWebSocket(
            builder,
            this
        )
        // If the created socket is not a RealWebSocket, webSocket stays null and
        // sendMessage/request refuse to send.
        webSocket = iAppWebSocket as? RealWebSocket
    }

    /**
     * Runs from onFailure on OkHttp's thread and from the "CLOSED" status path.
     */
    @Synchronized
    private fun scheduleRetry() {
        // Pre-decrement means five scheduled retries from a budget of 5. After that the count
        // stays negative until resetRetryCount restores it.
        if (--retryCount < 0) return

            // Quadratic backoff: with retryCount at 4, 3, 2, 1 and 0 after the decrement, the
            // delays are 1, 4, 9, 16 and 25 seconds.
            retryDelay = 1000L * (5 - retryCount) * (5 - retryCount)
            // A daemon Timer per retry. The previous one is cancelled, so only the latest is held.
            retryTimer?.cancel()
            retryTimer = Timer("welderex_web_socket", true).also {
                it.schedule(object : TimerTask() {
                    override fun run() {
                        WelderexLogApi.nLog("$tag->onRetryConnect()->createWebSocket() " +
                                "retryCount=${retryCount} retryInterval=${retryDelay}")
                        // Reconnection mode keeps the shrinking budget, so a chain of failures
                        // stops after five attempts. Only onOpen, a fresh startConnecting, a
                        // "CLOSED" status or a first 401 restore it.
                        startConnecting(true)
                    }
                }, retryDelay)
            }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        WelderexLogApi.nLog("$tag->startConnecting()->onMessage() bytes=${bytes}")
        parseWebSocketMessage(bytes)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        // Text frames are only logged; the protocol handled here is binary.
        WelderexLogApi.nLog("$tag->startConnecting()->onMessage() clear text=${text} client no event handle")
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        WelderexLogApi.nLog("$tag->startConnecting()->onOpen() isConnecting=false")
        connected = true
        connecting = false
        // A successful open restores the full budget and cancels any retry that is still waiting.
        resetRetryCount()
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        // Both flags are cleared first, so a scheduled retry calling startConnecting is not turned
        // away by a stale connecting flag.
        connected = false
        connecting = false
        WelderexLogApi.nLog("$tag->startConnecting()->onFailure() error=${t.message} " +
                "response.code=${response?.code()} response.message=${response?.message()} " +
                "isConnecting=${connecting}")
        val code = response?.code()
        // A null code means there was no HTTP response, such as a network error or a cancelled
        // socket. It is handled by the check after this when block, not here.
        when (code) {
            null -> {}
            1000 -> {}
            401 -> {
                // Clearing the stored URI makes the next startConnecting call fetchWebSocketUri
                // again. The budget is reset only when no retry is under way, so repeated
                // rejections still use it up.
                saveWebSocketUri("") // clear webSocketUri
                if (retryDelay == 0L) resetRetryCount()
                scheduleRetry()
            }
            // 403 and 404, like 1000, end reconnection without a retry.
            403, 404 -> {}
            else -> { scheduleRetry() }
        }

        if (code == null && !manuallyDisconnected) {
            scheduleRetry()
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        WelderexLogApi.nLog("$tag->startConnecting()->onClosing() code=${code} reason=${reason}")
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        WelderexLogApi.nLog("$tag->startConnecting()->onClosed() " +
                "code=${code} reason=${reason} isConnecting=false")
        connected = false
        connecting = false
    }

    /**
     * Holds the object lock for the whole call, including fetchWebSocketUri, so retry scheduling
     * on other threads waits until it returns.
     */
    @WorkerThread
    @Synchronized
    override fun startConnecting(isReconnectionMode: Boolean) {
        WelderexLogApi.nLog("$tag->startConnecting() " +
                "now isConnecting=${connecting} isReconnectionMode=${isReconnectionMode}")
        if (connecting) return
        // A new attempt re-enables automatic retries after an earlier disconnect.
        manuallyDisconnected = false
        connecting = true
        try {
            // 获取webSocketUri，为空时重新获取并保存
            val webSocketUri = webSocketUri2.let {
                if (!it.isNullOrEmpty()) it
                else {
                    fetchWebSocketUri().also{ newUri ->
                        saveWebSocketUri(newUri)
                    }
                }
            }

            // 如果请求完成后返回的webSocketUri还是为null, 则不进行网络连接，并更新连接状态
            if (webSocketUri.isNullOrEmpty()) {
                WelderexLogApi.eLog("$tag->startConnecting() " +
                        "failed getWebSocketUri() webSocketUri is null isConnecting=false!")
                connecting = false
                onAppWebSocketFailure()
                return
            }

            // The URI is resolved before this check, so an already-connected client may still
            // fetch and save a URI.
            if (connected) {
                WelderexLogApi.nLog("$tag->startConnecting() " +
                        "websockets already connected isConnecting=false!")
                connecting = false
                return
            }

            // reset retry when fresh connect
            if (!isReconnectionMode) {
                resetRetryCount()
            }

            openWebSocket()
        } catch (t: Throwable) {
            WelderexLogApi.exception(tag, t, "startConnecting() unexpected error")
            connecting = false
            try { onAppWebSocketFailure() } catch (t2: Throwable) {
                WelderexLogApi.exception(tag, t2, "startConnecting() onAppWebSocketFailure error")
            }
        }
    }

    /**
     * code and reason are not sent; the socket is cancelled rather than closed with a close frame.
     */
    override fun disconnect(code: Int, reason: String?) {
        try {
            manuallyDisconnected = true
            synchronized(this) { retryTimer?.cancel() }
            webSocket?.cancel()
            WelderexLogApi.nLog("$tag->onDisconnect()->cancel()")
            // removeCallbacksAndMessages(null) drops every pending timeout. The loop below then
            // fails each pending request exactly once with ERROR_DISCONNECTED.
            if (handlerThread.isAlive) handler.removeCallbacksAndMessages(null)
            if (requestQueue.isNotEmpty()) {
                // Keys are copied before removal, so replies or timeouts racing on other threads
                // cannot remove an entry twice.
                val list = requestQueue.keys.toList()
                for (o in list) {
                    val callback = requestQueue.remove(o) ?: continue
                    callback(null, WebSocketResult.RequestError(ERROR_DISCONNECTED, "websocket disconnected"))
                }
            }
        } catch (e: Exception) {
            WelderexLogApi.exception(tag, e)
        }
    }

    /**
     * Fire-and-forget: nothing is registered for a reply, although the encoded data must still
     * carry a non-empty msgId to be sent.
     */
    override fun sendMessage(data: ByteArray) {
        try {
            WelderexLogApi.nLog("$tag->sendMessage() data=${data.size}")
            if (webSocket != null) {
                var encodeData = encodeData(data)
                if (encodeData != null && encodeData.data != null && !encodeData.msgId.isNullOrEmpty()) {
                    webSocket!!.send(ByteString.of(*encodeData.data!!))
                    WelderexLogApi.nLog("$tag->sendMessage() msgId=${encodeData.msgId}")
                } else {
                    WelderexLogApi.eLog("$tag->sendMessage() failed encodeData.data=${encodeData?.data?.size ?: 0} encodeData.msgId=${encodeData?.msgId}")
                }
            } else WelderexLogApi.eLog("$tag->sendMessage() failed webSocket is null!")
        } catch (e: Exception) {
            WelderexLogApi.exception(tag, e)
        }
    }

    override fun request(
        data: ByteArray,
        callback: (WebSocketResult.RequestSuccess<ByteArray>?, WebSocketResult.RequestError?) -> Unit
    ) {
        var requestMsgId: String? = null
        try {
            WelderexLogApi.nLog("$tag->sendMessage() data=${data.size}")
            if (webSocket == null) {
                WelderexLogApi.eLog("$tag->sendMessage() failed webSocket is null!")
                callback(null, WebSocketResult.RequestError(ERROR_DISCONNECTED, "websocket not connected"))
                return
            }

            // The msgId chosen by the subclass encoder becomes the key that a reply's msgId must
            // match.
            val encodeData = encodeData(data)
            val outData = encodeData?.data
            val msgId = encodeData?.msgId
            if (outData == null || msgId.isNullOrEmpty()) {
                WelderexLogApi.eLog("$tag->sendMessage() failed encodeData.data=${encodeData?.data?.size ?: 0} encodeData.msgId=${encodeData?.msgId}")
                callback(null, WebSocketResult.RequestError(ERROR_ENCODE_FAILED, "encode failed"))
                return
            }

            if (!handlerThread.isAlive) handlerThread.start()
            requestMsgId = msgId
            // The callback and its timeout are registered before sending, so a fast reply can
            // already find the entry.
            requestQueue[msgId] = callback
            handler.sendMessageDelayed(
                Message.obtain(handler, timeoutWhat, msgId),
                requestTimeout
            )
            val sent = webSocket!!.send(ByteString.of(*outData))
            // OkHttp's send returns false when the frame cannot be enqueued, for example when the
            // socket is closing or its outgoing buffer is full. The entry is undone before the
            // callback so the timeout cannot report a second result.
            if (!sent) {
                requestQueue.remove(msgId)
                handler.removeMessages(timeoutWhat, msgId)
                WelderexLogApi.eLog("$tag->sendMessage() failed websocket send returned false msgId=$msgId")
                callback(null, WebSocketResult.RequestError(ERROR_SEND_FAILED, "websocket send failed"))
                return
            }

            WelderexLogApi.nLog("$tag->sendMessage() msgId=$msgId")
        } catch (e: Exception) {
            WelderexLogApi.exception(tag, e)
            // requestMsgId is set only after encoding succeeds, so cleanup is skipped when the
            // exception happened before the callback was queued.
            if (requestMsgId != null) {
                requestQueue.remove(requestMsgId)
                if (handlerThread.isAlive) handler.removeMessages(timeoutWhat, requestMsgId)
            }
            callback(null, WebSocketResult.RequestError(ERROR_EXCEPTION, e.message))
        }
    }

    /**
     * True only between onOpen and the next onFailure or onClosed.
     */
    override fun isConnectingEnable(): Boolean = connected

    /**
     * Negative codes passed to request callbacks. ERROR_TIMEOUT is used only when
     * requestTimeoutCode is 0.
     */
    companion object {
        const val ERROR_DISCONNECTED = -1001
        const val ERROR_ENCODE_FAILED = -1002
        const val ERROR_EXCEPTION = -1003
        const val ERROR_SEND_FAILED = -1004
        const val ERROR_TIMEOUT = -1005
    }

}
