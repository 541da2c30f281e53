// Stand-in for Huawei Scan Kit's ScanUtil, which no registry serves: decoding and encoding hand on
// to ZXing, and startScan opens the stand-in's default scan screen.
package com.huawei.hms.hmsscankit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Bundle
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.MultiFormatWriter
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.huawei.hms.ml.scan.HmsBuildBitmapOption
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions

object ScanUtil {
    const val RESULT = "SCAN_RESULT"
    private const val SCAN_TYPES = "scanTypes"

    private val FORMATS = mapOf(
        HmsScan.QRCODE_SCAN_TYPE to BarcodeFormat.QR_CODE,
        HmsScan.AZTEC_SCAN_TYPE to BarcodeFormat.AZTEC,
        HmsScan.DATAMATRIX_SCAN_TYPE to BarcodeFormat.DATA_MATRIX,
        HmsScan.PDF417_SCAN_TYPE to BarcodeFormat.PDF_417,
        HmsScan.CODE39_SCAN_TYPE to BarcodeFormat.CODE_39,
        HmsScan.CODE93_SCAN_TYPE to BarcodeFormat.CODE_93,
        HmsScan.CODE128_SCAN_TYPE to BarcodeFormat.CODE_128,
        HmsScan.EAN13_SCAN_TYPE to BarcodeFormat.EAN_13,
        HmsScan.EAN8_SCAN_TYPE to BarcodeFormat.EAN_8,
        HmsScan.ITF14_SCAN_TYPE to BarcodeFormat.ITF,
        HmsScan.UPCCODE_A_SCAN_TYPE to BarcodeFormat.UPC_A,
        HmsScan.UPCCODE_E_SCAN_TYPE to BarcodeFormat.UPC_E,
        HmsScan.CODABAR_SCAN_TYPE to BarcodeFormat.CODABAR
    )

    /**
     * In this stub startScan always returns 0 and only starts the screen when activity is not
     * null, whereas Scan Kit's startScan returns a result code that can report a failure.
     */
    fun startScan(activity: Activity?, requestCode: Int, options: HmsScanAnalyzerOptions?): Int {
        val intent = Intent(activity, DefaultScanActivity::class.java)
        intent.putExtra(SCAN_TYPES, options?.scanTypes ?: 8191)
        activity?.startActivityForResult(intent, requestCode)
        return 0
    }

    fun decodeWithBitmap(context: Context?, bitmap: Bitmap, options: HmsScanAnalyzerOptions?): Array<HmsScan> {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return decode(RGBLuminanceSource(bitmap.width, bitmap.height, pixels), options?.scanTypes ?: 8191)
    }

    /** Every code of the allowed type flags found in the image. */
    internal fun decode(source: LuminanceSource, scanTypes: Int): Array<HmsScan> {
        val hints = mapOf(
            DecodeHintType.POSSIBLE_FORMATS to FORMATS.filterKeys { it and scanTypes != 0 }.values.toList(),
            DecodeHintType.TRY_HARDER to true
        )
        val results = try {
            GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(BinaryBitmap(HybridBinarizer(source)), hints)
        } catch (e: NotFoundException) {
            return emptyArray()
        }
        return results.map { result ->
            HmsScan(result.text, FORMATS.entries.first { it.value == result.barcodeFormat }.key)
        }.toTypedArray()
    }

    /** Draws the code in the option's colours and margin, with the QR logo in the middle. */
    fun buildBitmap(content: String, type: Int, width: Int, height: Int, options: HmsBuildBitmapOption): Bitmap {
        val format = FORMATS[type] ?: throw IllegalArgumentException("unsupported scan type $type")
        // A one-dimensional code needs a quiet zone of about ten modules; its margin counts those.
        val twoDimensional = type and (HmsScan.QRCODE_SCAN_TYPE or HmsScan.AZTEC_SCAN_TYPE or HmsScan.DATAMATRIX_SCAN_TYPE or HmsScan.PDF417_SCAN_TYPE) != 0
        val hints = mutableMapOf<EncodeHintType, Any>(EncodeHintType.MARGIN to if (twoDimensional) options.margin else options.margin * 10)
        if (format == BarcodeFormat.QR_CODE) hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.H
        val matrix = MultiFormatWriter().encode(content, format, width, height, hints)
        val pixels = IntArray(matrix.width * matrix.height) {
            if (matrix[it % matrix.width, it / matrix.width]) options.bitmapColor else options.backgroundColor
        }
        val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, matrix.width, 0, 0, matrix.width, matrix.height)
        val logo = options.qrLogo
        if (logo != null && format == BarcodeFormat.QR_CODE) {
            val side = minOf(matrix.width, matrix.height) / 5
            val left = (matrix.width - side) / 2
            val top = (matrix.height - side) / 2
            Canvas(bitmap).drawBitmap(logo, null, Rect(left, top, left + side, top + side), null)
        }
        return bitmap
    }

    /** The default scan screen: a camera view that returns the first code it sees. */
    class DefaultScanActivity : Activity() {
        private lateinit var remoteView: RemoteView

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            remoteView = RemoteView.Builder().setContext(this).setFormat(intent.getIntExtra(SCAN_TYPES, 8191)).build()
            remoteView.setOnResultCallback { results ->
                setResult(RESULT_OK, Intent().putExtra(RESULT, results[0]))
                finish()
            }
            setContentView(remoteView)
        }

        override fun onResume() {
            super.onResume()
            remoteView.onResume()
        }

        override fun onPause() {
            remoteView.onPause()
            super.onPause()
        }
    }
}
