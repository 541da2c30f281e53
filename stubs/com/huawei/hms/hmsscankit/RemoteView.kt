// Stand-in for Huawei Scan Kit's RemoteView, which no registry serves. The camera is a device and
// is not rebuilt: the view takes its preview frames through onPreviewFrame, decodes each with
// ScanUtil's ZXing path and reports the codes it finds.
package com.huawei.hms.hmsscankit

import android.app.Activity
import android.graphics.Rect
import android.hardware.Camera
import android.os.Bundle
import android.widget.FrameLayout
import com.google.zxing.PlanarYUVLuminanceSource
import com.huawei.hms.ml.scan.HmsScan

class RemoteView private constructor(
    activity: Activity,
    private val scanTypes: Int,
    private val continuouslyScan: Boolean,
    private val boundingBox: Rect?
) : FrameLayout(activity), Camera.PreviewCallback {

    fun interface OnResultCallback {
        fun onResult(results: Array<HmsScan>)
    }

    fun interface OnLightVisibleCallback {
        fun onVisibleChanged(visible: Boolean)
    }

    var lightStatus = false
        private set
    private var resumed = false
    private var scanPaused = false
    private var destroyed = false
    private var resultCallback: OnResultCallback? = null
    private var lightVisibleCallback: OnLightVisibleCallback? = null

    fun setOnResultCallback(callback: OnResultCallback) {
        resultCallback = callback
    }

    fun setOnLightVisibleCallback(callback: OnLightVisibleCallback) {
        lightVisibleCallback = callback
    }

    fun switchLight() {
        lightStatus = !lightStatus
    }

    fun pauseContinuouslyScan() {
        scanPaused = true
    }

    fun resumeContinuouslyScan() {
        scanPaused = false
    }

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onStop() {}

    fun onResume() {
        resumed = true
    }

    fun onPause() {
        resumed = false
    }

    fun onDestroy() {
        destroyed = true
    }

    /** One NV21 preview frame; its size is the camera's preview size. */
    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        if (!resumed || scanPaused || destroyed) return
        val size = camera.parameters.previewSize
        val box = Rect(0, 0, size.width, size.height)
        if (boundingBox != null) box.intersect(boundingBox)
        val source = PlanarYUVLuminanceSource(data, size.width, size.height, box.left, box.top, box.width(), box.height(), false)
        val luminance = source.matrix
        lightVisibleCallback?.onVisibleChanged(luminance.sumOf { it.toInt() and 0xff } < DARK * luminance.size)
        val results = ScanUtil.decode(source, scanTypes)
        if (results.isEmpty()) return
        if (!continuouslyScan) scanPaused = true
        resultCallback?.onResult(results)
    }

    class Builder {
        private var activity: Activity? = null
        private var scanTypes = 8191
        private var continuouslyScan = false
        private var boundingBox: Rect? = null

        fun setContext(activity: Activity) = apply { this.activity = activity }

        /** The stand-in returns no frame bitmap with a result. */
        fun enableReturnBitmap() = this

        fun setFormat(type: Int, vararg moreTypes: Int) = apply {
            scanTypes = moreTypes.fold(type) { all, next -> all or next }
        }

        fun setContinuouslyScan(continuouslyScan: Boolean) = apply { this.continuouslyScan = continuouslyScan }
        fun setBoundingBox(rect: Rect) = apply { boundingBox = rect }
        fun build() = RemoteView(activity!!, scanTypes, continuouslyScan, boundingBox)
    }

    private companion object {
        /** Mean luminance below which a frame counts as dark and the light button is offered. */
        const val DARK = 60
    }
}
