/*
 * Holds a decode outcome as a single result string, a results array, sceneType and formatValue,
 * each nullable and null by default.
 */
package uts.sdk.modules.ytUtsHwscan

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class DecodeImageResult(
    open var result: String? = null,
    open var results: UTSArray<String>? = null,
    open var sceneType: String? = null,
    open var formatValue: String? = null
) : UTSObject()
