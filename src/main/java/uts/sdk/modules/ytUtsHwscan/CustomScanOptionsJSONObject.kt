/*
 * JSON counterpart of CustomScanOptions with the same nullable fields, except that
 * scanResultHandler is held as a UTSCallback rather than a Kotlin function.
 */
package uts.sdk.modules.ytUtsHwscan

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class CustomScanOptionsJSONObject : UTSJSONObject() {
    open var album: Boolean? = null

    open var scanTypes: UTSArray<String>? = null

    open var scanTitle: String? = null

    open var isSound: Boolean? = null

    open var showLightBtn: Boolean? = null

    open var scanContinue: Boolean? = null

    open var scanInterval: Number? = null

    open var scanResultHandler: UTSCallback? = null
}
