/*
 * JSON form of ScanApiOptions, holding each callback as a UTSCallback instead of a Kotlin
 * function.
 */
package uts.sdk.modules.ytUtsHwscan

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class ScanApiOptionsJSONObject : UTSJSONObject() {
    open var params: ScanParams? = null

    open var success: UTSCallback? = null

    open var fail: UTSCallback? = null

    open var complete: UTSCallback? = null
}
