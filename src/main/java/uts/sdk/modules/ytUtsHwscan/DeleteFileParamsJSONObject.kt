/*
 * JSON form of DeleteFileParams; reading resultBackcall before it is set throws.
 */
package uts.sdk.modules.ytUtsHwscan

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class DeleteFileParamsJSONObject : UTSJSONObject() {
    open var path: String? = null

    open lateinit var resultBackcall: UTSCallback
}
