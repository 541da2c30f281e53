/*
 * Embeds the Huawei scanning fragment in a page as a native component whose view is a vertical
 * LinearLayout. NVLoad returns the empty layout at once and asks for camera permission. Once
 * permission is granted, it waits 200 ms, then mountScanFragment inflates the scan layout, copies
 * the continueScan, scanInterval and scanTypes props into ScanSizeConfig and commits the fragment.
 * albumRecognition and switchFlashlight act only while a fragment is mounted. destroyScan runs
 * from both unmounted and NVBeforeUnload; it sets isDestroyed so pending callbacks stop, cancels
 * the timer and removes the fragment, and its guard makes a repeat call return at once.
 */
package uts.sdk.modules.ytUtsHwscan

import android.app.Activity
import android.os.Build
import android.view.ViewGroup
import android.widget.LinearLayout

import com.alibaba.fastjson.JSONArray
import com.android.UniPlugin_scan_hw.HWSanFragment
import com.android.UniPlugin_scan_hw.HwScanUtil
import com.android.UniPlugin_scan_hw.R
import com.android.UniPlugin_scan_hw.ScanSizeConfig
import com.taobao.weex.annotation.JSMethod
import com.taobao.weex.ui.component.WXComponentProp

import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.Date
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.compareTo
import io.dcloud.uts.component.UTSComponent
import io.dcloud.uts.component.UTSSize
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals
import io.dcloud.uts.setTimeout
import io.dcloud.uts.toString

/**
 * 华为扫码原生组件。
 * 将 `HWSanFragment` 宿主为 `LinearLayout` 子 View 嵌入页面。
 */
open class YtScanComponent(instance: UniSDKInstance, parent: AbsVContainer<*>, componentData: AbsComponentData<*>) : UTSComponent<LinearLayout>(instance, parent, componentData) {
    /**
     * These prop values reach the scanner only when applyScanConfig copies them during
     * mountScanFragment.
     */
    open var continueScan: Boolean = true
    open var scanInterval: Number = 3
    open var scanTypes: UTSArray<String> = UTSArray()

    private var mContentViewRootView: LinearLayout? = null
    private var scanFragment: HWSanFragment? = null
    /**
     * NVLoad sets a new timestamp-based tag each time, so mountScanFragment and destroyScan can
     * find the fragment in the FragmentManager without holding a reference.
     */
    private var fragmentTag: String = ""
    /**
     * Holds the id of the pending mount timer; -1 means none, and destroyScan checks this to
     * decide whether anything is left to tear down.
     */
    private var intervalCode: Number = -1
    /**
     * NVLoad clears this and destroyScan sets it; every async callback checks it so nothing mounts
     * after teardown.
     */
    private var isDestroyed = false

