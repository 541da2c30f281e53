/*
 * Checks the plug-in's pure conversion rules as plain JUnit tests: code type names to HMS flags
 * and back, format names, how image sources are told apart, and error messages looked up by code.
 */
package uts.sdk.modules.ytUtsHwscan

import com.alibaba.fastjson.JSONArray
import com.android.UniPlugin_scan_hw.HwScanUtil
import com.huawei.hms.ml.scan.HmsScan
import io.dcloud.uts._uA
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ScanRulesTest {
    /**
     * The thirteen format names; each maps to one HMS type flag, and together their flags add up
     * to 8191.
     */
    private val names = listOf("QR", "Aztec", "DataMatrix", "PDF417", "Code39", "Code93", "Code128", "EAN-13", "EAN-8", "ITF14", "UPC-A", "UPC-E", "Codabar")

    @Test
    fun scanTypeConversionKeepsItsOwnOrderAndDropsUnknownOrRepeatedNames() {
        val expected = intArrayOf(HmsScan.CODE128_SCAN_TYPE, HmsScan.EAN13_SCAN_TYPE, HmsScan.QRCODE_SCAN_TYPE)
        // Example: QR, EAN-13, nope, Code128, QR gives Code128, EAN-13, QR. The order comes from
        // the converter, not from the input, and unknown or repeated names are dropped.
        assertArrayEquals(expected, YTScanUtils.scanTypeConversion(_uA("QR", "EAN-13", "nope", "Code128", "QR")).toIntArray())
        // HwScanUtil's conversion from a fastjson array must give the same order.
        assertArrayEquals(expected, HwScanUtil.scanTypeConversion(JSONArray(listOf<Any>("QR", "EAN-13", "nope", "Code128"))))
        assertEquals(8191, YTScanUtils.scanTypeConversion(_uA(*names.toTypedArray())).sum())
    }

    @Test
    fun formatNamesRoundTripAndUnknownOnesFallBack() {
        for (name in names) {
            assertEquals(name, YTScanUtils.getScanCodeFormt(YTScanUtils.scanFormatTypeCode2Int(name)))
        }
        // An unknown name maps to -500, and getScanCodeFormt names any unmapped flag "Other".
        assertEquals(-500, YTScanUtils.scanFormatTypeCode2Int("QRCode"))
        assertEquals("Other", YTScanUtils.getScanCodeFormt(HmsScan.WX_SCAN_TYPE))
        assertEquals("QRCODE", HwScanUtil.scanTypeFormat(HmsScan("x", HmsScan.QRCODE_SCAN_TYPE)))
        assertEquals("EAN13", HwScanUtil.scanTypeFormat(HmsScan("x", HmsScan.EAN13_SCAN_TYPE)))
        // The all-types value 8191 formats as ALL, while 3, which is no single type, formats as
        // the empty string.
        assertEquals("ALL", HwScanUtil.scanTypeFormat(HmsScan("x", 8191)))
        assertEquals("", HwScanUtil.scanTypeFormat(HmsScan("x", 3)))
    }

    @Test
    fun sourceKindsAreToldApart() {
        assertTrue(YTScanUtils.isNetworkImage("https://example.com/a.png"))
        assertFalse(YTScanUtils.isNetworkImage("/sdcard/a.png"))
        assertTrue(YTScanUtils.isBase64Image("data:image/png;base64,AAAA"))
        // Boundary case: 65 plain characters count as base64 and 64 do not; a leading slash or an
        // http scheme makes the text a path or a URL instead.
        assertTrue(YTScanUtils.isBase64Image("x".repeat(65)))
        assertFalse(YTScanUtils.isBase64Image("x".repeat(64)))
        assertFalse(YTScanUtils.isBase64Image("/" + "x".repeat(80)))
        assertFalse(YTScanUtils.isBase64Image("http://" + "x".repeat(80)))
        // A content URI is returned unchanged.
        assertEquals("content://media/1", YTScanUtils.resolveLocalImagePath("content://media/1"))
    }

    @Test
    fun errorsCarryTheirMessageOrNone() {
        assertEquals("no barcode found in image", MyApiFailImpl(9010002).errMsg)
        assertEquals("uts-api", MyApiFailImpl(9010002).errSubject)
        // An unknown error code gives an empty message.
        assertEquals("", MyApiFailImpl(1234).errMsg)
    }
}
