package uts.sdk.modules.ytUtsHwscan

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * Every option is nullable; cutomizedScan fills the defaults. scanInterval is in seconds.
 */
open class CustomScanOptions(
    open var album: Boolean? = null,
    open var scanTypes: UTSArray<String>? = null,
    open var scanTitle: String? = null,
    open var isSound: Boolean? = null,
    open var showLightBtn: Boolean? = null,
    open var scanContinue: Boolean? = null,
    open var scanInterval: Number? = null,
    open var scanResultHandler: ((result: CustomScanResult) -> Unit)? = null
) : UTSObject()