    override fun NVLoad(): LinearLayout {
        isDestroyed = false
        scanFragment = null
        fragmentTag = "yt_hwscan_" + Date.now().toString(10)
        // Throws if the component has no Android context.
        val root = LinearLayout(`$androidContext`!!)
        root.setOrientation(LinearLayout.VERTICAL)
        root.setLayoutParams(LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        mContentViewRootView = root

        val activity = resolveActivity()
        // Without an activity the page gets the empty layout, and scanning never starts.
        if (activity == null) {
            console.log("yt-scan: NVLoad activity is null")
            return root
        }

        val permissions = UTSArray<String>()
        permissions.add("android.permission.CAMERA")

        UTSAndroid.requestSystemPermission(
            activity,
            permissions,
            { _, _ ->
                if (!isDestroyed && mContentViewRootView != null) {
                    intervalCode = setTimeout(fun() {
                        if (!isDestroyed && mContentViewRootView != null) {
                            mountScanFragment(mContentViewRootView!!)
                        }
                    }, 200)
                }
            },
            { _, _ ->
                console.log("用户拒绝了部分权限停止扫描")
            }
        )
        return root
    }

    open fun getTargetSdk(): Number {
        // Any failure gives -1, which albumRecognition treats as below API 33, so it asks for
        // READ_EXTERNAL_STORAGE.
        return try {
            val packageName = `$androidContext`!!.getPackageName()
            `$androidContext`!!.getPackageManager().getApplicationInfo(packageName, 0).targetSdkVersion
        } catch (e: Exception) {
            e.printStackTrace()
            -1
        }
    }

    open fun resolveActivity(): Activity? {
        try {
            if (`$androidContext` != null) {
                // A context that is not an Activity throws ClassCastException here; it is
                // swallowed so the host activity lookup below is tried.
                return `$androidContext`!! as Activity
            }
        } catch (_: Exception) {
            // ignore
        }
        try {
            return UTSAndroid.getUniActivity()
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * 页面卸载时销毁扫码。
     */
    override fun unmounted() {
        // NVBeforeUnload also calls destroyScan; whichever runs second hits the early return.
        destroyScan()
    }

    /**
     * 专用于重写的一些方法
     */
    override fun NVUnloaded() {
    }

    override fun created() {
    }

    override fun NVBeforeLoad() {
    }

    override fun NVLoaded() {
    }

    override fun NVLayouted() {
    }

    override fun NVBeforeUnload() {
        destroyScan()
    }

    override fun NVMeasure(size: UTSSize): UTSSize {
        return size
    }

    // MARK: 相册识别
    @JSMethod(uiThread = false)
    open fun albumRecognition() {
        if (isDestroyed) return
        // Nothing happens before a fragment is mounted, that is, until camera permission is
        // granted and the 200 ms delay has run.
        if (scanFragment == null) return

        val targetSdk = getTargetSdk()
        val permissions = UTSArray<String>()
        // On an API 33 device, an app that targets 33 reads the gallery with READ_MEDIA_IMAGES
        // instead of READ_EXTERNAL_STORAGE.
        if (targetSdk >= Build.VERSION_CODES.TIRAMISU && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // For example, targetSdk 34 on an Android 14 device asks for READ_MEDIA_IMAGES, while
            // targetSdk 32 on the same device asks for READ_EXTERNAL_STORAGE.
            permissions.add("android.permission.READ_MEDIA_IMAGES")
        } else {
            permissions.add("android.permission.READ_EXTERNAL_STORAGE")
        }

        if (permissions.size > 0) {
            console.log("当前targetSdk=" + targetSdk.toString(10) + "  相册权限：" + permissions[0])
        }

        val activity = resolveActivity()
        if (activity != null) {
            UTSAndroid.requestSystemPermission(
                activity,
                permissions,
                { granted, _ ->
                    if (!isDestroyed) {
                        if (granted) {
                            scanFragment?.pictureScanOperation()
                        } else {
                            console.log("没有授权相册权限，停止扫描")
                        }
                    }
                },
                { _, _ ->
                    console.log("用户拒绝了部分权限停止扫描")
                }
            )
        }
    }

    // MARK: 闪光灯
    @JSMethod(uiThread = false)
    open fun switchFlashlight() {
        if (isDestroyed) return
        // Does nothing while no fragment is mounted.
        scanFragment?.switchLight()
    }

    // MARK: WXComponentProp Setter
    @WXComponentProp(name = "continueScan")
    open fun componentSetContinueScan(value: Boolean) {
        // Each prop setter stores the value and then notifies watchers of that prop by name.
        continueScan = value
        `$componentWatchDispatch`("continueScan", value)
    }

    @WXComponentProp(name = "scanInterval")
    open fun componentSetScanInterval(value: Number) {
        scanInterval = value
        `$componentWatchDispatch`("scanInterval", value)
    }

    @WXComponentProp(name = "scanTypes")
    open fun componentSetScanTypes(value: UTSArray<String>) {
        scanTypes = value
        `$componentWatchDispatch`("scanTypes", value)
    }

    // MARK: 嵌入 Fragment
    open fun applyScanConfig() {
        // An empty scanTypes list writes an empty array instead of a list of formats.
        ScanSizeConfig.scanTypes = if (scanTypes.length > 0) {
            // HwScanUtil 使用 fastjson JSONArray
            val jsonArr = JSONArray()
            for (t in scanTypes) {
                jsonArr.add(t)
            }
            HwScanUtil.scanTypeConversion(jsonArr)
        } else {
            intArrayOf()
        }
        ScanSizeConfig.continuou = continueScan
        // toInt truncates, so an interval of 2.7 becomes 2.
        ScanSizeConfig.sleepTime = scanInterval.toInt()
    }

    open fun mountScanFragment(rootView: LinearLayout) {
        if (isDestroyed) return

        val activity = resolveActivity()
        if (activity == null) {
            console.log("yt-scan: activity is null, skip mount")
            return
        }

        if (activity.isFinishing) {
            console.log("yt-scan: activity is finishing, skip mount")
            return
        }

        try {
            // Writes the config first so it is in place before the fragment is created.
            applyScanConfig()

            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )

            val inflater = activity.getLayoutInflater()
            val layoutView = inflater.inflate(R.layout.scan_layout, null)

            // Old children are removed so repeated mounts do not stack layouts.
            rootView.removeAllViews()
            rootView.addView(layoutView, lp)

            val fragment = HWSanFragment(activity)
            fragment.onLightListener = HWScanListener(this)

            val fm = activity.getFragmentManager()
            // A fragment left under this tag by an earlier mount is removed in the same
            // transaction that adds the new one.
            val old = fm.findFragmentByTag(fragmentTag)

            fm.beginTransaction().apply {
                if (old != null) remove(old)
                // The fragment goes into the fl_scan container of the layout just inflated.
                replace(R.id.fl_scan, fragment, fragmentTag)
                // commitAllowingStateLoss lets the commit go through even after the activity has
                // saved its state, where commit would throw.
                commitAllowingStateLoss()
            }

            // Assigned only after the commit, so if anything above throws, scanFragment keeps its
            // previous value.
            scanFragment = fragment
        } catch (e: Exception) {
            e.printStackTrace()
            console.log("yt-scan: mountScanFragment failed")
        }
    }

    open fun destroyScan() {
        // Returns early only when an earlier call has finished: destroyed, no fragment and no
        // pending timer.
        if (isDestroyed && scanFragment == null && numberEquals(intervalCode, -1)) return

        // Set first so permission and timer callbacks that run later see it and skip mounting.
        isDestroyed = true
        clearTimeout(intervalCode)
        intervalCode = -1

        try {
            val fragment = scanFragment
            val activity = resolveActivity()
            // Scanning is paused and released before the fragment is removed.
            fragment?.pauseAndReleaseSafely()

            // A missing or finishing activity gets no fragment transaction; the fragment only
            // releases its resources.
            if (activity == null || activity.isFinishing) {
                fragment?.releaseResources()
            } else {
                val fm = activity.getFragmentManager()
                var frag = fragment
                // With no held reference, a fragment still registered under the tag is looked up
                // and removed.
                if (frag == null && fragmentTag.isNotEmpty()) {
                    frag = fm.findFragmentByTag(fragmentTag) as HWSanFragment?
                }
                if (frag != null) {
                    fm.beginTransaction().apply {
                        remove(frag)
                        commitAllowingStateLoss()
                    }
                    try {
                        // Runs the removal now, so it completes before the views are cleared
                        // below; a failure here is ignored.
                        fm.executePendingTransactions()
                    } catch (_: Exception) {
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Cleared even if teardown threw, so a later call can reach the early return.
        scanFragment = null

        mContentViewRootView?.let { root ->
            try {
                // Removes the inflated scan layout; errors are ignored so teardown always
                // finishes.
                root.removeAllViews()
            } catch (_: Exception) {
            }
        }
    }
}
