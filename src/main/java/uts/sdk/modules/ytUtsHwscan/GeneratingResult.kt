/*
 * Result of code generation: the path of the generated file, which may be null.
 */
package uts.sdk.modules.ytUtsHwscan

import io.dcloud.uts.UTSObject

open class GeneratingResult(
    open var path: String? = null
) : UTSObject()
