/*
 * Hosts a camera scanning view from the scan kit inside a fragment, configured from ScanSizeConfig
 * values, and reports each decoded code to an OnLightListener as a JSON object with the raw text
 * and a format label. The RemoteView is built in onCreate, or again in onViewCreated if the
 * activity was missing then. It is then placed in the layout's rim container with a flash button,
 * a sized scan frame and an optional animated scan line. Fragment lifecycle callbacks and the
 * public remote* methods forward to the RemoteView. Once isRemoteReleased is set, results, starts
 * and resumes are ignored. Gallery images return through onActivityResult and are decoded with the
 * same format set.
 */
package com.android.UniPlugin_scan_hw

import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import com.alibaba.fastjson.JSONObject
import com.huawei.hms.hmsscankit.RemoteView
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions

import java.io.IOException

class HWSanFragment(private val context: Context? = null) : Fragment() {

    companion object {
        private const val REQUEST_CODE_PHOTO = 4371
        private const val TAG = "HWSanFragment"
    }

    @Volatile
    private var isRemoteReleased = false
    
    private lateinit var frameLayout: FrameLayout
    private lateinit var flushBtn: ImageView
    /**
     * Null until initializeRemoteView builds it and again after releaseRemoteViewOnce, so each use
     * goes through ?. or a captured non-null copy.
     */
    private var remoteView: RemoteView? = null
    private var viewLine: View? = null
    private var scanTypes: List<Int>? = null
    /**
     * Index 0 is shown while the light is on and index 1 while it is off; see
     * updateFlashButtonIcon.
     */
    private val flashIcons: IntArray = intArrayOf(
        R.drawable.flashlight_on,
        R.drawable.flashlight_off
    )
    /**
     * Both values are read once, when the fragment is constructed, so later changes to
     * ScanSizeConfig do not affect this instance. sleepTime is in seconds.
     */
    private var isContinuousScan: Boolean = ScanSizeConfig.continuou
    private var sleepTime = ScanSizeConfig.sleepTime
    /**
     * Bound to the looper of the thread that constructs the fragment. It only carries the delayed
     * resume for continuous mode, and both release paths clear every pending message.
     */
    private val handler = Handler()

    /**
     * Callbacks to the host: light state changes, light visibility hints from the scanner, decoded
     * results, and recognition() when a picked image yields no code or cannot be read.
     */
    interface OnLightListener {
        fun onLightStatusChanged(isOn: Boolean)
        fun onLightVisible(visible: Boolean)
        fun onScanResult(result: JSONObject)
        fun recognition()
    }

