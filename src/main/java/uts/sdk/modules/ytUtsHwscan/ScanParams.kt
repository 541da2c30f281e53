/*
 * Groups optional scan settings: album, savePictureFilePath, scanTypes and multiMode, each
 * nullable and null unless supplied.
 */
package uts.sdk.modules.ytUtsHwscan

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class ScanParams(
    open var album: Boolean? = null,
    open var savePictureFilePath: String? = null,
    open var scanTypes: UTSArray<String>? = null,
    open var multiMode: Boolean? = null,
) : UTSObject()
