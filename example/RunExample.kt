// The example: plays the uni-app host under Robolectric and starts one job of the plug-in with the
// input given in -Dexample.args (see README.md), then prints what the job's callbacks receive.
import android.app.Activity
import android.graphics.BitmapFactory
import android.hardware.Camera
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.android.UniPlugin_scan_hw.MulitiprocessorActivity
import com.android.UniPlugin_scan_hw.R
import com.huawei.hms.hmsscankit.RemoteView
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import uts.sdk.modules.ytUtsHwscan.*
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Runs one job per JUnit run. run reads the job name, the name=value options and the inputs from
 * the example.args system property, then calls the matching ...ByJs entry point with options built
 * from them. For the jobs that open a screen or mount a view, it then drives that screen through
 * Device, using the inputs as the images the camera sees.
 */
@RunWith(RobolectricTestRunner::class)
class RunExample {
    /**
     * Set at the start of run, before any job, because screen and component read it and must only
     * be called after that.
     */
    private lateinit var host: Activity
    /**
     * Holds every argument shaped like name=value, keyed by name; with a repeated name, associate
     * keeps the last value.
     */
    private lateinit var options: Map<String, String>

    /**
     * Prints the callback payload as fastjson JSON text; a null value prints as null.
     */
    private fun show(name: String, value: Any?) = println("$name: " + JSON.toJSONString(value))

    /**
     * Example: types=QR,EAN-13 gives a UTSArray of QR and EAN-13 in that order; without a types
     * option it returns null, so the option stays unset.
     */
    private fun types() = options["types"]?.split(",")?.let { UTSArray<String>().apply { addAll(it) } }

    /**
     * String.toBoolean is true only for "true" in any case, so sound=yes gives false; a missing
     * option gives null.
     */
    private fun flag(name: String) = options[name]?.toBoolean()

