/*
 * Converts between the plugin's barcode-format names and HMS scan type constants, plays a success
 * tone with a short vibration, draws barcodes or QR codes into bitmaps, and reads codes out of
 * images. One shared MediaPlayer is created lazily. initMediaPlayer must run first to load the raw
 * sound and look up the vibrator. startMediaPlayer then plays the sound, and release resets the
 * player to idle so initMediaPlayer can load it again. decodeImageAsync works on a background
 * thread: it turns a source string (URL, base64, content URI or file path) into a bitmap, decodes
 * it in photo mode, maps the hits to string maps, and posts the list or an error code to the main
 * looper.
 */
package com.android.UniPlugin_scan_hw

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Base64
import android.util.Log

import com.alibaba.fastjson.JSONArray
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsBuildBitmapOption
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions

import java.net.HttpURLConnection
import java.net.URL

object HwScanUtil {
     /**
      * Created on first access and kept for the whole life of the object, so every caller shares
      * the same player and its state.
      */
     val mediaPlayer: MediaPlayer by lazy {
        MediaPlayer()
    }
     /**
      * Stays null until initMediaPlayer runs, and also stays null if the system service is not a
      * Vibrator, since the cast there uses as?.
      */
     private var mVibrator: Vibrator? = null

    // 快捷扫码格式换算
    fun scanTypeConversion(scanTypes: JSONArray): IntArray {
        // Output order follows these checks, not the input order, and a name repeated in the input
        // still adds one entry. Matching is exact and case-sensitive, and unknown names are
        // skipped. For example ["QR","Code128"] gives [CODE128_SCAN_TYPE, QRCODE_SCAN_TYPE], and
        // an empty array gives an empty IntArray.
        val scanTypeList = mutableListOf<Int>()

        if (scanTypes.contains("Code128")) {
            scanTypeList.add(HmsScan.CODE128_SCAN_TYPE)
        }
        if (scanTypes.contains("Code39")) {
            scanTypeList.add(HmsScan.CODE39_SCAN_TYPE)
        }
        if (scanTypes.contains("Code93")) {
            scanTypeList.add(HmsScan.CODE93_SCAN_TYPE)
        }
        if (scanTypes.contains("Codabar")) {
            scanTypeList.add(HmsScan.CODABAR_SCAN_TYPE)
        }
        if (scanTypes.contains("EAN-13")) {
            scanTypeList.add(HmsScan.EAN13_SCAN_TYPE)
        }
        if (scanTypes.contains("EAN-8")) {
            scanTypeList.add(HmsScan.EAN8_SCAN_TYPE)
        }
        if (scanTypes.contains("ITF14")) {
            scanTypeList.add(HmsScan.ITF14_SCAN_TYPE)
        }
        if (scanTypes.contains("UPC-A")) {
            scanTypeList.add(HmsScan.UPCCODE_A_SCAN_TYPE)
        }
        if (scanTypes.contains("UPC-E")) {
            scanTypeList.add(HmsScan.UPCCODE_E_SCAN_TYPE)
        }
        if (scanTypes.contains("QR")) {
            scanTypeList.add(HmsScan.QRCODE_SCAN_TYPE)
        }
        if (scanTypes.contains("PDF417")) {
            scanTypeList.add(HmsScan.PDF417_SCAN_TYPE)
        }
        if (scanTypes.contains("Aztec")) {
            scanTypeList.add(HmsScan.AZTEC_SCAN_TYPE)
        }
        if (scanTypes.contains("DataMatrix")) {
            scanTypeList.add(HmsScan.DATAMATRIX_SCAN_TYPE)
        }

        return scanTypeList.toIntArray()
    }

