/*
 * Holds the untyped JSON form of the decode options, which decodeImageByJs turns into
 * DecodeImageOptions; params is lateinit, so it must be set before it is read.
 */
package uts.sdk.modules.ytUtsHwscan

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class DecodeImageOptionsJSONObject : UTSJSONObject() {
    open lateinit var params: DecodeImageParams

    open var success: UTSCallback? = null

    open var fail: UTSCallback? = null

    open var complete: UTSCallback? = null
}
