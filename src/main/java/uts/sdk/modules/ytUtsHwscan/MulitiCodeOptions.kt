/*
 * Gathers the multi-code scan settings: album, scanTypes, scanTitle, mulitiCodeMes, isSound,
 * isSelectOne and cameraFacing are all optional, and scanResultHandler receives a string array.
 */
package uts.sdk.modules.ytUtsHwscan

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class MulitiCodeOptions(
    open var album: Boolean? = null,
    open var scanTypes: UTSArray<String>? = null,
    open var scanTitle: String? = null,
    open var mulitiCodeMes: String? = null,
    open var isSound: Boolean? = null,
    open var isSelectOne: Boolean? = null,
    open var cameraFacing: String? = null,
    open var scanResultHandler: ((result: UTSArray<String>) -> Unit)? = null
) : UTSObject()
