package uts.sdk.modules.ytUtsHwscan

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.hardware.Camera
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.huawei.hms.hmsscankit.RemoteView
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsBuildBitmapOption
import com.huawei.hms.ml.scan.HmsScan
import io.dcloud.uts.UTSAndroid
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import java.io.File

/**
 * Plays the uni-app host and the device (camera, album) for the tests and the example.
 */
object Device {
    val ALL_PERMISSIONS = arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES)

    /** The host app's activity, with the permissions the user allowed. */
    fun host(vararg allowed: String): Activity {
        val host = Robolectric.buildActivity(UTSAndroid.HostActivity::class.java).setup().get()
        shadowOf(host.application).grantPermissions(*allowed)
        return host
    }

    fun code(text: String, type: Int = HmsScan.QRCODE_SCAN_TYPE, width: Int = 300, height: Int = 300): Bitmap =
        ScanUtil.buildBitmap(text, type, width, height, HmsBuildBitmapOption.Creator().setBitmapMargin(2).create())

    /** The image written to a PNG file, such as a photo in the album. */
    fun file(image: Bitmap): File = File.createTempFile("image", ".png").apply {
        outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Two QR codes side by side: "first" and "second". */
    fun twoCodes(): Bitmap = Bitmap.createBitmap(640, 320, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.WHITE)
        Canvas(this).apply {
            drawBitmap(code("first"), 10f, 10f, null)
            drawBitmap(code("second"), 330f, 10f, null)
        }
    }

    /** The camera sees the image: its luminance reaches the preview callback as one NV21 frame. */
    fun see(callback: Camera.PreviewCallback, image: Bitmap, camera: Camera = Camera.open()) {
        val pixels = IntArray(image.width * image.height)
        image.getPixels(pixels, 0, image.width, 0, 0, image.width, image.height)
        val frame = ByteArray(pixels.size * 3 / 2) { 128.toByte() }
        pixels.forEachIndexed { i, p -> frame[i] = ((Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000).toByte() }
        camera.parameters = camera.parameters.apply { setPreviewSize(image.width, image.height) }
        callback.onPreviewFrame(frame, camera)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun remoteView(view: View): RemoteView? = view as? RemoteView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { remoteView(group.getChildAt(it)) } }

    fun remoteView(activity: Activity) = remoteView(activity.window.decorView)!!

    /** The screen that [host] started for result, shown, or null when none was started. */
    fun screen(host: Activity): Pair<ShadowActivity.IntentForResult, Activity>? {
        val request = shadowOf(host).nextStartedActivityForResult ?: return null
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(request.intent.component!!.className) as Class<Activity>
        return request to Robolectric.buildActivity(type, request.intent).setup().get()
    }

    /** Closes the screen, if still open, and hands its result back to the host. */
    fun close(host: Activity, request: ShadowActivity.IntentForResult, screen: Activity) {
        if (!screen.isFinishing) screen.finish()
        shadowOf(host).receiveResult(request.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        idle()
    }

    /** The user picks the photo in the album that [activity] opened. */
    fun pick(activity: Activity, photo: File) {
        val request = shadowOf(activity).nextStartedActivityForResult!!
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        idle()
    }
}
