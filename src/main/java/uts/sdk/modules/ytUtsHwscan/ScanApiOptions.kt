/*
 * Options for the scan API: every field is optional; params carries the scan types, and there are
 * success, fail and complete callbacks.
 */
package uts.sdk.modules.ytUtsHwscan

import io.dcloud.uts.UTSObject

open class ScanApiOptions(
    open var params: ScanParams? = null,
    open var success: ((result: ScanResult) -> Unit)? = null,
    open var fail: ((error: MyApiFail) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
