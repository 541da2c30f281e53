/*
 * onCreate parses scanConfig into HMS analyzer options and UI settings. The preview surface's
 * callbacks open and release the camera. Its frames, like a photo picked from the album, go
 * through handleBitmap. A decode that finds codes either ends the screen through finishWithResult
 * or, when there are several codes and isSelectOne is set, shows buttons. Showing the buttons sets
 * isChoosing, which stops frame decoding until a button or cancel is pressed.
 */
package com.android.UniPlugin_scan_hw

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.Camera
import android.os.Bundle
import android.provider.MediaStore
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions

import java.io.IOException

/**
 * The multi-code scan screen: decodes every code in each camera preview frame or a picked photo,
 * configured by the "scanConfig" JSON extra. Several codes with isSelectOne are offered as a
 * choice; otherwise all texts are returned under "result" with "list" true.
 */
class MulitiprocessorActivity : Activity(), SurfaceHolder.Callback, Camera.PreviewCallback {
    private lateinit var scanConfig: JSONObject
    private lateinit var options: HmsScanAnalyzerOptions
    private lateinit var resultLayout: LinearLayout
    private var isChoosing = false

    /** The camera named by cameraFacing, open while the preview surface exists. */
    var camera: Camera? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mulitiprocessor)
        scanConfig = JSON.parseObject(intent.getStringExtra("scanConfig") ?: "{}")
        val scanTypes = HwScanUtil.scanTypeConversion(scanConfig.getJSONArray("scanTypes") ?: JSONArray())
        options = HmsScanAnalyzerOptions.Creator().apply {
            // With no known types it passes 8191, which the tests show is the sum of all thirteen
            // type flags. Otherwise the first type is passed twice: once as the required first
            // argument and again in the vararg.
            if (scanTypes.isEmpty()) setHmsScanTypes(8191) else setHmsScanTypes(scanTypes[0], *scanTypes)
        }.create()

        findViewById<TextView>(R.id.tv_title).text = scanConfig.getString("scanTitle")
        findViewById<View>(R.id.image_back).setOnClickListener { finish() }
        val albumButton = findViewById<View>(R.id.img_btn)
        albumButton.visibility = if (scanConfig.getBooleanValue("album")) View.VISIBLE else View.GONE
        albumButton.setOnClickListener {
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
            startActivityForResult(intent, REQUEST_CODE_PHOTO)
        }
        resultLayout = findViewById(R.id.result_layout)
        // Cancel calls showChoices with no scans, which clears isChoosing and hides the choice, so
        // frames decode again.
        findViewById<View>(R.id.scan_result_cancel).setOnClickListener { showChoices(emptyArray()) }
        // The camera is opened only from surfaceCreated, once this surface exists.
        findViewById<SurfaceView>(R.id.surfaceView).holder.addCallback(this)
        if (scanConfig.getBooleanValue("isSound")) {
            HwScanUtil.initMediaPlayer(this)
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // Any value but "front", including a missing one, selects the back camera.
        val facing = if (scanConfig.getString("cameraFacing") == "front") {
            Camera.CameraInfo.CAMERA_FACING_FRONT
        } else {
            Camera.CameraInfo.CAMERA_FACING_BACK
        }
        val info = Camera.CameraInfo()
        // Takes the first camera id with the wanted facing; if none matches, id 0 is used whatever
        // its facing. Example: back camera at 0 and front at 1 with cameraFacing front gives 1.
        val cameraId = (0 until Camera.getNumberOfCameras()).firstOrNull {
            Camera.getCameraInfo(it, info)
            info.facing == facing
        } ?: 0
        // If the open fails, the error is only printed and camera stays null.
        try {
            camera = Camera.open(cameraId).apply {
                setPreviewDisplay(holder)
                setPreviewCallback(this@MulitiprocessorActivity)
                startPreview()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        camera?.apply {
            // The preview callback is cleared before stopPreview and release, so no frame arrives
            // for a released camera.
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        // Frames are ignored while a choice is on screen, so a new decode cannot replace the
        // buttons.
        if (isChoosing) return
        // The first width * height bytes of an NV21 frame are its luminance.
        val size = camera.parameters.previewSize
        // Each luminance byte is masked to 0..255 and copied into red, green and blue with full
        // alpha. Example: byte -1 becomes 255, giving pixel 0xFFFFFFFF.
        val pixels = IntArray(size.width * size.height) {
            val y = data[it].toInt() and 0xff
            (0xff shl 24) or (y shl 16) or (y shl 8) or y
        }
        handleBitmap(Bitmap.createBitmap(pixels, size.width, size.height, Bitmap.Config.ARGB_8888))
    }

    private fun handleBitmap(bitmap: Bitmap) {
        val scans = ScanUtil.decodeWithBitmap(this, bitmap, options)
        // A bitmap with no code returns quietly, while the preview callback stays set for the next
        // frame.
        if (scans.isEmpty()) return
        HwScanUtil.startMediaPlayer(scanConfig.getBooleanValue("isSound"))
        // Example: two codes with isSelectOne show two buttons; two codes without it, or a single
        // code, return all texts at once.
        if (scans.size > 1 && scanConfig.getBooleanValue("isSelectOne")) {
            showChoices(scans)
        } else {
            finishWithResult(scans.map { it.originalValue })
        }
    }

    /** One button per code; an empty array hides the choice and scanning goes on. */
    private fun showChoices(scans: Array<HmsScan>) {
        isChoosing = scans.isNotEmpty()
        // mulitiCodeMes is shown only while choosing; cancelling clears the message.
        findViewById<TextView>(R.id.tv_message).text = if (isChoosing) scanConfig.getString("mulitiCodeMes") else ""
        resultLayout.visibility = if (isChoosing) View.VISIBLE else View.GONE
        // Removes children from the front until one is left, so the last child of result_layout
        // stays and old code buttons are gone. New buttons are then inserted before it at index 0,
        // 1 and so on.
        while (resultLayout.childCount > 1) {
            resultLayout.removeViewAt(0)
        }
        scans.forEachIndexed { index, scan ->
            val button = Button(this)
            button.text = scan.originalValue
            // Each button returns only its own code's text, still as a one-element list with list
            // set to true.
            button.setOnClickListener { finishWithResult(listOf(scan.originalValue)) }
            resultLayout.addView(button, index)
        }
    }

    private fun finishWithResult(texts: List<String>) {
        val data = Intent()
        // list true marks result as a string list, whereas CustomizedActivity puts a single string
        // under result.
        data.putExtra("list", true)
        data.putStringArrayListExtra("result", ArrayList(texts))
        setResult(RESULT_OK, data)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // An intent with no data, as from a cancelled pick, is ignored.
        if (requestCode == REQUEST_CODE_PHOTO && data?.data != null) {
            try {
                handleBitmap(MediaStore.Images.Media.getBitmap(contentResolver, data.data))
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    override fun onDestroy() {
        if (scanConfig.getBooleanValue("isSound")) {
            HwScanUtil.release()
        }
        super.onDestroy()
    }

    companion object {
        /**
         * onActivityResult handles album results only for this request code.
         */
        private const val REQUEST_CODE_PHOTO = 4372
    }
}