    // 统一格式
    fun scanTypeFormat(result: HmsScan): String {
        // 8191 is the same value decodeWithBitmapSync passes when no types are given, and it is
        // reported as "ALL". These names differ from those of scanTypeToParamString (for example
        // "QRCODE" versus "QR"), and any unmatched type yields an empty string.
        return when (result.scanType) {
            8191 -> {
                "ALL"
            }

            HmsScan.QRCODE_SCAN_TYPE -> {
                // 二维码
                "QRCODE"
            }

            HmsScan.AZTEC_SCAN_TYPE -> {
                // 阿兹特克码（一种二维码）
                "AZTEC"
            }

            HmsScan.DATAMATRIX_SCAN_TYPE -> {
                // 数据矩阵码
                "DATAMATRIX"
            }

            HmsScan.PDF417_SCAN_TYPE -> {
                // PDF417二维码
                "PDF417"
            }

            HmsScan.CODE39_SCAN_TYPE -> {
                // Code 39格式码
                "CODE39"
            }

            HmsScan.CODE93_SCAN_TYPE -> {
                // Code 93格式码
                "CODE93"
            }

            HmsScan.CODE128_SCAN_TYPE -> {
                // Code 128格式码
                "CODE128"
            }

            HmsScan.EAN13_SCAN_TYPE -> {
                // EAN 13通用商品条码
                "EAN13"
            }

            HmsScan.EAN8_SCAN_TYPE -> {
                // EAN 8通用商品条码
                "EAN8"
            }

            HmsScan.ITF14_SCAN_TYPE -> {
                // ITF14商品条码
                "ITF14"
            }

            HmsScan.UPCCODE_A_SCAN_TYPE -> {
                // UPC A商品条码
                "UPCCODE_A"
            }

            HmsScan.UPCCODE_E_SCAN_TYPE -> {
                // UPC E商品条码
                "UPCCODE_E"
            }

            HmsScan.CODABAR_SCAN_TYPE -> {
                // Codabar码
                "CODABAR"
            }

            HmsScan.MULTI_FUNCTIONAL_SCAN_TYPE -> {
                // 复合类型码
                "MULTI_FUNCTIONAL"
            }

            HmsScan.WX_SCAN_TYPE -> {
                // 微信固定二维码
                "WX"
            }

            else -> {
                ""
            }
        }
    }


    fun initMediaPlayer(context: Context) {
        try {
            mVibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            runCatching {
                // setDataSource is only valid while the player is idle, so a second call without
                // release in between fails and is only logged. prepareAsync returns before the
                // player is ready, and the player cannot start until preparation completes.
                mediaPlayer.setDataSource(
                    context,
                    Uri.parse("android.resource://${context.packageName}/${R.raw.scan_success_voice}")
                )
                mediaPlayer.prepareAsync()
            }.onFailure {
                Log.e("HwScanUtil", "MediaPlayer initialization failed", it)
            }
        } catch (e: Exception) {
            Log.e("HwScanUtil", "Error initializing media player", e)
        }
    }

