/*
 * Describes the image to decode: image is required and marked @JsonNotNull, while scanTypes and
 * multiMode stay null unless given.
 */
package uts.sdk.modules.ytUtsHwscan

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class DecodeImageParams(
    @JsonNotNull
    open var image: String,
    open var scanTypes: UTSArray<String>? = null,
    open var multiMode: Boolean? = null
) : UTSObject()
