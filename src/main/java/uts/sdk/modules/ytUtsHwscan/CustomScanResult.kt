/*
 * Payload for scanResultHandler: the scanned text and its format name, either possibly null.
 */
package uts.sdk.modules.ytUtsHwscan

import io.dcloud.uts.UTSObject

open class CustomScanResult(
    open var result: String? = null,
    open var formatValue: String? = null
) : UTSObject()
