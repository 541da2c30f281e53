/*
 * Robolectric tests for the jobs that work on still images and files instead of the camera:
 * generatingCodeByJs, decodeImageByJs and deletePathFileByJs. generate reads the path set by its
 * success callback right after the call, so it expects that callback to have run by then. decode
 * waits for complete, because decoding may finish later. Generated images are read back by
 * decoding, and each error code the jobs report is checked.
 */
package uts.sdk.modules.ytUtsHwscan

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import com.android.UniPlugin_scan_hw.HwScanUtil
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScan
import com.sun.net.httpserver.HttpServer
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class StillImageJobsTest {
    @Before
    fun startHost() {
        // Every job here runs with a host that holds no permissions.
        Device.host()
    }

    private fun generate(text: String, format: String, color: String? = null, logo: String? = null): File? {
        var path: String? = null
        generatingCodeByJs(GeneratingCodeOptionsJSONObject().apply {
            // 400 and 200 are the width and height the first test reads back from the file; the
            // background is white.
            params = GeneratingCodeParams(text, format, 400.0, 200.0, color, "#ffffff", 1.0, logo)
            success = UTSCallback { path = (it as GeneratingResult).path }
        })
        // Null when success never came, which is how invalid content shows up.
        return path?.let { File(it) }
    }

    /** The callbacks of one decodeImage, by name, in the order they came. */
    private fun decode(image: String, scanTypes: UTSArray<String>? = null, multiMode: Boolean? = null): List<Pair<String, Any>> {
        val calls = mutableListOf<Pair<String, Any>>()
        decodeImageByJs(DecodeImageOptionsJSONObject().apply {
            params = DecodeImageParams(image, scanTypes, multiMode)
            success = UTSCallback { calls.add("success" to it!!) }
            fail = UTSCallback { calls.add("fail" to it!!) }
            complete = UTSCallback { calls.add("complete" to it!!) }
        })
        // At most 500 rounds of 20 ms, about 10 s, each running pending work through Device.idle.
        // The loop stops at the first complete and otherwise returns whatever arrived, so a stuck
        // job fails the asserts instead of hanging.
        for (i in 0 until 500) {
            if (calls.any { it.first == "complete" }) break
            Thread.sleep(20)
            Device.idle()
        }
        return calls
    }

    /**
     * Null when the first callback was a fail rather than a success.
     */
    private fun decodedText(image: String) = (decode(image)[0].second as? DecodeImageResult)?.result

    private fun assertFails(errCode: Int, calls: List<Pair<String, Any>>) {
        assertEquals(listOf("fail", "complete"), calls.map { it.first })
        assertEquals(errCode, (calls[0].second as MyApiFail).errCode)
    }

    /**
     * Sums the red, green and blue differences and ignores alpha. For example, 0xFF0010F0 against
     * blue differs by 0 + 16 + 15 = 31, which is under 60, so it counts as blue.
     */
    private fun near(expected: Int, actual: Int) =
        abs(Color.red(expected) - Color.red(actual)) + abs(Color.green(expected) - Color.green(actual)) + abs(Color.blue(expected) - Color.blue(actual)) < 60

    @Test
    fun generatingCodeWritesTheCodeInItsSizeAndColours() {
        val file = generate("hello", "QR", color = "#0000ff")!!
        val image = BitmapFactory.decodeFile(file.path)
        assertEquals(400, image.width)
        assertEquals(200, image.height)
        assertTrue(near(Color.WHITE, image.getPixel(2, 2)))
        val scan = ScanUtil.decodeWithBitmap(null, image, null).single()
        assertEquals("hello" to HmsScan.QRCODE_SCAN_TYPE, scan.originalValue to scan.scanType)
        val pixels = IntArray(400 * 200).also { image.getPixels(it, 0, 400, 0, 0, 400, 200) }
        assertTrue(pixels.any { near(Color.BLUE, it) })
        // Without colours a code is black on white.
        assertEquals(Color.WHITE, HwScanUtil.generatingCode("hello", HmsScan.QRCODE_SCAN_TYPE)!!.getPixel(0, 0))
    }

    @Test
    fun generatingCodePutsTheLogoInTheMiddleOfAQrCodeOnly() {
        val logo = Device.file(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) })
        val withLogo = BitmapFactory.decodeFile(generate("hello", "QR", logo = logo.path)!!.path)
        // The centre of the 400 × 200 image is red, yet the QR still decodes around the logo.
        assertTrue(near(Color.RED, withLogo.getPixel(200, 100)))
        assertEquals("hello", ScanUtil.decodeWithBitmap(null, withLogo, null).single().originalValue)
        val barcode = BitmapFactory.decodeFile(generate("ABC-123", "Code128", logo = logo.path)!!.path)
        // A Code 128 barcode gets no logo, so its centre is not red.
        assertTrue(!near(Color.RED, barcode.getPixel(200, 100)))
    }

    @Test
    fun generatingCodeMakesOneDimensionalCodesAndGivesNothingForInvalidContent() {
        assertEquals("4006381333931", decodedText(generate("4006381333931", "EAN-13")!!.path))
        assertEquals("ABC-123", decodedText(generate("ABC-123", "Code128")!!.path))
        // Text that EAN-13 cannot hold, and the unknown format name "QRCode" where "QR" is
        // accepted, both give no file.
        assertNull(generate("not digits", "EAN-13"))
        assertNull(generate("hello", "QRCode"))
    }

    @Test
    fun decodeImageReadsEverySourceKind() {
        val file = Device.file(Device.code("hello"))
        val base64 = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/code.png") { exchange ->
            exchange.sendResponseHeaders(200, file.length())
            exchange.responseBody.use { it.write(file.readBytes()) }
        }
        server.start()
        try {
            for (image in listOf(file.path, "file://" + file.path, "data:image/png;base64,$base64", base64, "http://127.0.0.1:${server.address.port}/code.png")) {
                val calls = decode(image)
                assertEquals(listOf("success", "complete"), calls.map { it.first })
                val result = calls[0].second as DecodeImageResult
                assertEquals(listOf("hello", "QR", "QR"), listOf(result.result, result.formatValue, result.sceneType))
            }
            // The server has no context for this path and answers 404, which fails with the same
            // code as an unreadable source.
            assertFails(9010001, decode("http://127.0.0.1:${server.address.port}/missing.png"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun decodeImageGivesEveryCodeOnlyInMultiMode() {
        val file = Device.file(Device.twoCodes())
        assertEquals(setOf("first", "second"), (decode(file.path, multiMode = true)[0].second as DecodeImageResult).results!!.toSet())
        assertEquals(1, (decode(file.path, multiMode = false)[0].second as DecodeImageResult).results!!.size)
    }

    @Test
    fun decodeImageFailsWithItsErrorCodeThenCompletes() {
        // 9010001 is for a blank or missing source; 9010002 is for a readable image without a
        // code, including a QR when only EAN-13 is allowed.
        assertFails(9010001, decode(" "))
        assertFails(9010001, decode("/no/such/image.png"))
        assertFails(9010002, decode(Device.file(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }).path))
        assertFails(9010002, decode(Device.file(Device.code("hello")).path, _uA("EAN-13")))
    }

    @Test
    fun deletePathFileReportsWhetherTheFileWentAway() {
        val results = mutableListOf<Any?>()
        fun delete(path: String) = deletePathFileByJs(DeleteFileParamsJSONObject().apply {
            this.path = path
            resultBackcall = UTSCallback { results.add(it) }
        })
        val plain = File.createTempFile("code", ".png")
        val uri = File.createTempFile("code", ".png")
        delete(plain.path)
        // The second delete of the same path finds nothing and reports false.
        delete(plain.path)
        delete("file://" + uri.path)
        delete("  ")
        assertEquals(listOf(true, false, true, false), results)
        assertTrue(!plain.exists() && !uri.exists())
    }
}
