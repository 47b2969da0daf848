package welderex.hub

import androidx.camera.view.transform.OutputTransform

/**
 * The codes read from one frame, and the frame's coordinate system, which maps their points onto
 * the preview.
 */
class ScanResult(val candidates: List<QrCodeItem>, val imageSize: OutputTransform)
