/*
 * Mirrors MulitiCodeOptions field for field as a UTSJSONObject with every field nullable.
 * multiCodeScannByJs copies these fields across and wraps the untyped scanResultHandler in a typed
 * lambda.
 */
package uts.sdk.modules.ytUtsHwscan

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class MulitiCodeOptionsJSONObject : UTSJSONObject() {
    open var album: Boolean? = null

    open var scanTypes: UTSArray<String>? = null

    open var scanTitle: String? = null

    open var mulitiCodeMes: String? = null

    open var isSound: Boolean? = null

    open var isSelectOne: Boolean? = null

    open var cameraFacing: String? = null

    open var scanResultHandler: UTSCallback? = null
}