    /**
     * Advances Robolectric's main looper clock by the given seconds and runs every task due in
     * that span, so scan intervals pass without real waiting.
     */
    private fun later(seconds: Long) {
        println("... ${seconds}s later")
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)
    }

    /**
     * Opens a new camera unless one is given. Device.see sets that camera's preview size to the
     * image size, so the callback reads the right frame dimensions.
     */
    private fun see(callback: Camera.PreviewCallback, file: String, camera: Camera = Camera.open()) {
        println("camera sees $file")
        Device.see(callback, BitmapFactory.decodeFile(file), camera)
    }

    /** In continuous mode each later image is shown at once, then again after the interval. */
    private fun seeAll(view: RemoteView, files: List<String>, interval: Long, screen: Activity? = null) {
        // screen is null for the component page, which has no activity to finish, so there every
        // file is shown; otherwise the loop stops once the screen is finishing.
        files.forEachIndexed { i, file ->
            if (screen?.isFinishing == true) return
            // Example with interval 3 and files a and b: a is shown once, then b is shown, 3 s
            // pass, and b is shown again.
            if (i > 0 && interval > 0) {
                see(view, file)
                later(interval)
            }
            see(view, file)
        }
    }

    /**
     * Must follow a click that opened the album, because Device.pick takes the next activity
     * started for result and throws on null otherwise.
     */
    private fun pick(activity: Activity, photo: String) {
        println("album: picked $photo")
        Device.pick(activity, File(photo))
    }

    /** Shows the screen the plug-in started, lets [play] act on it, then hands its result back. */
    private fun screen(play: (Activity) -> Unit) {
        // Device.screen returns null when the job started no activity for result; the early return
        // then skips both play and close.
        val (request, screen) = Device.screen(host) ?: return println("no scan screen opened")
        println("screen: ${screen.javaClass.simpleName}")
        play(screen)
        println("screen closed")
        // close delivers the screen's result code and intent to the host and idles the looper, so
        // callbacks posted for them run before run returns.
        Device.close(host, request, screen)
    }

    @Test
    fun run() {
        // Example: "decodeImage code.png types=QR" gives job decodeImage, options {types: QR} and
        // inputs [code.png]. The first word is always the job, so drop(1) skips it.
        val args = System.getProperty("example.args", "").trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        // An option is 1 to 12 ASCII letters followed by =; any other word, such as a path, counts
        // as an input.
        val option = Regex("^[a-zA-Z]{1,12}=")
        options = args.filter { option.containsMatchIn(it) }.associate { it.substringBefore("=") to it.substringAfter("=") }
        val inputs = args.drop(1).filter { !option.containsMatchIn(it) }
        // camera=deny builds the host with no permissions granted; any other value, or none,
        // grants the camera permission and both image-reading permissions.
        host = if (options["camera"] == "deny") Device.host() else Device.host(*Device.ALL_PERMISSIONS)
        when (args.firstOrNull()) {
            "generatingCode" -> generatingCodeByJs(GeneratingCodeOptionsJSONObject().apply {
                // inputs[0] is the code text and must be present. format defaults to QR and the
                // size to 400 by 400; a third input, if given, becomes an absolute logo path. A
                // non-integer width or height throws in toInt.
                params = GeneratingCodeParams(inputs[0], options["format"] ?: "QR", (options["width"] ?: "400").toInt(), (options["height"] ?: "400").toInt(),
                    options["color"], options["background"], options["margin"]?.toInt(), inputs.getOrNull(2)?.let { File(it).absolutePath })
                success = UTSCallback { res ->
                    show("success", res)
                    // Assumes the result carries a path. inputs[1] is the destination, and the
                    // true argument lets copyTo overwrite it.
                    File((res as GeneratingResult).path!!).copyTo(File(inputs[1]), true)
                    println("copied to ${inputs[1]}")
                }
            })
            "decodeImage" -> {
                // Only complete sets this flag, so a run in which only success or fail is called
                // waits out the whole loop below.
                var completed = false
                val image = inputs.getOrElse(0) { "" }
                decodeImageByJs(DecodeImageOptionsJSONObject().apply {
                    // A name of an existing file is passed as an absolute path; anything else,
                    // such as a URL or base64 text, is passed unchanged.
                    params = DecodeImageParams(if (File(image).isFile) File(image).absolutePath else image, types(), flag("multiMode"))
                    success = UTSCallback { show("success", it) }
                    fail = UTSCallback { show("fail", it) }
                    complete = UTSCallback {
                        show("complete", it)
                        completed = true
                    }
                })
                // The decoding thread posts its callbacks to the main looper.
                for (i in 0 until 600) {
                    // The loop runs at most 600 rounds of 50 ms, about 30 seconds. Each round
                    // drains the main looper, so posted callbacks run on this thread.
                    if (completed) break
                    Thread.sleep(50)
                    Device.idle()
                }
            }
            "deletePathFile" -> deletePathFileByJs(DeleteFileParamsJSONObject().apply {
                // A missing input becomes an empty path.
                path = inputs.getOrElse(0) { "" }
                resultBackcall = UTSCallback { show("resultBackcall", it) }
            })
            "scanAction" -> {
                scanActionByJs(ScanApiOptionsJSONObject().apply {
                    params = ScanParams(scanTypes = types())
                    success = UTSCallback { show("success", it) }
                })
                // Shows the images with interval 0, so each is shown once.
                screen { seeAll(Device.remoteView(it), inputs, 0, it) }
            }
            "customScan" -> {
                customScanByJs(CustomScanOptionsJSONObject().apply {
                    // album=path both turns the album button on and names the photo that is picked
                    // later.
                    album = options["album"] != null
                    scanTypes = types()
                    scanTitle = options["title"]
                    isSound = flag("sound")
                    showLightBtn = flag("light")
                    scanContinue = flag("continue")
                    // toInt throws on a non-integer interval such as 1.5.
                    scanInterval = options["interval"]?.toInt()
                    scanResultHandler = UTSCallback { show("scanResultHandler", it) }
                })
                screen { screen ->
                    println("title: " + screen.findViewById<TextView>(R.id.tv_title).text)
                    println("album button shown: " + screen.findViewById<View>(R.id.im_select_potho).isShown)
                    println("light button shown: " + screen.findViewById<View>(R.id.flush_btn).isShown)
                    // The same interval option passes as seconds of looper time, which matches the
                    // unit of scanInterval.
                    seeAll(Device.remoteView(screen), inputs, options["interval"]?.toLong() ?: 0, screen)
                    // Picking is skipped once the screen has finished, for example after a single
                    // result closed it.
                    options["album"]?.takeIf { !screen.isFinishing }?.let {
                        screen.findViewById<View>(R.id.im_select_potho).performClick()
                        pick(screen, it)
                        // Prints the text of the latest toast shown, if there is one.
                        ShadowToast.getTextOfLatestToast()?.let { text -> println("toast: $text") }
                    }
                }
            }
            "multiCodeScann" -> {
                // Registers a back camera as id 0 and a front camera as id 1, so
                // cameraFacing=front leads surfaceCreated to open id 1.
                ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
                ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
                multiCodeScannByJs(MulitiCodeOptionsJSONObject().apply {
                    album = options["album"] != null
                    scanTypes = types()
                    isSelectOne = flag("selectOne")
                    mulitiCodeMes = options["message"]
                    cameraFacing = options["facing"]
                    scanResultHandler = UTSCallback { show("scanResultHandler", it) }
                })
                // Assumes the started screen is a MulitiprocessorActivity; the cast throws
                // otherwise.
                screen { screen -> multiCodeScreen(screen as MulitiprocessorActivity, inputs) }
            }
            "component" -> component(inputs)
            else -> println("unknown job: ${args.firstOrNull()}")
        }
    }

    private fun multiCodeScreen(screen: MulitiprocessorActivity, inputs: List<String>) {
        // Calling surfaceCreated on each registered callback is what opens the screen's camera;
        // screen.camera!! below throws if no surface was created or the open failed.
        val holder = shadowOf(screen.findViewById<SurfaceView>(R.id.surfaceView)).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        // getLastOpenedCameraId shows which id surfaceCreated chose; id 1 was registered as the
        // front camera.
        println("camera opened: " + (if (ShadowCamera.getLastOpenedCameraId() == 1) "front" else "back"))
        options["album"]?.let {
            screen.findViewById<View>(R.id.img_btn).performClick()
            pick(screen, it)
        }
        // Each image goes through the screen's own camera, so the preview size set by see is the
        // one onPreviewFrame reads.
        inputs.forEach { if (!screen.isFinishing) see(screen, it, screen.camera!!) }
        val choices = screen.findViewById<LinearLayout>(R.id.result_layout)
        // The choices only show when isSelectOne found several codes. tap=text clicks the button
        // with exactly that text; a value that matches no button clicks nothing.
        if (!screen.isFinishing && choices.isShown) {
            println("message: " + screen.findViewById<TextView>(R.id.tv_message).text)
            // Every child of result_layout is cast to Button; any other view type throws
            // ClassCastException.
            val buttons = (0 until choices.childCount).map { choices.getChildAt(it) as Button }
            println("choices: " + buttons.map { it.text })
            buttons.firstOrNull { it.text == options["tap"] }?.apply { println("tap: $text") }?.performClick()
        }
    }

    /** The page holding <yt-scan>: loads it, shows the camera the images, picks a photo, unmounts. */
    private fun component(inputs: List<String>) {
        val component = YtScanComponent(UniSDKInstance(host), AbsVContainer<Any>(), AbsComponentData<Any>())
        // Each event the component reports through eventListener is printed together with its
        // data.
        component.eventListener = { event, data -> show("event $event", data) }
        options["continue"]?.let { component.componentSetContinueScan(it.toBoolean()) }
        options["interval"]?.let { component.componentSetScanInterval(it.toInt()) }
        types()?.let { component.componentSetScanTypes(it) }
        // NVLoad's view becomes the host's content; 200 ms of looper time then lets posted setup
        // run before the view tree is searched.
        host.setContentView(component.NVLoad())
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        // Searches the whole window for a RemoteView; if none is found, nothing was mounted and
        // the job ends.
        val view = Device.remoteView(host.window.decorView) ?: return println("nothing mounted")
        println("mounted")
        seeAll(view, inputs, options["interval"]?.toLong() ?: 0)
        options["album"]?.let {
            component.albumRecognition()
            pick(host, it)
        }
        println("switchFlashlight")
        component.switchFlashlight()
        println("tap light button")
        // The light button is looked up on the host by id, so it must lie inside the mounted view,
        // or performClick throws on null.
        host.findViewById<View>(R.id.flush_btn).performClick()
        component.NVBeforeUnload()
        component.unmounted()
        println("unmounted")
        // After unmounting, one image is shown again to the now detached view; any callback
        // printed after "unmounted" comes from it.
        inputs.firstOrNull()?.let { see(view, it) }
    }
}
