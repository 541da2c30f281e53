/*
 * JSON form of GeneratingCodeOptions; params is lateinit, so it must be set before it is read.
 */
package uts.sdk.modules.ytUtsHwscan

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class GeneratingCodeOptionsJSONObject : UTSJSONObject() {
    open lateinit var params: GeneratingCodeParams

    open var success: UTSCallback? = null
}
