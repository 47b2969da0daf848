/*
 * Runs a full-screen QR scanner. A CameraX LifecycleCameraController feeds analysis frames, one at
 * a time on a dedicated thread, into QrCodeImageAnalyzer, whose results and failures are posted
 * back to the main thread. Codes are filtered by the caller's optional regex: one accepted code is
 * returned through setResult and finish, none opens a reject dialog, and several stop the camera
 * and wait for a tap on the overlay. Failure callbacks drive automatic zoom through
 * ZoomController, a ValueAnimator and a generation counter. Preview start and stop are gated by
 * flags shared between lifecycle callbacks, the gallery picker and the dialog.
 */
package com.welderex.framework.repo.camera

import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.PointF
import android.media.SoundPool
import android.net.Uri
import android.os.SystemClock
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.RelativeLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.OptIn
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.TransformExperimental
import androidx.camera.view.transform.CoordinateTransform
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import com.welderex.framework.api.WelderexAppUiApi
import com.welderex.framework.base.AppBaseViewBindingActivity
import com.welderex.framework.repo.system.AppExternalLaunchResult
import com.welderex.log.api.WelderexLogApi
import welderex.hub.AppLauncher
import welderex.hub.FailureResult
import welderex.hub.ImageQrDecoder
import welderex.hub.QrCodeImageAnalyzer
import welderex.hub.QrCodeItem
import welderex.hub.QrScanBinding
import welderex.hub.R
import welderex.hub.ScanResult
import welderex.hub.ZoomController
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WelderexQrScanActivity :
    AppBaseViewBindingActivity<QrScanBinding>(), View.OnClickListener {

    /**
     * Sample id returned by SoundPool.load in initData and passed to play when a code is
     * delivered.
     */
    private var soundId: Int = 0
    /**
     * Stream id of the last beep; it stays 0 until a code is delivered, and stopPreview stops it
     * only when it is positive.
     */
    private var streamId: Int = 0
    private var soundPool: SoundPool? = null
    /**
     * Changed only after enableTorch's future succeeds in toggleTorch, or forced back to false in
     * stopPreview.
     */
    private var torchOn = false
    /**
     * Wall-clock millis of the last accepted or rejected code; both handlers ignore codes within
     * 2000 ms of it. The gallery and tap paths reset it to 0 so their code gets through.
     */
    private var lastScanTime: Long = 0L
    /**
     * Set just before finish; once true, analyzer results, gallery results and auto zoom are all
     * ignored.
     */
    private var scanCompleted = false

    /**
     * Whether bindToLifecycle is in effect; unbindCamera can clear it while previewStarted stays
     * true, so startPreview then only rebinds.
     */
    private var cameraBound: Boolean = false
    /**
     * True from a completed startPreview until the next stopPreview.
     */
    private var previewStarted: Boolean = false

    /**
     * Single-thread pool created in startCamera and shut down in onDestroy.
     */
    private var analysisExecutor: ExecutorService? = null
    private var cameraController: LifecycleCameraController? = null

    /** 调用方传入的内容正则；未传、为空或不是合法正则时为 null。 */
    private val acceptPattern: Regex? by lazy {
        // Resolved lazily on first use, so an invalid pattern is logged once and then behaves as
        // if no pattern had been passed, letting every non-empty code through.
        val raw = intent?.getStringExtra("com_welderex_hub_qr_accept_pattern")
            ?.takeIf { it.isNotBlank() } ?: return@lazy null
        runCatching { raw.toRegex() }.onFailure {
            WelderexLogApi.exception(TAG, it, "acceptPattern 不是合法正则，已忽略: $raw")
        }.getOrNull()
    }
    /**
     * Text shown for a rejected code; falls back to the default string when the extra is missing
     * or blank.
     */
    private val rejectHint: String by lazy {
        intent?.getStringExtra("com_welderex_hub_qr_reject_hint")?.takeIf { it.isNotBlank() }
            ?: getString(R.string.qrcode_reject_default)
    }

    private val zoomController = ZoomController()
    /**
     * Running zoom animation, if any; animateZoom starts from its current animated value so a new
     * target continues from mid-animation.
     */
    private var zoomAnimator: ValueAnimator? = null

    /** 最近一次已下发到相机的目标倍率（由我们自己的命令更新），用于防抖 */
    private var currentZoomRatio: Float? = null
    /**
     * Limits the "above auto-zoom limit" log to once per preview; prepareAutoZoom resets it.
     */
    private var zoomWarned: Boolean = false

    /**
     * Incremented on every zoom command; setZoomRatio captures the value so a completion listener
     * of an older request returns early once a newer command or stopPreview has moved it on.
     */
    private var zoomGeneration: Long = 0
    private fun bumpGeneration() {
        zoomGeneration++
    }

    private fun nextGeneration(): Long {
        zoomGeneration++
        return zoomGeneration
    }

    /** 画面内多码时进入的“待用户点选”状态：停扫码 + 停预览，等用户点码 */
    private var pendingSelection: Boolean = false

    /** 跳转外部应用期间：暂停预览并忽略扫码结果。 */
    private var externalLaunching: Boolean = false

    /** 放弃点选后的冷却截止时间：此前不再进入多码点选。 */
    private var selectionDeadline: Long = 0L

    /**
     * Accepted codes in the same order as the points given to the overlay, so an index from
     * findCodeIndex maps straight into this list.
     */
    private var candidates: List<QrCodeItem> = emptyList()
    /**
     * Captured after the intent override, so ending selection restores the caller's hint rather
     * than the layout default.
     */
    private var defaultHint: CharSequence = ""
    /**
     * Non-null while the reject dialog is showing; startPreview refuses to run while it is set.
     */
    private var alertDialog: Dialog? = null

    /**
     * Registered when the activity is constructed, as the Activity Result API requires; a null uri
     * (picker closed without a choice) does nothing.
     */
    private val pickImageLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            uri?.let { decodeGalleryImage(it) }
        }

    override fun initData() {
        // One stream only, so a new beep replaces any that is still playing.
        soundPool = SoundPool.Builder()
            .setMaxStreams(1)
            .build()
        soundId = soundPool!!.load(this, R.raw.scan_beep, 1)
    }

    override fun initView() {
        // Edge-to-edge layout, so the status bar height is added to the container's top margin by
        // hand.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.scan_navigation_bar)
        val tintColor = ContextCompat.getColor(this, R.color.scan_icon_default)
        binding.backButton.backgroundTintList = ColorStateList.valueOf(tintColor)
        val containerParams = binding.containerLayout.layoutParams as RelativeLayout.LayoutParams
        containerParams.topMargin = getStatusBarHeight()
        intent?.getStringExtra("com_welderex_hub_qr_title")
            ?.takeIf { it.isNotBlank() }?.let { binding.hintView.text = it }
        intent?.getStringExtra("com_welderex_hub_qr_hint")
            ?.takeIf { it.isNotBlank() }?.let { binding.tvHint.text = it }
        defaultHint = binding.tvHint.text
        // 多码点选：仅“选择中”拦截触摸，正常扫码预览不受影响
        binding.scanOverlay.setOnTouchListener { _, event ->
            if (!pendingSelection) return@setOnTouchListener false
            // All events are consumed while selecting, but only ACTION_UP acts, so one tap makes
            // one selection.
            if (event.action == MotionEvent.ACTION_UP) onTapSelection(event.x, event.y)
            true
        }
        binding.rejectHintView.setOnClickListener(this)
        binding.flashButton.setOnClickListener(this)
        binding.backButton.setOnClickListener(this)
        // The gallery button stays hidden and unclickable unless the caller opts in.
        if (intent?.getBooleanExtra("com_welderex_hub_qr_allow_gallery", false) == true) {
            binding.galleryButton.visibility = View.VISIBLE
            binding.galleryButton.setOnClickListener(this)
        }
        // Posted so the PreviewView is attached and laid out before the controller is created and
        // assigned.
        binding.qrcodeView.post { startCamera() }
    }

    /**
     * 创建专属分析线程池与相机控制器并开始预览。
     * 线程池关闭后被拒绝的帧任务记录后丢弃；线程池未关闭却被拒绝时照常抛出。
     */
    private fun startCamera() {
        // Idempotent: does nothing once a controller exists or when the activity is finishing or
        // destroyed.
        if (cameraController != null) return
        if (isFinishing || isDestroyed) return
        // One core and one max thread with an unbounded queue, so frames are analysed strictly one
        // at a time and in order.
        val analysisExecutor: ExecutorService = ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            LinkedBlockingQueue<Runnable>(),
            Executors.defaultThreadFactory()
        ) { task, executor ->
            if (executor.isShutdown || executor.isTerminated) {
                WelderexLogApi.debug(TAG, "CameraX 帧任务在线程池关闭后被拒绝，已丢弃: $task")
                return@ThreadPoolExecutor
            }
            throw RejectedExecutionException("CameraX 帧任务被拒绝且线程池未关闭: $task")
        }
        val mainExecutor = ContextCompat.getMainExecutor(this)
        // 识别结果与失败回调都切回主线程处理。
        val analyzer = QrCodeImageAnalyzer(
            resultHandler = { res -> mainExecutor.execute { onScanResult(res) } },
            failureHandler = { size -> mainExecutor.execute { autoZoomByModuleSize(size) } },
        )
        val controller = LifecycleCameraController(this).apply {
            cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
            setEnabledUseCases(CameraController.IMAGE_ANALYSIS)
            // Landscape target size; KEEP_ONLY_LATEST drops frames that arrive while the analyzer
            // is busy, so it works on the newest frame rather than a backlog.
            setImageAnalysisTargetSize(CameraController.OutputSize(ANALYSIS_SIZE))
            setImageAnalysisBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            imageAnalysisBackgroundExecutor = analysisExecutor
            setImageAnalysisAnalyzer(analysisExecutor, analyzer)
        }
        // The fields are assigned only after the controller is fully configured, since
        // startPreview reads cameraController.
        this.analysisExecutor = analysisExecutor
        cameraController = controller
        binding.qrcodeView.controller = controller
        startPreview()
    }

    /** 开始预览：绑定相机控制器并重置变焦。弹窗显示或跳转外部应用期间不执行。幂等。 */
    private fun startPreview() {
        // Returns early while the reject dialog is up or an external launch is pending;
        // onAlertDismissed and the launch callback call it again afterwards.
        if (alertDialog != null || externalLaunching) return
        WelderexLogApi.error(TAG, "startCameraPreview")
        val controller = cameraController ?: return
        if (!cameraBound) {
            // A failed bind is logged and leaves cameraBound false and previewStarted unchanged,
            // so a later onResume retries.
            try {
                controller.bindToLifecycle(this)
                cameraBound = true
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
                return
            }
        }
        // Each start resets auto-zoom state and requests 1x, clamped to the device's range.
        prepareAutoZoom()
        binding.scanOverlay.startScanning()
        previewStarted = true
    }

    /** 停止预览：退出多码点选、取消缩放、关闪光、关相机、停音。幂等，供 pause/destroy/跳转外部应用 复用。 */
    private fun stopPreview() {
        // Runs before the previewStarted check, so every call clears the selection state without
        // rebinding the camera.
        resumeScanning(restartPreview = false)
        if (!previewStarted) return
        previewStarted = false
        WelderexLogApi.error(TAG, "stopCameraPreview")
        binding.scanOverlay.stopScanning()
        // Cancelling the animation and bumping the generation makes listeners of earlier zoom
        // futures return early once the camera is released.
        cancelZoomAnimation()
        bumpGeneration()
        zoomController.reset()
        cameraController?.let { controller ->
            if (torchOn) {
                controller.enableTorch(false)
                torchOn = false
                updateTorchTint()
            }
            if (cameraBound) {
                controller.unbind()
                cameraBound = false
            }
        }
        soundPool?.let { if (streamId > 0) it.stop(streamId) }
    }

    override fun onDestroy() {
        WelderexLogApi.error(TAG, "onDestroy()")
        // The reference is cleared before dismissing, so nothing later treats the dialog as open.
        val dialog = alertDialog
        alertDialog = null
        if (dialog != null && dialog.isShowing) {
            dialog.dismiss()
        }
        // 切断帧回调并回收专属分析线程池。
        cameraController?.clearImageAnalysisAnalyzer()
        // Runs after the analyzer is cleared, so no new results arrive during teardown. shutdown
        // lets queued frames finish, and the rejection handler drops any later ones.
        stopPreview()
        analysisExecutor?.shutdown()
        soundPool?.let {
            if (soundId > 0) it.stop(soundId)
            it.release()
        }
        super.onDestroy()
    }

    override fun onPause() {
        WelderexLogApi.error(TAG, "onPause()")
        // Pause always stops the preview; onResume restarts it, subject to the dialog and
        // external-launch guards.
        stopPreview()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        WelderexLogApi.error(TAG, "onResume()")
        startPreview()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_flash, R.id.iv_flash -> toggleTorch()
            R.id.iv_gallery -> {
                // Guards against double taps; the flag is cleared only in onResult.
                if (externalLaunching) return
                externalLaunching = true
                // The camera is stopped before the picker comes to the front.
                stopPreview()
                AppLauncher.launchExternal(
                    this,
                    getString(R.string.external_app_files),
                    onResult = { result ->
                        externalLaunching = false
                        // 未成功启动外部应用且页面仍在时恢复预览
                        if (result != AppExternalLaunchResult.LAUNCHED &&
                            AppLauncher.isActivityCurrent(this@WelderexQrScanActivity)
                        ) {
                            startPreview()
                        }
                    },
                    launch = {
                        pickImageLauncher.launch("image/*")
                        true
                    },
                )
            }
            R.id.iv_back -> finish()
        }
    }

    private fun decodeGalleryImage(uri: Uri) {
        // Decoding runs on Dispatchers.IO inside lifecycleScope, so it is cancelled if the
        // activity is destroyed; any Throwable is logged and treated as no result.
        lifecycleScope.launch {
            val content = withContext(Dispatchers.IO) {
                try {
                    ImageQrDecoder.decode(this@WelderexQrScanActivity, uri)
                } catch (e: Throwable) {
                    WelderexLogApi.exception(TAG, e, "相册二维码识别失败")
                    null
                }
            }
            // Checked after the IO switch, because the activity may have finished or another code
            // may have been delivered in the meantime.
            if (isFinishing || isDestroyed || scanCompleted) return@launch
            if (content.isNullOrEmpty()) {
                WelderexAppUiApi.showToast(getString(R.string.qrcode_gallery_not_found))
                return@launch
            }
            // 相册结果跳过防重去抖
            lastScanTime = 0L
            onQrCodeRead(content)
        }
    }

    /** 把识别到的码文本校验后交付调用方；命中调用方正则才返回结果，否则按无效码处理。 */
    private fun onQrCodeRead(result: String) {
        // Wall-clock time here, while the selection cooldown uses elapsedRealtime.
        val now = System.currentTimeMillis()
        WelderexLogApi.uLog("$TAG onQRCodeRead start: result= $result")
        // Debounce: if the last code was at 10000 ms, a read at 11500 ms returns here, while one
        // at 12000 ms proceeds.
        if (now - lastScanTime < 2000L) return
        val accepted = matchesAccept(result)
        // Rejected content goes to onInvalidCode, which applies its own 2000 ms window.
        if (accepted == null) {
            onInvalidCode(result)
            return
        }
        lastScanTime = now
        streamId = soundPool?.play(soundId, 0.8f, 0.8f, 1, 0, 1f) ?: 0
        // Marked before finish, so results already queued on the main thread are dropped.
        scanCompleted = true
        WelderexLogApi.uLog("$TAG onQRCodeRead: code= $accepted")
        // The launching intent itself is returned with the extras added, so any extras the caller
        // passed in are sent back as well.
        val intent = intent
        intent.putExtra("extra_qr_code_content", accepted)
        intent.putExtra("extra_qr_origin_source", accepted)
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun onInvalidCode(result: String) {
        val now = System.currentTimeMillis()
        // A rejected code held in view triggers at most one dialog per 2000 ms, and while the
        // dialog is set, showInvalidDialog ignores further calls.
        if (now - lastScanTime < 2000L) return
        lastScanTime = now
        WelderexLogApi.uLog("$TAG 二维码不符合调用方规则: $result")
        showInvalidDialog()
    }

    /** 按码的模块像素尺寸自动调整变焦倍率。 */
    private fun autoZoomByModuleSize(size: FailureResult) {
        if (scanCompleted) return
        val controller = cameraController ?: return
        val info = controller.cameraInfo ?: return
        val zoomState = info.zoomState.value ?: return
        // If no animation is running and the reported ratio is more than 0.2 from the last one
        // sent (for example 2.0 sent, 2.5 reported), the camera is no longer following these
        // commands, so auto zoom is cancelled.
        if (isNearZoom(zoomState.zoomRatio)) {
            // 实际倍率与最近下发的倍率偏差过大：取消自动变焦
            zoomController.cancelAutoZoom()
            return
        }
        // A FailureResult that is not usable produces no zoom.
        if (!size.isUsable) return
        // 自动变焦有上限，当前倍率已超过时只提示一次。
        val limit = zoomController.autoLimit(zoomState.maxZoomRatio)
        if (!zoomWarned && zoomState.zoomRatio > limit) {
            WelderexLogApi.info(
                TAG,
                "二维码当前倍率超过自动变焦上限: current=${zoomState.zoomRatio}x, deviceMax=${zoomState.maxZoomRatio}x, autoMax=${limit}x"
            )
            zoomWarned = true
        }
        // A null target leaves the zoom as it is.
        val target = zoomController.nextTarget(
            now = SystemClock.elapsedRealtime(),
            currentRatio = zoomState.zoomRatio,
            maxRatio = zoomState.maxZoomRatio,
            moduleSizePx = size.moduleSize,
        ) ?: return
        WelderexLogApi.info(
            TAG,
            "二维码自动变焦: moduleSizePx=${size.moduleSize}, current=${zoomState.zoomRatio}x, deviceMax=${zoomState.maxZoomRatio}x, autoMax=${limit}x, target=${target}x"
        )
        animateZoom(target, zoomState.zoomRatio)
    }

    private fun animateZoom(targetRatio: Float, currentRatio: Float) {
        // Starts from the running animation's value when there is one, so retargeting continues
        // from the current lens position instead of a possibly older zoomState.
        val startRatio = (zoomAnimator?.animatedValue as? Float) ?: currentRatio
        cancelZoomAnimation()

        // A difference under 0.015 is applied directly with force, without an animation.
        if (abs(targetRatio - startRatio) < ZOOM_EPSILON) {
            applyZoom(targetRatio, true)
            return
        }

        val animator = ValueAnimator.ofFloat(startRatio, targetRatio).apply {
            duration = ANIMATION_DURATION_MS
            interpolator = DecelerateInterpolator()
            // Intermediate frames use force=false, so updates within 0.015 of the last ratio sent
            // are skipped.
            addUpdateListener { applyZoom(it.animatedValue as Float, false) }
        }
        // Android calls onAnimationEnd after onAnimationCancel, so this flag lets the final forced
        // apply run only when the animation ends on its own.
        var cancelled = false
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationCancel(animation: android.animation.Animator) {
                cancelled = true
            }

            override fun onAnimationEnd(animation: android.animation.Animator) {
                // Cleared only if the field still points at this animator, because a newer one may
                // already have replaced it.
                if (zoomAnimator === animator) zoomAnimator = null
                if (!cancelled) applyZoom(targetRatio, true)
            }
        })
        zoomAnimator = animator
        animator.start()
    }

    private fun applyZoom(ratio: Float, force: Boolean) {
        if (!force && currentZoomRatio != null && abs(currentZoomRatio!! - ratio) < ZOOM_EPSILON) return
        val control = cameraController?.cameraControl ?: return
        try {
            // Bumps the generation so pending setZoomRatio listeners go quiet; the future returned
            // by this call is not observed.
            nextGeneration()
            control.setZoomRatio(ratio)
            // Recorded only if setZoomRatio did not throw.
            currentZoomRatio = ratio
        } catch (e: Exception) {
            WelderexLogApi.exception(TAG, e)
        }
    }

    private fun cancelZoomAnimation() {
        zoomAnimator?.cancel()
        zoomAnimator = null
    }

    /**
     * Used for the 1x reset; unlike applyZoom, it observes the outcome of the future.
     */
    private fun setZoomRatio(targetZoomRatio: Float) {
        val controller = cameraController ?: return
        val control = controller.cameraControl ?: return
        val generation = nextGeneration()
        val zoomFuture = try {
            control.setZoomRatio(targetZoomRatio).also {
                // 记录最近一次下发的目标倍率，作为防抖基准
                currentZoomRatio = targetZoomRatio
            }
        } catch (e: Exception) {
            WelderexLogApi.exception(TAG, e)
            return
        }
        zoomFuture.addListener({
            // Stale: a newer zoom command or stopPreview has moved the generation on.
            if (generation != zoomGeneration) return@addListener
            try {
                zoomFuture.get()
            } catch (e: CancellationException) {
                logZoomCancelled(targetZoomRatio)
            } catch (e: ExecutionException) {
                // Cancellations found anywhere in the cause chain are logged at debug level; other
                // failures are logged as exceptions.
                if (isCancellation(e)) logZoomCancelled(targetZoomRatio)
                else WelderexLogApi.exception(TAG, e)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                WelderexLogApi.exception(TAG, e)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun isCancellation(throwable: Throwable?): Boolean {
        // Walks the cause chain; for example, an ExecutionException wrapping
        // OperationCanceledException returns true.
        var current = throwable
        while (current != null) {
            if (current is CancellationException || current is CameraControl.OperationCanceledException) return true
            current = current.cause
        }
        return false
    }

    private fun isNearZoom(ratio: Float): Boolean {
        // False while an animation runs or before any ratio has been sent; otherwise true only
        // when the reported ratio is more than 0.2 from the last one sent.
        if (zoomAnimator?.isRunning == true) return false
        val current = currentZoomRatio ?: return false
        return abs(ratio - current) > ZOOM_CHANGE_THRESHOLD
    }

    private fun logZoomCancelled(targetZoomRatio: Float) {
        WelderexLogApi.debug(TAG, "二维码倍率请求已取消: target=${targetZoomRatio}x")
    }

    private fun prepareAutoZoom() {
        // Reset happens before the null checks, so the animation and ZoomController are cleared
        // even when the zoom state is not yet available.
        cancelZoomAnimation()
        zoomController.reset()
        val controller = cameraController ?: return
        val info = controller.cameraInfo ?: return
        val zoomState = info.zoomState.value ?: return
        zoomWarned = false
        val limit = zoomController.autoLimit(zoomState.maxZoomRatio)
        WelderexLogApi.info(
            TAG,
            "二维码变焦能力: current=${zoomState.zoomRatio}x, min=${zoomState.minZoomRatio}x, deviceMax=${zoomState.maxZoomRatio}x, autoMax=${limit}x"
        )
        // On a device with a 0.6–10 range this requests 1.0; if the minimum were above 1, it would
        // request the minimum.
        setZoomRatio(1f.coerceIn(zoomState.minZoomRatio, zoomState.maxZoomRatio))
    }

    /** 弹无效码对话框并停相机；选择重新扫码或取消对话框后重启预览。 */
    private fun showInvalidDialog() {
        // Only one dialog at a time; any further invalid codes are ignored while it is set.
        if (alertDialog != null) return
        // Unbinds without clearing previewStarted, so a later startPreview only rebinds.
        unbindCamera()
        val dialog = WelderexAppUiApi.showWelderexCommonDialog(
            this, "提示", rejectHint,
            "重新扫码", { it?.dismiss(); onAlertDismissed(true) },
            "退出",
            { it?.dismiss(); onAlertDismissed(false); finish() },
        ) ?: run {
            // If the dialog could not be created, a toast is shown and scanning resumes at once.
            WelderexAppUiApi.showToast(rejectHint)
            startPreview()
            return
        }
        // Back or an outside tap counts as a retry.
        dialog.setOnCancelListener { onAlertDismissed(true) }
        alertDialog = dialog
    }

    /** 弹窗关闭后清除引用，需要重扫时重启预览。 */
    private fun onAlertDismissed(restart: Boolean) {
        alertDialog = null
        if (restart) startPreview()
    }

    /**
     * 分析结果入口：无可用码时按无效码处理、仅 1 个可用码直接读取，
     * 多个可用码在冷却期外立即停相机并进入“待点选”。
     */
    @OptIn(TransformExperimental::class)
    private fun onScanResult(res: ScanResult) {
        // Results already posted to the main thread can arrive after these states have begun; they
        // are dropped here.
        if (scanCompleted || pendingSelection || externalLaunching) return
        // Every delivered result resets the zoom to 1x through prepareAutoZoom.
        prepareAutoZoom()
        // Empty contents fail matchesAccept, so they are dropped here as well.
        val accepted = res.candidates.filter { matchesAccept(it.content) != null }
        when {
            // With none accepted, only the first candidate is reported as invalid; an empty
            // candidate list does nothing.
            accepted.isEmpty() -> res.candidates.firstOrNull()?.let { onInvalidCode(it.content) }
            accepted.size == 1 -> onQrCodeRead(accepted.first().content)
            else -> {
                // 冷却期内不进入点选：丢弃本帧，预览继续
                if (SystemClock.elapsedRealtime() < selectionDeadline) return
                val pts = mapCodePoints(res, accepted)
                if (pts == null) {
                    WelderexLogApi.error(TAG, "多码但坐标转换失败，退化为选取最靠近画面中心的码")
                    // Falls back to the first accepted code.
                    onQrCodeRead(accepted.first().content)
                    return
                }
                WelderexLogApi.uLog("$TAG 画面内有 ${accepted.size} 个可用二维码，等待用户点选")
                pendingSelection = true
                candidates = accepted
                // 立即停相机，用户点选期间不再扫码
                unbindCamera()
                binding.scanOverlay.showCodePoints(pts)
                binding.tvHint.setText(getString(R.string.qrcode_multi_select_hint))
                binding.tvHint.visibility = View.VISIBLE
            }
        }
    }

    private fun unbindCamera() {
        val controller = cameraController ?: return
        // Stops the overlay animation; previewStarted is left true.
        binding.scanOverlay.stopScanning()
        if (cameraBound) {
            try {
                controller.unbind()
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
            }
            // Cleared even if unbind threw, so startPreview attempts a fresh bind.
            cameraBound = false
        }
    }

    /** 把分析帧坐标系的码点映射到 PreviewView 上（经 outputTransform），失败返回 null。 */
    private fun mapCodePoints(res: ScanResult, accepted: List<QrCodeItem>): List<PointF>? =
        try {
            // outputTransform can be null before the PreviewView shows a preview; error() turns
            // that into an exception that is caught below.
            val outT = binding.qrcodeView.outputTransform
                ?: error("PreviewView.outputTransform 为空")
            // Maps from analysis-image coordinates to the view; mapPoint rewrites each PointF in
            // place, and the points keep the order of accepted.
            val coordT = CoordinateTransform(res.imageSize, outT)
            accepted.map { item ->
                PointF(item.x, item.y).also { p -> coordT.mapPoint(p) }
            }
        } catch (e: Throwable) {
            WelderexLogApi.error(TAG, "扫码坐标转换失败: ${e.message}")
            null
        }

    /** 多码点选状态下的点击：点中某个码则直接交付，点空白处放弃选择并恢复扫描。 */
    private fun onTapSelection(x: Float, y: Float) {
        if (!pendingSelection) return
        // The result is checked with getOrNull, so any index outside candidates counts as a tap on
        // blank space.
        val index = binding.scanOverlay.findCodeIndex(x, y)
        val picked = candidates.getOrNull(index)
        if (picked != null) {
            // Leaves selection without rebinding, because an accepted candidate with lastScanTime
            // reset goes straight to finish.
            resumeScanning(restartPreview = false)
            // 点选结果跳过防重去抖
            lastScanTime = 0L
            onQrCodeRead(picked.content)
        } else {
            // 点空白处：放弃选择
            WelderexLogApi.uLog("$TAG 用户放弃选择，恢复扫描")
            resumeScanning(restartPreview = true)
        }
    }

    /**
     * 退出多码选择状态并恢复默认提示；[restartPreview] 为 true 时开始冷却并重启预览。
     */
    private fun resumeScanning(restartPreview: Boolean) {
        // Does nothing unless selecting, so stopPreview can call it on every run.
        if (!pendingSelection) return
        pendingSelection = false
        candidates = emptyList()
        binding.scanOverlay.showCodePoints(emptyList())
        binding.tvHint.text = defaultHint
        if (restartPreview) {
            // For example, at 50000 ms elapsed the deadline becomes 51500 ms.
            selectionDeadline = SystemClock.elapsedRealtime() + SELECTION_WINDOW_MS
            startPreview()
        }
    }

    private fun toggleTorch() {
        val controller = cameraController ?: return
        val info = controller.cameraInfo ?: return
        // With no flash unit, the tap is ignored.
        if (!info.hasFlashUnit()) return
        val willOn = !torchOn
        val torchFuture = controller.enableTorch(willOn)
        // torchOn and the tint change only after the future succeeds on the main thread; a failure
        // leaves both as they were.
        torchFuture.addListener({
            try {
                torchFuture.get()
                torchOn = willOn
                updateTorchTint()
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /** 闪光灯图标与文案随开关状态一起变色。 */
    private fun updateTorchTint() {
        val color = WelderexAppUiApi.getCompatColor(
            if (torchOn) R.color.scan_torch_on else R.color.scan_icon_default,
        )
        binding.rejectHintView.setTextColor(color)
        binding.flashButton.setColorFilter(color)
    }

    /**
     * 校验码内容是否命中调用方的正则（查找匹配）。
     * 内容为空返回 null；未声明正则则原样通过；命中返回原文，否则返回 null。
     */
    private fun matchesAccept(result: String): String? {
        if (result.isEmpty()) return null
        val pattern = acceptPattern ?: return result
        // Finds a match anywhere in the text, so the pattern \d+ accepts "A1B"; anchors are needed
        // to require a whole-string match.
        return result.takeIf { pattern.containsMatchIn(it) }
    }

    private fun getStatusBarHeight(): Int {
        // Looks up the platform dimen by name and gives 0 when it is missing.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

    companion object {
        /**
         * Deviation beyond which isNearZoom treats the camera's ratio as no longer following these
         * commands.
         */
        private const val ZOOM_CHANGE_THRESHOLD: Float = 0.2f
        private const val ANIMATION_DURATION_MS: Long = 400L
        /**
         * Ratio differences below this are treated as equal by animateZoom and applyZoom.
         */
        private const val ZOOM_EPSILON: Float = 0.015f
        /** 分析帧目标尺寸（横屏格式）。 */
        private val ANALYSIS_SIZE: Size = Size(1920, 1080)
        /** 放弃点选后再次进入多码点选前的冷却时长。 */
        private const val SELECTION_WINDOW_MS: Long = 1500L
        private val TAG: String by lazy { WelderexQrScanActivity::class.java.simpleName }
    }
}
