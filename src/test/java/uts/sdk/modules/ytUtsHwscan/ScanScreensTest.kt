/*
 * Robolectric tests for the three camera entry points, scanActionByJs, customScanByJs and
 * multiCodeScannByJs, each started from a host activity that Device builds with chosen
 * permissions. A test calls an entry point, takes the screen it started from the host, shows that
 * screen's camera view an image of a code and then checks what the callbacks put into the shared
 * results list. Where one final answer is expected, the screen's result is first handed back to
 * the host, through Device.close or finish, before results is read. Format names differ by entry
 * point: scanAction reports "QR" and "EAN-13", customScan "QRCODE" and "EAN13".
 */
package uts.sdk.modules.ytUtsHwscan

import android.Manifest
import android.app.Activity
import android.hardware.Camera
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.android.UniPlugin_scan_hw.CustomizedActivity
import com.android.UniPlugin_scan_hw.HwScanUtil
import com.android.UniPlugin_scan_hw.MulitiprocessorActivity
import com.android.UniPlugin_scan_hw.R
import com.huawei.hms.ml.scan.HmsScan
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ScanScreensTest {
    /**
     * Every value a success or result callback passes lands here in call order; JUnit makes a new
     * instance for each test, so the list starts empty every time.
     */
    private val results = mutableListOf<Any?>()
    private val qr = Device.code("hello")
    private val ean = Device.code("4006381333931", HmsScan.EAN13_SCAN_TYPE, 300, 150)

    /**
     * A null scanTypes leaves the option unset, while an empty list sends an empty UTS array;
     * album likewise stays null unless it is given.
     */
    private fun scan(host: Activity, scanTypes: List<String>? = null, album: Boolean? = null) = scanActionByJs(ScanApiOptionsJSONObject().apply {
        params = ScanParams(album = album, scanTypes = scanTypes?.let { _uA(*it.toTypedArray()) })
        success = UTSCallback { results.add(it) }
    })

    @Test
    fun scanActionReturnsTheCodeTheDefaultScreenSees() {
        val host = Device.host(Manifest.permission.CAMERA)
        // Types stay from an earlier call; an empty list means all of them.
        scan(host, emptyList())
        val (request, screen) = Device.screen(host)!!
        assertEquals(100, request.requestCode)
        Device.see(Device.remoteView(screen), qr)
        assertTrue(screen.isFinishing)
        Device.close(host, request, screen)
        val result = results.single() as ScanResult
        assertEquals(listOf("hello", "QR", ""), listOf(result.result, result.formatValue, result.path))
    }

    @Test
    fun scanActionLooksOnlyForTheGivenTypes() {
        val host = Device.host(Manifest.permission.CAMERA)
        scan(host, listOf("EAN-13"))
        val (request, screen) = Device.screen(host)!!
        Device.see(Device.remoteView(screen), qr)
        // The QR frame is not an allowed type, so the screen keeps waiting, and only the EAN frame
        // after it gives a result.
        assertFalse(screen.isFinishing)
        Device.see(Device.remoteView(screen), ean)
        Device.close(host, request, screen)
        assertEquals("4006381333931" to "EAN-13", (results.single() as ScanResult).let { it.result to it.formatValue })
    }

    @Test
    fun scanActionOpensNothingWithoutThePermissions() {
        // Three hosts in turn: no permissions; camera only with the album on; camera plus
        // READ_MEDIA_IMAGES with the album on. Only the last one starts a screen.
        val denied = Device.host()
        scan(denied)
        assertNull(Device.screen(denied))
        // With album on, reading the storage must be allowed as well.
        val host = Device.host(Manifest.permission.CAMERA)
        scan(host, album = true)
        assertNull(Device.screen(host))
        // From Android 13 that is READ_MEDIA_IMAGES.
        val photos = Device.host(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        scan(photos, album = true)
        assertNotNull(Device.screen(photos))
        assertTrue(results.isEmpty())
    }

    /**
     * scanInterval 2 is the wait that the continuous test later advances the looper by; the
     * handler stores (result, formatValue) pairs instead of the result object.
     */
    private fun customScan(host: Activity, album: Boolean, continuous: Boolean, sound: Boolean = false) = customScanByJs(CustomScanOptionsJSONObject().apply {
        this.album = album
        scanTitle = "Tickets"
        isSound = sound
        showLightBtn = false
        scanContinue = continuous
        scanInterval = 2
        scanResultHandler = UTSCallback { results.add((it as CustomScanResult).let { r -> r.result to r.formatValue }) }
    })

    @Test
    fun customScanShowsItsOptionsAndReturnsOneCode() {
        val host = Device.host(Manifest.permission.CAMERA)
        customScan(host, album = false, continuous = false)
        val (request, screen) = Device.screen(host)!!
        assertEquals("Tickets", screen.findViewById<TextView>(R.id.tv_title).text)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.im_select_potho).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.flush_btn).visibility)
        Device.see(Device.remoteView(screen), qr)
        assertTrue(screen.isFinishing)
        Device.close(host, request, screen)
        assertEquals(listOf("hello" to "QRCODE"), results)
    }

    @Test
    fun customScanScansOnWhenItsScreenIsRecreated() {
        val host = Device.host(Manifest.permission.CAMERA)
        customScan(host, album = false, continuous = false)
        // recreate() destroys this screen and builds a new one from the same intent, and the frame
        // goes to the new instance's view, so the screen has to set up its scan again on
        // recreation for it to finish.
        val screen = Robolectric.buildActivity(CustomizedActivity::class.java, shadowOf(host).nextStartedActivityForResult.intent).setup().recreate().get()
        Device.see(Device.remoteView(screen), qr)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun customScanSoundsTheToneInEverySession() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // EMULATE makes calls made in a wrong player state behave as on a device instead of being
        // ignored, so a player left stopped or released by the first session would show isPlaying
        // false in the second.
        shadowOf(HwScanUtil.mediaPlayer).invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE
        val host = Device.host(Manifest.permission.CAMERA)
        // Two sessions on one host, because the shared HwScanUtil.mediaPlayer has to play again
        // after the first screen is destroyed.
        repeat(2) {
            customScan(host, album = false, continuous = false, sound = true)
            val screen = Robolectric.buildActivity(CustomizedActivity::class.java, shadowOf(host).nextStartedActivityForResult.intent).setup()
            Device.see(Device.remoteView(screen.get()), qr)
            assertTrue(HwScanUtil.mediaPlayer.isPlaying)
            screen.pause().stop().destroy()
        }
    }

    @Test
    fun customScanInContinuousModeSendsEachCodeAfterTheInterval() {
        val host = Device.host(Manifest.permission.CAMERA)
        // A second session must not get each code twice.
        customScan(host, album = false, continuous = true)
        // The first session is opened and closed without seeing a code; it only leaves state
        // behind for the second.
        Device.screen(host)!!.let { (request, first) -> Device.close(host, request, first) }
        customScan(host, album = false, continuous = true)
        val (_, screen) = Device.screen(host)!!
        val view = Device.remoteView(screen)
        Device.see(view, qr)
        // The EAN frame comes right after the QR one, inside the 2-second interval, so it is
        // dropped and results still holds one pair.
        Device.see(view, ean)
        assertEquals(listOf("hello" to "QRCODE"), results)
        // Advancing the main looper by the interval lets the next code through, and the same EAN
        // frame is now reported once.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        Device.see(view, ean)
        assertEquals(listOf("hello" to "QRCODE", "4006381333931" to "EAN13"), results)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun customScanDecodesAPickedPhoto() {
        val host = Device.host(Manifest.permission.CAMERA)
        customScan(host, album = true, continuous = false)
        val (request, screen) = Device.screen(host)!!
        screen.findViewById<View>(R.id.im_select_potho).performClick()
        Device.pick(screen, Device.file(qr))
        Device.close(host, request, screen)
        assertEquals(listOf("hello" to "QRCODE"), results)
    }

    private fun multiScan(host: Activity, selectOne: Boolean, facing: String? = null, types: List<String>? = null): MulitiprocessorActivity {
        // Camera 0 faces back and camera 1 faces front, so getLastOpenedCameraId tells which one
        // the screen opened: 0 by default, 1 for "front".
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { this.facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { this.facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        multiCodeScannByJs(MulitiCodeOptionsJSONObject().apply {
            isSelectOne = selectOne
            isSound = false
            mulitiCodeMes = "Pick one"
            cameraFacing = facing
            scanTypes = types?.let { _uA(*it.toTypedArray()) }
            scanResultHandler = UTSCallback { results.add(it) }
        })
        val screen = Device.screen(host)!!.second as MulitiprocessorActivity
        val holder = shadowOf(screen.findViewById<SurfaceView>(R.id.surfaceView)).fakeSurfaceHolder
        // Robolectric never creates a surface, so every callback on the fake holder is told by
        // hand that it exists; the tests use screen.camera!! right after, so the camera must be
        // open by this point.
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        return screen
    }

    private val twoCodes = Device.twoCodes()

    /**
     * Delivers the screen's result code and intent to the host as its activity result, with the
     * screen's own intent as the request, and then runs pending work so the handler fires.
     */
    private fun finish(host: Activity, screen: Activity) {
        shadowOf(host).receiveResult(screen.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        Device.idle()
    }

    @Test
    fun multiCodeScannReturnsEveryCodeOfTheFrame() {
        val host = Device.host(Manifest.permission.CAMERA)
        val screen = multiScan(host, selectOne = false)
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        Device.see(screen, twoCodes, screen.camera!!)
        assertTrue(screen.isFinishing)
        finish(host, screen)
        // Without selectOne, every code of the frame comes back at once as one list; it is
        // compared as a set so that only which codes came back is checked.
        assertEquals(setOf("first", "second"), (results.single() as List<*>).toSet())
    }

    @Test
    fun multiCodeScannLetsTheUserChooseOneCode() {
        val host = Device.host(Manifest.permission.CAMERA)
        val screen = multiScan(host, selectOne = true, facing = "front")
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        Device.see(screen, twoCodes, screen.camera!!)
        assertEquals("Pick one", screen.findViewById<TextView>(R.id.tv_message).text)
        val choices = screen.findViewById<LinearLayout>(R.id.result_layout)
        fun buttons() = (0 until choices.childCount).map { choices.getChildAt(it) as Button }
        assertEquals(setOf("first", "second", "Cancel"), buttons().map { it.text.toString() }.toSet())
        screen.findViewById<View>(R.id.scan_result_cancel).performClick()
        // Cancel hides the choices and scanning goes on, so the same frame brings them back.
        assertEquals(View.GONE, choices.visibility)
        Device.see(screen, twoCodes, screen.camera!!)
        buttons().first { it.text == "second" }.performClick()
        finish(host, screen)
        assertEquals(listOf(listOf("second")), results)
    }

    @Test
    fun multiCodeScannLooksOnlyForTheGivenTypesInFramesAndPhotos() {
        val host = Device.host(Manifest.permission.CAMERA)
        val screen = multiScan(host, selectOne = true, types = listOf("EAN-13"))
        Device.see(screen, twoCodes, screen.camera!!)
        // Under the EAN-13 filter this frame yields nothing, so the screen stays open.
        assertFalse(screen.isFinishing)
        screen.findViewById<View>(R.id.img_btn).performClick()
        Device.pick(screen, Device.file(ean))
        finish(host, screen)
        assertEquals(listOf(listOf("4006381333931")), results)
    }
}
