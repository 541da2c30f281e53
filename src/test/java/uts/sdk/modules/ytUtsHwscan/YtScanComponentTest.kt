/*
 * Robolectric tests of YtScanComponent mounted on a host activity. load sets continuous scanning,
 * a 2-second interval and the QR type, puts the view into the host and lets 200 ms of main-looper
 * work run. Frames reach the camera view through Device, and every event the component emits is
 * recorded with its name and payload, so the tests compare one ordered list.
 */
package uts.sdk.modules.ytUtsHwscan

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import com.alibaba.fastjson.JSONObject
import com.android.UniPlugin_scan_hw.R
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts._uA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class YtScanComponentTest {
    private val events = mutableListOf<Pair<String, Any?>>()
    private val qr = Device.code("hello")

    private fun load(host: Activity, continueScan: Boolean): YtScanComponent {
        val component = YtScanComponent(UniSDKInstance(host), AbsVContainer<Any>(), AbsComponentData<Any>())
        // A JSON payload is flattened to "code formatValue"; any other payload is kept as it is.
        component.eventListener = { event, data -> events.add(event to if (data is JSONObject) data.getString("code") + " " + data.getString("formatValue") else data) }
        component.componentSetContinueScan(continueScan)
        // The bridge may hand a number over as a Double.
        component.componentSetScanInterval(2.0)
        component.componentSetScanTypes(_uA("QR"))
        host.setContentView(component.NVLoad())
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        return component
    }

    @Test
    fun theMountedScannerEmitsEachEventToThePage() {
        val host = Device.host(*Device.ALL_PERMISSIONS)
        val component = load(host, continueScan = true)
        val view = Device.remoteView(host)
        Device.see(view, qr)
        Device.see(view, qr)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        Device.see(view, Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) })
        Device.see(view, qr)
        component.albumRecognition()
        Device.pick(host, Device.file(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }))
        component.switchFlashlight()
        host.findViewById<View>(R.id.flush_btn).performClick()
        // The list reads in order. The first QR gives lightVisible false and its scanResult, and
        // the second QR, inside the 2-second interval, gives no event at all. After the interval,
        // a black frame gives lightVisible true, and the next QR gives false plus a result. A
        // photo without a code gives recognition null, and the two flashlight switches give true,
        // then false.
        assertEquals(listOf(
            "lightVisible" to false, "scanResult" to "hello QRCODE",
            "lightVisible" to true, "lightVisible" to false, "scanResult" to "hello QRCODE",
            "recognition" to null, "lightStatusChanged" to true, "lightStatusChanged" to false
        ), events)
    }

    @Test
    fun albumRecognitionEmitsTheCodeOfThePhoto() {
        val host = Device.host(*Device.ALL_PERMISSIONS)
        load(host, continueScan = false).albumRecognition()
        Device.pick(host, Device.file(qr))
        assertEquals(listOf("scanResult" to "hello QRCODE"), events)
    }

    @Test
    fun afterUnmountingFramesGiveNothing() {
        val host = Device.host(*Device.ALL_PERMISSIONS)
        val component = load(host, continueScan = true)
        val view = Device.remoteView(host)
        component.NVBeforeUnload()
        component.unmounted()
        // Frames after unloading give no event, and the camera view is gone from the window.
        Device.see(view, qr)
        assertEquals(emptyList<Any>(), events)
        assertNull(Device.remoteView(host.window.decorView))
    }

    @Test
    fun withoutTheCameraNothingMounts() {
        val host = Device.host()
        load(host, continueScan = true)
        // Without the camera permission the component adds no camera view.
        assertNull(Device.remoteView(host.window.decorView))
    }
}
