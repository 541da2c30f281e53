/*
 * Options for code generation: params is required, while success is optional and receives a
 * GeneratingResult.
 */
package uts.sdk.modules.ytUtsHwscan

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class GeneratingCodeOptions(
    @JsonNotNull
    open var params: GeneratingCodeParams,
    open var success: ((result: GeneratingResult) -> Unit)? = null
) : UTSObject()
