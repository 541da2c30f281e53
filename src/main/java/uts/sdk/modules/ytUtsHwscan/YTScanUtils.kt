/*
 * Provides static helpers for the Huawei scan module. They classify an image source string as a
 * network URL, Base64 data or a local path, and resolve local paths to absolute ones. They also
 * translate between format names and HmsScan type constants, and save a bitmap as a JPEG file. All
 * helpers live in the companion object, hold no state and can be called in any order.
 */
package uts.sdk.modules.ytUtsHwscan

import android.graphics.Bitmap

import com.huawei.hms.ml.scan.HmsScan

import io.dcloud.uts.Date
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.includes
import io.dcloud.uts.plus

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * 华为扫码辅助函数
 */
open class YTScanUtils {
    companion object {
        fun isNetworkImage(source: String): Boolean = source.startsWith("http://") || source.startsWith("https://")

        /**
         * A source counts as Base64 if it has a data-URI or "base64," marker, or if it has none of
         * the path, scheme or network prefixes and is longer than 64 characters; a bare
         * 100-character string returns true, "/sdcard/a.png" returns false.
         */
        fun isBase64Image(source: String): Boolean {
            return (source.startsWith("data:image") || source.includes("base64,"))
                    || (!source.startsWith("/") && !source.startsWith("_") && !source.startsWith("file:") && !source.startsWith("content:") && !isNetworkImage(source) && source.length > 64)
        }

        fun resolveLocalImagePath(path: String): String {
            val nativePath = if (path.startsWith("file://")) path.substring(7) else path
            // Content URIs skip conversion and come back unchanged.
            if (nativePath.startsWith("content://")) return nativePath
            return try {
                UTSAndroid.convert2AbsFullPath(nativePath)
            } catch (_: Throwable) {
                nativePath
            }
        }

        /**
         * Names match exactly and case-sensitively; any other name gives -500.
         */
        fun scanFormatTypeCode2Int(type: String): Int {
            return when (type) {
                "QR" -> HmsScan.QRCODE_SCAN_TYPE
                "Aztec" -> HmsScan.AZTEC_SCAN_TYPE
                "DataMatrix" -> HmsScan.DATAMATRIX_SCAN_TYPE
                "PDF417" -> HmsScan.PDF417_SCAN_TYPE
                "Code39" -> HmsScan.CODE39_SCAN_TYPE
                "Code93" -> HmsScan.CODE93_SCAN_TYPE
                "Code128" -> HmsScan.CODE128_SCAN_TYPE
                "EAN-13" -> HmsScan.EAN13_SCAN_TYPE
                "EAN-8" -> HmsScan.EAN8_SCAN_TYPE
                "ITF14" -> HmsScan.ITF14_SCAN_TYPE
                "UPC-A" -> HmsScan.UPCCODE_A_SCAN_TYPE
                "UPC-E" -> HmsScan.UPCCODE_E_SCAN_TYPE
                "Codabar" -> HmsScan.CODABAR_SCAN_TYPE
                else -> -500
            }
        }

        /**
         * Reverses scanFormatTypeCode2Int for the same thirteen formats; any other constant yields
         * "Other".
         */
        fun getScanCodeFormt(value: Int): String {
            return when (value) {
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

        /**
         * Output order follows this chain, not the input, so ["QR", "Code128"] gives [CODE128,
         * QRCODE]; repeated names add one entry, unknown names are dropped and an empty input
         * gives an empty array.
         */
        fun scanTypeConversion(scanTypes: UTSArray<String>): UTSArray<Int> {
            val arr = UTSArray<Int>()
            if (scanTypes.contains("Code128")) arr.add(HmsScan.CODE128_SCAN_TYPE)
            if (scanTypes.contains("Code39")) arr.add(HmsScan.CODE39_SCAN_TYPE)
            if (scanTypes.contains("Code93")) arr.add(HmsScan.CODE93_SCAN_TYPE)
            if (scanTypes.contains("Codabar")) arr.add(HmsScan.CODABAR_SCAN_TYPE)
            if (scanTypes.contains("EAN-13")) arr.add(HmsScan.EAN13_SCAN_TYPE)
            if (scanTypes.contains("EAN-8")) arr.add(HmsScan.EAN8_SCAN_TYPE)
            if (scanTypes.contains("ITF14")) arr.add(HmsScan.ITF14_SCAN_TYPE)
            if (scanTypes.contains("UPC-A")) arr.add(HmsScan.UPCCODE_A_SCAN_TYPE)
            if (scanTypes.contains("UPC-E")) arr.add(HmsScan.UPCCODE_E_SCAN_TYPE)
            if (scanTypes.contains("QR")) arr.add(HmsScan.QRCODE_SCAN_TYPE)
            if (scanTypes.contains("PDF417")) arr.add(HmsScan.PDF417_SCAN_TYPE)
            if (scanTypes.contains("Aztec")) arr.add(HmsScan.AZTEC_SCAN_TYPE)
            if (scanTypes.contains("DataMatrix")) arr.add(HmsScan.DATAMATRIX_SCAN_TYPE)

            return arr
        }

        fun getPicturePathSec(bitmap: Bitmap, sdFile: String): String? {
            // The name is the current time in milliseconds plus ".jpg", so two calls in the same
            // millisecond use the same file.
            val pictureName = Date().getTime() + ".jpg"
            // Throws when there is no app context or no external files directory.
            val externalFilesDir = UTSAndroid.getAppContext()?.getExternalFilesDir(null)!!

            if (!externalFilesDir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                externalFilesDir.mkdirs()
            }

            val timestampFile = File(externalFilesDir, pictureName)
            // A file with the same name is deleted so the new image replaces it.
            if (timestampFile.exists()) {
                timestampFile.delete()
            }
            try {
                // A failure is ignored here; the stream opened below creates the file or throws,
                // and that is handled there.
                timestampFile.createNewFile()
            } catch (e: IOException) {
            }

            var fos: FileOutputStream? = null
            var written = false
            try {
                fos = FileOutputStream(timestampFile.getPath())
                // A false result from compress also makes the method return null.
                written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.flush()
                fos.close()
            } catch (e: IOException) {
                written = false
            } finally {
                // Closes again in case an exception skipped the close above; closing an already
                // closed stream does nothing.
                if (fos != null) {
                    try {
                        fos.close()
                    } catch (e: IOException) {
                    }
                }
            }
            // A failed write gives null in place of the path.
            return if (written) timestampFile.getPath() else null
        }
    }

}