    var onLightListener: OnLightListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initializeRemoteView(savedInstanceState)
    }

    /**
     * Returns without building anything when the fragment has no activity yet; onViewCreated
     * retries in that case. Every option is set before build(), and the callbacks are attached
     * before the view's own onCreate is forwarded.
     */
    private fun initializeRemoteView(savedInstanceState: Bundle?) {
        val activity = activity ?: return
        val builder = RemoteView.Builder()
        builder.setContext(activity)
        builder.enableReturnBitmap()
        setScanFormat(builder)
        builder.setContinuouslyScan(isContinuousScan)
        setBoundingBoxIfNeeded(builder)
        remoteView = builder.build()
        setupRemoteViewCallbacks()
        remoteView?.onCreate(savedInstanceState)
    }

    /**
     * Picks the builder overload by how many types ScanSizeConfig lists. None falls back to the
     * fixed 8191 constant, one is passed alone, and more are passed as the first type plus a copy
     * of the whole list as varargs.
     */
    private fun setScanFormat(builder: RemoteView.Builder) {
        when {
            ScanSizeConfig.scanTypes.size == 0 -> {
                builder.setFormat(8191)
            }
            ScanSizeConfig.scanTypes.size == 1 -> {
                builder.setFormat(ScanSizeConfig.scanTypes[0])
            }
            else -> {
                builder.setFormat(
                    ScanSizeConfig.scanTypes[0],
                    *ScanSizeConfig.scanTypes.copyOf()
                )
            }
        }
    }

    /**
     * Restricts recognition to a box only when both configured dimensions are positive; for
     * example, scanWeight 600 with scanHeight 0 leaves the whole preview active. Top and bottom
     * are shifted down by 300, while left and right are used as given.
     */
    private fun setBoundingBoxIfNeeded(builder: RemoteView.Builder) {
        if (ScanSizeConfig.scanWeight > 0 && ScanSizeConfig.scanHeight > 0) {
            val rect = Rect()
            rect.left = ScanSizeConfig.left
            rect.right = ScanSizeConfig.right
            rect.top = ScanSizeConfig.top + 300
            rect.bottom = ScanSizeConfig.bottom + 300
            builder.setBoundingBox(rect)
        }
    }

    private fun setupRemoteViewCallbacks() {
        // Only the first result of each callback batch is processed; the rest are dropped.
        remoteView?.let { view ->
            view.setOnResultCallback { results ->
                if (!isRemoteReleased) {
                    results.firstOrNull()?.let { scanResult ->
                        processScanResult(scanResult)
                    }
                }
            }
            view.setOnLightVisibleCallback { visible ->
                if (!isRemoteReleased) {
                    onLightListener?.onLightVisible(visible)
                }
            }
        }
    }

    /**
     * The result is delivered before scanning pauses, and the resume posted afterwards rechecks
     * the released flag. For example, sleepTime 2 posts it 2000 ms later, and a release in between
     * cancels it.
     */
    private fun processScanResult(scanResult: HmsScan) {
        if (!isRemoteReleased) {
            val results = createResultObject(scanResult, "")
            onLightListener?.onScanResult(results)
            
            // In continuous mode, wait sleepTime seconds before scanning again
            if (isContinuousScan) {
                remoteView?.pauseContinuouslyScan()
                handler.postDelayed({
                    if (!isRemoteReleased) {
                        remoteView?.resumeContinuouslyScan()
                    }
                }, sleepTime * 1000L)
            }
        }
    }

    /**
     * code holds the raw decoded text and formatValue holds the label that HwScanUtil derives from
     * the scan.
     */
    private fun createResultObject(scanResult: HmsScan, path: String): JSONObject {
        val results = JSONObject()
        results["code"] = scanResult.originalValue
        results["formatValue"] = HwScanUtil.scanTypeFormat(scanResult)
        return results
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_h_w_san_fragment, container, false)

    /**
     * If onCreate ran before an activity was attached, the RemoteView is built here instead. If it
     * still cannot be built, none of the views below are set up.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        if (remoteView == null) {
            initializeRemoteView(savedInstanceState)
        }
        
        val rv = remoteView ?: return
        initializeViews(view, rv)
        setupFlashButton(rv)
        setupScanArea(view)
        setupScanLine(view)
    }

    /**
     * The RemoteView outlives the view hierarchy, so after the view is recreated it may still sit
     * in the old container. It is detached first because addView throws IllegalStateException for
     * a child that already has a parent.
     */
    private fun initializeViews(view: View, rv: RemoteView) {
        frameLayout = view.findViewById(R.id.rim)
        if (rv.parent != null) {
            (rv.parent as? ViewGroup)?.removeView(rv)
        }
        frameLayout.addView(
            rv,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        )
        flushBtn = view.findViewById(R.id.flush_btn)
    }

    /**
     * The listener captures rv, so it keeps using that instance. The released check stops it from
     * toggling the light of a destroyed view.
     */
    private fun setupFlashButton(rv: RemoteView) {
        flushBtn.setOnClickListener {
            if (!isRemoteReleased) {
                rv.switchLight()
                updateFlashButtonIcon(rv)
                onLightListener?.onLightStatusChanged(rv.lightStatus)
            }
        }
    }

    private fun updateFlashButtonIcon(rv: RemoteView) {
        flushBtn.setImageResource(
            when {
                rv.lightStatus -> flashIcons[0]
                else -> flashIcons[1]
            }
        )
    }

    /**
     * scan_area must sit in a RelativeLayout, otherwise the cast throws ClassCastException. The
     * size and margin are applied even when showScanFrame hides the frame with GONE.
     */
    private fun setupScanArea(view: View) {
        val scanAreaLayout = view.findViewById<ImageView>(R.id.scan_area)
        val layoutParams = scanAreaLayout.layoutParams as RelativeLayout.LayoutParams
        layoutParams.width = ScanSizeConfig.scanWeight
        layoutParams.height = ScanSizeConfig.scanHeight 
        layoutParams.topMargin = ScanSizeConfig.top
        scanAreaLayout.layoutParams = layoutParams
        scanAreaLayout.visibility = if (ScanSizeConfig.showScanFrame) View.VISIBLE else View.GONE
    }

    private fun setupScanLine(view: View) {
        if (!ScanSizeConfig.showScanLine) return
        
        viewLine = view.findViewById<View>(R.id.view_scan_line).apply {
            visibility = View.VISIBLE
            // Color.parseColor throws IllegalArgumentException if scanLineColor is not a
            // recognised color string.
            setBackgroundColor(Color.parseColor(ScanSizeConfig.scanLineColor))
            
            val layoutParams = layoutParams as RelativeLayout.LayoutParams
            // The line is 8 dp narrower than the frame and starts 2 dp below its top. At density
            // 2.0, a 600 px frame gives a 584 px line.
            layoutParams.width = ScanSizeConfig.scanWeight - dip2px(8F)
            layoutParams.topMargin = ScanSizeConfig.top + dip2px(2F)
            setLayoutParams(layoutParams)
            
            val animation = createScanLineAnimation()
            animation.start()
            setAnimation(animation)
        }
    }

    /**
     * Moves the line down by scanHeight minus 4 dp and back again, forever, at constant speed.
     * With the 2 dp top offset, the line stays 2 dp inside the frame at both ends.
     * lineAnimationDuration is in seconds, so 1.5 gives 1500 ms per pass.
     */
    private fun createScanLineAnimation() : TranslateAnimation {
        return TranslateAnimation(
            0.0F, 0.0F, 0.0F,
            (ScanSizeConfig.scanHeight - dip2px(4F)).toFloat()
        ).apply {
            duration = (ScanSizeConfig.lineAnimationDuration * 1000).toLong()
            repeatCount = Animation.INFINITE
            repeatMode = Animation.REVERSE
            interpolator = LinearInterpolator()
        }
    }

    fun switchLight() {
        remoteView?.let { view ->
            if (!isRemoteReleased) {
                view.switchLight()
                onLightListener?.onLightStatusChanged(view.lightStatus)
            }
        }
    }

    fun pauseContinuousScan() {
        remoteView?.pauseContinuouslyScan()
    }

    fun resumeContinuousScan() {
        if (!isRemoteReleased) {
            remoteView?.resumeContinuouslyScan()
        }
    }

    /**
     * Host-driven lifecycle forwarding. Start and resume are refused after release, while pause
     * and stop do nothing then because remoteView is already null.
     */
    fun remotePause() {
        remoteView?.onPause()
    }

    fun remoteStop() {
        remoteView?.onStop()
    }

    fun remoteResume() {
        if (!isRemoteReleased) {
            remoteView?.onResume()
        }
    }

    fun remoteStart() {
        if (!isRemoteReleased) {
            remoteView?.onStart()
        }
    }

    /**
     * Opens the system image picker; the chosen image comes back through onActivityResult with
     * REQUEST_CODE_PHOTO.
     */
    fun pictureScanOperation() {
        if (!isRemoteReleased && activity != null) {
            val intent = Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            )
            intent.setDataAndType(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "image/*"
            )
            startActivityForResult(intent, REQUEST_CODE_PHOTO)
        }
    }

    /**
     * Cancels pending resumes, stops the scan line, and pauses and stops the scanner without
     * destroying it. Exceptions from the view are swallowed so the listener is still cleared, and
     * results have no receiver until the host sets onLightListener again.
     */
    fun pauseAndReleaseSafely() {
        handler.removeCallbacksAndMessages(null)
        try {
            viewLine?.clearAnimation()
            remoteView?.onPause()
            remoteView?.onStop()
        } catch (_: Exception) {
        }
        onLightListener = null
    }

    /**
     * Full teardown for the host: the pause step first, then the one-time destroy.
     */
    fun releaseResources() {
        pauseAndReleaseSafely()
        releaseRemoteViewOnce()
    }

    /**
     * Sets the flag before any teardown. A later call, such as onDestroy after releaseResources,
     * therefore returns at once, and callbacks that arrive during teardown already see the view as
     * released. Each step has its own try, so a failing onDestroy still lets the view be detached
     * and nulled.
     */
    private fun releaseRemoteViewOnce() {
        if (isRemoteReleased) return
        isRemoteReleased = true
        handler.removeCallbacksAndMessages(null)
        try {
            viewLine?.clearAnimation()
            remoteView?.onStop()
            remoteView?.onDestroy()
        } catch (_: Exception) {
        }
        try {
            (remoteView?.parent as? ViewGroup)?.removeView(remoteView)
        } catch (_: Exception) {
        }
        remoteView = null
        onLightListener = null
    }

    override fun onStart() {
        super.onStart()
        if (!isRemoteReleased) {
            remoteView?.onStart()
        }
    }

    override fun onResume() {
        super.onResume()
        if (!isRemoteReleased) {
            remoteView?.onResume()
        }
    }

    /**
     * Still forwarded after release, where remoteView is null and the call does nothing.
     * Exceptions from the view are ignored.
     */
    override fun onPause() {
        super.onPause()
        try {
            remoteView?.onPause()
        } catch (_: Exception) {
        }
    }

    override fun onStop() {
        super.onStop()
        try {
            remoteView?.onStop()
        } catch (_: Exception) {
        }
    }

    /**
     * Does nothing more if releaseResources already ran, because of the flag.
     */
    override fun onDestroy() {
        releaseRemoteViewOnce()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles only the gallery request, and only when an Intent came back; resultCode is not
        // examined.
        if (!isRemoteReleased && requestCode == REQUEST_CODE_PHOTO && data != null) {
            val currentActivity = activity ?: return
            try {
                // An IOException from reading the image is reported as recognition(). Other
                // exceptions are not caught here.
                val mPicture = MediaStore.Images.Media.getBitmap(
                    currentActivity.contentResolver,
                    data.data
                )
                if (mPicture != null) {
                    // Builds photo-mode options with the same type selection as setScanFormat, so
                    // picked images and live scanning accept the same formats.
                    val options = HmsScanAnalyzerOptions.Creator().let { creator ->
                        creator.setPhotoMode(true)
                        when {
                            ScanSizeConfig.scanTypes.size == 0 -> {
                                creator.setHmsScanTypes(8191)
                            }
                            ScanSizeConfig.scanTypes.size == 1 -> {
                                creator.setHmsScanTypes(ScanSizeConfig.scanTypes[0])
                            }
                            else -> {
                                creator.setHmsScanTypes(
                                    ScanSizeConfig.scanTypes[0],
                                    *ScanSizeConfig.scanTypes.copyOf()
                                )
                            }
                        }
                        creator.create()
                    }
                    val res = ScanUtil.decodeWithBitmap(currentActivity, mPicture, options)
                    // Only the first decoded code is reported. A null or empty array counts as no
                    // recognition.
                    if (res != null && res.isNotEmpty()) {
                        onLightListener?.onScanResult(createResultObject(res[0], ""))
                    } else {
                        onLightListener?.recognition()
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                onLightListener?.recognition()
            }
        }
    }

    /**
     * Rounds dp to pixels by adding 0.5 before truncating; at density 2.75, 2 dp gives 5.5 + 0.5 =
     * 6 px.
     */
    private fun dip2px(dpValue: Float): Int = 
        (0.5F + dpValue * resources.displayMetrics.density).toInt()
}