     fun startMediaPlayer(promptTone:Boolean) {
         // When promptTone is false, neither sound nor vibration happens.
         if(promptTone){
             runCatching {
                 // A tone that is still playing is not restarted, but the vibration below still
                 // fires.
                 if (!mediaPlayer.isPlaying) {
                     mediaPlayer.start()
                 }
                 // On API 31 and above a 200 ms one-shot effect at default amplitude is used, and
                 // below that the deprecated duration overload is used. hasVibrator is checked
                 // only on the newer path.
                 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                     if (mVibrator != null && mVibrator!!.hasVibrator()) {
                         mVibrator?.vibrate(
                             VibrationEffect.createOneShot(
                                 200,
                                 VibrationEffect.DEFAULT_AMPLITUDE
                             )
                         )
                     }
                 } else {
                     @Suppress("DEPRECATION")
                     mVibrator?.vibrate(200)
                 }
             }.onFailure {
                 Log.e("HwScanUtil", "Error playing media player", it)
             }
         }
     }

    /**
     * 生成条形码
     * @param content 内容
     * @param scanType 条码格式
     * @param width 宽度
     * @param height 高度
     * @param bitmapColor 条码颜色
     * @param backgroundColor 背景颜色
     * @param bitMargin 边距
     * @param qrLogo logo
     */
    fun generatingCode(
        content: String,
        scanType: Int,
        width: Int = 400,
        height: Int = 400,
        bitmapColor: String = "#000000",
        backgroundColor: String = "#ffffff",
        bitMargin: Int = 1,
        qrLogo: String = ""
    ): Bitmap? {
        // Kept outside the builder so the decoded logo can be recycled once the code bitmap is
        // built.
        var qrBitmap: Bitmap? = null

        val options = HmsBuildBitmapOption.Creator().apply {
            // Color.parseColor throws IllegalArgumentException for an unparseable colour string,
            // and this happens outside the try below, so it reaches the caller.
            setBitmapColor(Color.parseColor(bitmapColor))
            setBitmapMargin(bitMargin)
            setBitmapBackgroundColor(Color.parseColor(backgroundColor))
            // A logo is applied only for QR codes with a non-empty path. decodeFile yields null
            // for a file it cannot read.
            if (qrLogo.isNotEmpty() && scanType == HmsScan.QRCODE_SCAN_TYPE) {
                qrBitmap = BitmapFactory.decodeFile(qrLogo)
                setQRLogoBitmap(qrBitmap)
            }
        }.create()

        val codeBitmap = try {
            ScanUtil.buildBitmap(content, scanType, width, height, options)
        } catch (e: Exception) {
            Log.e("HwScanUtil", "Error generating barcode", e)
            return null
        }
        // The logo is recycled here, after buildBitmap has returned the separate result bitmap.
        qrBitmap?.recycle()
        return codeBitmap
    }

    fun release() {
        Log.d("TAG", "release: 销毁")
        runCatching {
            // The shared player is kept, reset to idle so that initMediaPlayer can set it up again.
            if (mediaPlayer.isPlaying) {
                mediaPlayer.stop()
            }
            mediaPlayer.reset()
        }.onFailure {
            Log.e("HwScanUtil", "Error releasing media player", it)
        }
    }

    fun decodeImageAsync(
        context: Context,
        source: String,
        scanTypes: ArrayList<Int>,
        multiMode: Boolean,
        callback: (ArrayList<HashMap<String, String>>?, Int) -> Unit
    ) {
        // Each call starts a new thread. Every outcome, success or failure, reaches the callback
        // on the main thread.
        Thread {
            try {
                val bitmap = bitmapFromSource(context, source)
                if (bitmap == null) {
                    // 9010001 marks a source that gave no bitmap or an exception, and 9010002
                    // marks an image with no usable code.
                    postDecodeCallback(callback, null, 9010001)
                    return@Thread
                }
                val hmsScans = decodeWithBitmapSync(context, bitmap, scanTypes.toIntArray())
                // Recycled right after decoding, because the results below keep only strings.
                if (!bitmap.isRecycled) {
                    runCatching { bitmap.recycle() }
                }
                if (hmsScans.isNullOrEmpty()) {
                    postDecodeCallback(callback, null, 9010002)
                    return@Thread
                }
                val outList = ArrayList<HashMap<String, String>>()
                // With multiMode off only index 0 is read. For example, with 3 hits whose first
                // has an empty value, outList stays empty and 9010002 is posted even though later
                // hits had values.
                val maxItems = if (multiMode) hmsScans.size else 1
                for (i in 0 until minOf(maxItems, hmsScans.size)) {
                    val r = hmsScans[i] ?: continue
                    val raw = r.originalValue
                    if (raw.isNullOrEmpty()) continue
                    val formatName = scanTypeToParamString(r.scanType)
                    val map = HashMap<String, String>()
                    map["result"] = raw
                    // formatValue and sceneType carry the same name.
                    map["formatValue"] = formatName
                    map["sceneType"] = formatName
                    outList.add(map)
                }
                if (outList.isEmpty()) {
                    postDecodeCallback(callback, null, 9010002)
                } else {
                    postDecodeCallback(callback, outList, 0)
                }
            } catch (e: Exception) {
                Log.e("HwScanUtil", "decodeImageAsync failed", e)
                postDecodeCallback(callback, null, 9010001)
            }
        }.start()
    }

    private fun postDecodeCallback(
        callback: (ArrayList<HashMap<String, String>>?, Int) -> Unit,
        results: ArrayList<HashMap<String, String>>?,
        errCode: Int
    ) {
        // A new main-looper Handler is made for each post.
        Handler(Looper.getMainLooper()).post {
            callback(results, errCode)
        }
    }

    private fun bitmapFromSource(context: Context, source: String): Bitmap? {
        val trimmed = source.trim()
        if (trimmed.isEmpty()) return null
        // Order matters: URLs are caught before the base64 heuristic, which would otherwise flag a
        // long URL, and base64 is tested before content URIs.
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            return downloadBitmap(trimmed)
        }
        if (isBase64Image(trimmed)) {
            return bitmapFromBase64(trimmed)
        }
        if (trimmed.startsWith("content://")) {
            // A null stream from openInputStream yields a null bitmap through the safe call.
            return context.contentResolver.openInputStream(Uri.parse(trimmed))?.use {
                BitmapFactory.decodeStream(it)
            }
        }
        // Only the scheme prefix is dropped. Percent-escapes are left as they are.
        val path = when {
            trimmed.startsWith("file://") -> trimmed.removePrefix("file://")
            else -> trimmed
        }
        return BitmapFactory.decodeFile(path)
    }

     //是否为 Base64 图片
    private fun isBase64Image(source: String): Boolean {
        // For example "data:image/png;base64,AAAA" is true, "/sdcard/a.png" is false, and a
        // 100-character string with none of the listed prefixes is true.
        if (source.startsWith("data:image") || source.contains("base64,")) return true
        // 路径/URL 特征很少含 base64;若无路径特征且为长串，视作裸 base64（如控件直接传 Base64）。
        // 避免「看起来像 base64」的相对路径或长文件名被误判。
        if (source.startsWith("/") || source.startsWith("_") ||
            source.startsWith("file:") || source.startsWith("content:") ||
            source.startsWith("http://") || source.startsWith("https://")
        ) return false
        return source.length > 64
    }

    private fun bitmapFromBase64(source: String): Bitmap? {
        val base64 = when {
            // 7 is the length of "base64,", so "data:image/png;base64,XYZ" becomes "XYZ". Input
            // without that marker is decoded whole.
            source.contains("base64,") -> source.substring(source.indexOf("base64,") + 7)
            else -> source
        }
        return try {
            // Base64.decode throws IllegalArgumentException on malformed input, which is caught
            // here. decodeByteArray returns null for bytes that are not an image.
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: Exception) {
            Log.e("HwScanUtil", "bitmapFromBase64 failed", e)
            null
        }
    }

    private fun downloadBitmap(urlString: String): Bitmap? {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(urlString).openConnection() as HttpURLConnection
            // Each timeout is 15 seconds. Any response code other than 200 gives null.
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.doInput = true
            connection.connect()
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                return null
            }
            connection.inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            Log.e("HwScanUtil", "downloadBitmap failed", e)
            null
        } finally {
            // Also runs on the early return for a non-200 response, so the connection is closed on
            // every path.
            connection?.disconnect()
        }
    }

    private fun decodeWithBitmapSync(
        context: Context,
        bitmap: Bitmap,
        scanTypes: IntArray
    ): Array<HmsScan>? {
        val options = HmsScanAnalyzerOptions.Creator().apply {
            // Photo mode is set because this decodes a still image rather than camera frames.
            setPhotoMode(true)
            when {
                // With no types, 8191 is used. With several, the first element is passed as the
                // leading argument and the whole array as varargs, so that type appears twice.
                scanTypes.isEmpty() -> setHmsScanTypes(8191)
                scanTypes.size == 1 -> setHmsScanTypes(scanTypes[0])
                else -> setHmsScanTypes(scanTypes[0], *scanTypes)
            }
        }.create()
        return ScanUtil.decodeWithBitmap(context, bitmap, options)
    }

    /**
     * Returns the same names scanTypeConversion accepts, so a decoded format name can be passed
     * back as a scan type filter. Any other type becomes "Other".
     */
    private fun scanTypeToParamString(scanType: Int): String = when (scanType) {
        HmsScan.QRCODE_SCAN_TYPE -> "QR"
        HmsScan.AZTEC_SCAN_TYPE -> "Aztec"
        HmsScan.DATAMATRIX_SCAN_TYPE -> "DataMatrix"
        HmsScan.PDF417_SCAN_TYPE -> "PDF417"
        HmsScan.CODE39_SCAN_TYPE -> "Code39"
        HmsScan.CODE93_SCAN_TYPE -> "Code93"
        HmsScan.CODE128_SCAN_TYPE -> "Code128"
        HmsScan.EAN13_SCAN_TYPE -> "EAN-13"
        HmsScan.EAN8_SCAN_TYPE -> "EAN-8"
        HmsScan.ITF14_SCAN_TYPE -> "ITF14"
        HmsScan.UPCCODE_A_SCAN_TYPE -> "UPC-A"
        HmsScan.UPCCODE_E_SCAN_TYPE -> "UPC-E"
        HmsScan.CODABAR_SCAN_TYPE -> "Codabar"
        else -> "Other"
    }
}
