/*
 * Decodes QR codes from CameraX YUV_420_888 frames with ZXing and reports either a ScanResult or a
 * FailureResult through the two constructor callbacks. Each analyze call copies the crop rect's
 * luminance into a reused buffer and tries a full-frame decode. On a hit, it also looks for more
 * codes around the candidates that AlignmentFinder2 returns. When the full frame fails, a
 * throttled AlignmentFinder2 search selects up to three regions, and each region is decoded
 * plainly and then with threshold variants, all reading the same luminance buffer. Every frame is
 * closed in analyze's finally block, whatever the outcome.
 */
package welderex.hub

import android.graphics.ImageFormat
import android.graphics.PointF
import android.os.SystemClock

import androidx.annotation.OptIn
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.view.TransformExperimental
import androidx.camera.view.transform.ImageProxyTransformFactory

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.welderex.log.api.WelderexLogApi

/**
 * 将视频帧转换为条码识别所需的输入
 */
@OptIn(TransformExperimental::class)
class QrCodeImageAnalyzer(
    private val resultHandler: (ScanResult) -> Unit,
    private val failureHandler: (FailureResult) -> Unit = {}
) : ImageAnalysis.Analyzer {

    // One reader is shared by every decode call, so the QR-only and try-harder hints set here
    // apply to all of them through decodeWithState.
    private val reader = MultiFormatReader().apply {
        setHints(
            mapOf(
                DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
                DecodeHintType.TRY_HARDER to true
            )
        )
    }

    // The output transform accounts for the crop rect but not for rotation degrees. This matches
    // result points, which are measured in crop-rect coordinates.
    private val transformFactory = ImageProxyTransformFactory().apply {
        isUsingCropRect = true
        isUsingRotationDegrees = false
    }

    // This buffer holds the cropped Y plane of the current frame, packed with stride equal to the
    // crop width. decodeEnhanced reads it after copyYPlane fills it, so both must run within the
    // same analyze call.
    private var luminanceBuffer = ByteArray(0)
    // Starts at 0, so the first throttle check passes, because elapsedRealtime counts from boot.
    private var lastDetectTime = 0L
    private var hasLoggedResolution = false

    // Packs the crop rect's Y bytes row by row into luminanceBuffer, dropping row padding and any
    // interleaving. For example, a 640x480 crop yields 307200 bytes.
    private fun copyYPlane(image: ImageProxy): ByteArray {
        val plane = image.planes.first()
        val buffer = plane.buffer
        val cropRect = image.cropRect
        val width = cropRect.width()
        val height = cropRect.height()
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride
        val requiredSize = width * height

        // The buffer is reallocated only when the crop size changes, so same-sized frames reuse
        // it.
        if (luminanceBuffer.size != requiredSize) {
            luminanceBuffer = ByteArray(requiredSize)
        }

        // The bulk path uses relative get after an explicit position, and the per-pixel path uses
        // absolute get, so leftover state in the buffer cannot shift the reads.
        buffer.rewind()
        var destPos = 0
        for (row in 0 until height) {
            // Byte offset of the crop's left edge in this row. For example, with top=10, left=4,
            // rowStride=704 and pixelStride=1, row 0 starts at 10*704+4 = 7044.
            val rowOffset = (cropRect.top + row) * rowStride +
                cropRect.left * pixelStride
            // With a pixel stride of 1, each crop row is contiguous, so a single bulk get copies
            // it.
            if (pixelStride == 1) {
                buffer.position(rowOffset)
                buffer.get(luminanceBuffer, destPos, width)
                destPos += width
            } else {
                // UV 交错等情况，逐像素跳读 Y plane
                for (col in 0 until width) {
                    // Absolute get leaves the buffer position unchanged; each sample is read
                    // pixelStride bytes apart.
                    luminanceBuffer[destPos++] = buffer.get(
                        rowOffset + col * pixelStride
                    )
                }
            }
        }

        // The shared buffer itself is returned, not a copy. The next frame overwrites it.
        return luminanceBuffer
    }

    private fun toBinaryBitmap(image: ImageProxy): BinaryBitmap? {
        val width = image.cropRect.width()
        val height = image.cropRect.height()
        // An empty crop rect yields null before any copy, and analyze reports that as an unlogged
        // failure.
        if (width <= 0 || height <= 0) return null

        val luminanceData = copyYPlane(image)
        val source = PlanarYUVLuminanceSource(
            luminanceData,
            width,
            height,
            0,
            0,
            width,
            height,
            false
        )
        return BinaryBitmap(HybridBinarizer(source))
    }

    override fun analyze(image: ImageProxy) {
        try {
            when (image.format) {
                // Only YUV_420_888 continues, because copyYPlane assumes the first plane holds
                // luminance.
                ImageFormat.YUV_420_888 -> Unit

                else -> {
                    WelderexLogApi.error(
                        TAG,
                        "expect YUV_420_888, now = ${image.format}"
                    )

                    reportFailure(FailureResult(logFailure = false, modulePxDebug = null))
                    return
                }
            }

            logFrameResolution(image)

            // A null bitmap means the crop rect has no area.
            val binaryBitmap = toBinaryBitmap(image) ?: run {
                reportFailure(FailureResult(logFailure = false, modulePxDebug = null))
                return
            }

            val frameWidth = image.cropRect.width()
            val frameHeight = image.cropRect.height()

            // 第一次识别整个视频帧画面
            val fullFrameResult = decode(binaryBitmap)
            // A full-frame hit skips the throttled alignment search entirely.
            if (fullFrameResult != null) {
                val results = collectResults(
                    result = fullFrameResult,
                    bitmap = binaryBitmap,
                    frameWidth = frameWidth,
                    frameHeight = frameHeight
                )
                deliverResults(results, image)
                return
            }

            // 第二次画面内分群多识别相关逻辑
            val detection = detectFinderPatterns(binaryBitmap, frameWidth, frameHeight)
            // A null here means the throttle window has not elapsed yet. That is a routine skip,
            // so logFailure is false.
            if (detection == null) {
                reportFailure(FailureResult(logFailure = false, modulePxDebug = null))
                return
            }

            // 定位图案识别失败
            val alignment = detection.result
            // The search ran but found nothing, or it threw. Either way the failure is flagged for
            // logging.
            if (alignment == null) {
                reportFailure(FailureResult(logFailure = true, modulePxDebug = null))
                return
            }

            // luminanceBuffer still holds this frame, because copyYPlane ran earlier in the same
            // call.
            val records = collectCandidates(alignment, frameWidth, frameHeight)
            if (records.isEmpty()) {
                WelderexLogApi.info(
                    TAG,
                    "分簇解码均未命中: 簇数=${alignment.candidates.size}, " +
                        "moduleSizePx=${alignment.moduleSize}, 帧=${frameWidth}x$frameHeight"
                )

                // Candidates existed but none decoded, so the module size goes to the failure
                // handler for debugging.
                reportFailure(FailureResult(logFailure = true, modulePxDebug = alignment.moduleSize))
                return
            }

            if (records.size > 1) {
                WelderexLogApi.info(TAG, "画面内识别到多个二维码: ${records.size} 个")
            }

            deliverResults(records, image)
        } catch (cause: Exception) {
            WelderexLogApi.exception(TAG, cause)

            reportFailure(FailureResult(logFailure = false, modulePxDebug = null))
        } finally {
            // The frame is always closed, including on early returns and exceptions, so CameraX
            // can deliver the next frame.
            image.close()
        }
    }

    private fun decode(binaryBitmap: BinaryBitmap): Result? {
        return try {
            // decodeWithState uses the hints set on reader.
            reader.decodeWithState(binaryBitmap)
        } catch (_: ReaderException) {
            // A decode miss (ReaderException) becomes null. Other exceptions propagate to the
            // caller.
            null
        } finally {
            // Reset runs after every attempt, hit or miss, before the shared reader is used again.
            reader.reset()
        }
    }

    private fun collectResults(
        result: Result,
        bitmap: BinaryBitmap,
        frameWidth: Int,
        frameHeight: Int
    ): List<QrCodeItem> {
        // The full-frame result has points already in crop coordinates, so its offset is zero.
        val primary = listOf(
            toBarcodeResult(result = result, offsetX = 0, offsetY = 0)
        )
        // The search starts at the frame centre. A failure here only drops the multi-code attempt
        // and keeps the full-frame result.
        val alignment = try {
            AlignmentFinder2(bitmap.blackMatrix).findAlignment(
                frameWidth / 2f,
                frameHeight / 2f
            )
        } catch (cause: Exception) {
            WelderexLogApi.exception(TAG, cause)
            null
        }

        // With fewer than two candidates, there cannot be a second code to find.
        if (alignment == null || alignment.candidates.size < 2) return primary

        val multi = collectCandidates(alignment, frameWidth, frameHeight)
        // The multi-code list replaces the primary result only if it has more than one code and
        // includes the full-frame text. Otherwise the single full-frame result is kept.
        if (multi.size <= 1 || multi.none { it.content == result.text }) return primary

        WelderexLogApi.info(TAG, "画面内识别到多个二维码: ${multi.size} 个")
        return multi
    }

    private fun collectCandidates(
        alignment: FinderResult,
        frameWidth: Int,
        frameHeight: Int
    ): List<QrCodeItem> {
        val results = mutableListOf<QrCodeItem>()
        val seen = mutableSetOf<String>()

        // Only the first MAX_CONTOURS (3) candidates are tried, in the order AlignmentFinder2
        // returns them.
        alignment.candidates.take(MAX_CONTOURS)
            .forEachIndexed { index, candidate ->
                val roi = candidate.roi(frameWidth, frameHeight)
                if (roi == null) {
                    WelderexLogApi.info(TAG, "簇#$index 圈不出取景范围")
                    return@forEachIndexed
                }

                val result = decodeEnhanced(candidate, roi, frameWidth, frameHeight)

                WelderexLogApi.info(
                    TAG,
                    "簇#$index roi=$roi, moduleSizePx=${candidate.moduleSize}, " +
                        "点数=${candidate.points.size}, 结果=${result?.text ?: "未解出"}"
                )

                if (result == null) return@forEachIndexed
                // Duplicate texts are dropped. The first region that decodes a text keeps it.
                if (!seen.add(result.text)) return@forEachIndexed

                // Points come back relative to the ROI, so shifting by roi.left/top puts them in
                // crop coordinates.
                results.add(
                    toBarcodeResult(
                        result = result,
                        offsetX = roi.left,
                        offsetY = roi.top
                    )
                )
            }

        return results
    }

    private fun decodeEnhanced(
        candidate: AlignmentCandidate,
        roi: ScanRegion,
        frameWidth: Int,
        frameHeight: Int
    ): Result? {
        val roiWidth = roi.width
        val roiHeight = roi.height
        // Regions covering 55% or more of the frame are skipped. For 640x480 the limit is
        // 307200*0.55 = 168960, so 400x400 (160000) is tried and 420x420 (176400) is not. Long
        // multiplication avoids Int overflow.
        if (roiWidth.toLong() * roiHeight >=
            frameWidth.toLong() * frameHeight * AREA_RATIO_LIMIT
        ) {
            return null
        }

        // This reads the ROI straight from the shared buffer by offset, with no copy, and is tried
        // before any enhancement.
        val source = PlanarYUVLuminanceSource(
            luminanceBuffer, frameWidth, frameHeight,
            roi.left, roi.top, roiWidth, roiHeight, false
        )
        decode(BinaryBitmap(HybridBinarizer(source)))?.let { return it }

        // Gamma output is computed at most once per region and reused by every gamma entry in
        // ENHANCE_PARAMS.
        var gammaCorrected: ByteArray? = null

        for (params in ENHANCE_PARAMS) {
            val enhanced = try {
                // Each params entry is [mode, block size, C]; mode 1 thresholds the
                // gamma-corrected ROI.
                if (params[0] == 1) {
                    if (gammaCorrected == null) {
                        gammaCorrected = ImageThresholds.applyGammaLut(
                            src = luminanceBuffer,
                            stride = frameWidth,
                            x0 = roi.left,
                            y0 = roi.top,
                            w = roiWidth,
                            h = roiHeight
                        ).data
                    }
                    // The gamma output is ROI-sized, so its stride is roiWidth and its origin is
                    // 0,0.
                    ImageThresholds.adaptiveThreshold(
                        src = gammaCorrected!!,
                        stride = roiWidth,
                        x0 = 0,
                        y0 = 0,
                        w = roiWidth,
                        h = roiHeight,
                        blockSize = params[1],
                        c = params[2]
                    )
                } else {
                    // This variant thresholds the ROI in place in the full buffer, so it uses the
                    // frame stride and the ROI offset.
                    ImageThresholds.adaptiveThreshold(
                        src = luminanceBuffer,
                        stride = frameWidth,
                        x0 = roi.left,
                        y0 = roi.top,
                        w = roiWidth,
                        h = roiHeight,
                        blockSize = params[1],
                        c = params[2]
                    )
                }
            } catch (cause: Exception) {
                WelderexLogApi.exception(TAG, cause)
                // A failing variant is logged and skipped, and the remaining params are still
                // tried.
                continue
            }

            val pixels = enhanced
            // The enhanced image is ROI-sized, so its decoded points are ROI-relative, like the
            // plain ROI decode.
            val enhancedSource = PlanarYUVLuminanceSource(
                pixels.data, pixels.width, pixels.height,
                0, 0, pixels.width, pixels.height, false
            )
            decode(BinaryBitmap(HybridBinarizer(enhancedSource)))?.let {
                WelderexLogApi.info(
                    TAG,
                    "图像增强后解出: gamma=${params[0] == 1}, 邻域=${params[1]}, " +
                        "C=${params[2]}, moduleSizePx=${candidate.moduleSize}"
                )
                return it
            }
        }

        return null
    }

    // The wrapper separates a throttled skip (null DetectionResult) from a search that ran and
    // failed (null result).
    private class DetectionResult(
        val result: FinderResult?
    )

    /** 每 MIN_DETECT_INTERVAL_MS 才允许一次探测识别 */
    private fun detectFinderPatterns(
        binaryBitmap: BinaryBitmap,
        frameWidth: Int,
        frameHeight: Int
    ): DetectionResult? {
        val now = SystemClock.elapsedRealtime()
        /**
         * For example, a search at 1000 ms blocks calls at 1200 ms, and the next one runs at 1300
         * ms or later.
         */
        if (now - lastDetectTime < MIN_DETECT_INTERVAL_MS) return null

        /**
         * The timestamp is set before searching, so a search that throws still starts a new
         * interval.
         */
        lastDetectTime = now
        val alignment = try {
            AlignmentFinder2(binaryBitmap.blackMatrix)
                .findAlignment(frameWidth / 2f, frameHeight / 2f)
        } catch (cause: Exception) {
            WelderexLogApi.exception(TAG, cause)
            null
        }

        WelderexLogApi.info(
            TAG,
            "定位图案探测: 簇数=${alignment?.candidates?.size ?: 0}, " +
                "moduleSizePx=${alignment?.moduleSize}"
        )

        return DetectionResult(result = alignment)
    }

    private fun toBarcodeResult(
        result: Result,
        offsetX: Int,
        offsetY: Int
    ): QrCodeItem {
        // Missing result points give an empty point array instead of failing.
        val points = result.resultPoints ?: emptyArray()

        return QrCodeItem(
            content = result.text,
            pts = points.map {
                PointF(it.x + offsetX, it.y + offsetY)
            }.toTypedArray()
        )
    }

    private fun deliverResults(records: List<QrCodeItem>, image: ImageProxy) {
        if (records.isEmpty()) {
            reportFailure(FailureResult(logFailure = false, modulePxDebug = null))
        } else {
            // Builds the transform from this frame before the handler runs. An exception from
            // resultHandler is caught by analyze and reported as a failure.
            val bounds = transformFactory.getOutputTransform(image)
            resultHandler(ScanResult(records, bounds))
        }
    }

    companion object {
        private const val TAG = "QrCodeImageAnalyzer"

        // 两次定位图案探测的最小间隔
        private const val MIN_DETECT_INTERVAL_MS = 300L

        // 定位图案簇候选的最大数量
        private const val MAX_CONTOURS = 3

        // 单个簇 ROI 占整帧面积上限
        private const val AREA_RATIO_LIMIT = 0.55f

        /**
         * 图像增强 pipeline：[enhance, blockRadius, contrast]。
         * enhance: 1 = gamma → adaptive threshold, 其他 = adaptive threshold only。
         */
        private val ENHANCE_PARAMS = ImageThresholds.KERNELS
    }

    private fun logFrameResolution(image: ImageProxy) {
        // Logs only the first frame seen by this analyzer instance.
        if (hasLoggedResolution) return
        hasLoggedResolution = true
        WelderexLogApi.uLog(
            "QrCodeImageAnalyzer analysis frame resolution: " +
                    "image=${image.width}x${image.height}, " +
                    "cropRect=${image.cropRect}, " +
                    "rotationDegrees=${image.imageInfo.rotationDegrees}"
        )
    }

    // Exceptions from failureHandler are logged and swallowed, so a failure report made from
    // analyze's catch block cannot escape analyze.
    private fun reportFailure(failure: FailureResult) {
        try {
            failureHandler(failure)
        } catch (cause: Exception) {
            WelderexLogApi.exception(TAG, cause)
        }
    }
}
