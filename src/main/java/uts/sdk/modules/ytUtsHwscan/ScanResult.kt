package uts.sdk.modules.ytUtsHwscan

import io.dcloud.uts.UTSObject

/**
 * The text of the scanned code, its format name and the path of a saved picture ("" when none).
 */
open class ScanResult(
    open var result: String? = null,
    open var formatValue: String? = null,
    open var path: String? = null
) : UTSObject()
