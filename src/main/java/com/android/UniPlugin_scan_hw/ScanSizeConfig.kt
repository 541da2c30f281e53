package com.android.UniPlugin_scan_hw

/**
 * Scanner settings that the embedding screen fills before it creates HWSanFragment.
 */
object ScanSizeConfig {
    /** HmsScan types to look for; empty means all. */
    var scanTypes: IntArray = intArrayOf()
    var continuou: Boolean = false
    /** Seconds between two results in continuous mode. */
    var sleepTime: Int = 3
    /** The scan box in px; a width or height of 0 means no box. */
    var scanWeight: Int = 0
    var scanHeight: Int = 0
    var left: Int = 0
    var right: Int = 0
    var top: Int = 0
    var bottom: Int = 0
    var showScanFrame: Boolean = false
    var showScanLine: Boolean = false
    var scanLineColor: String = "#00FF00"
    /** Seconds for one pass of the scan line. */
    var lineAnimationDuration: Double = 1.5
}
