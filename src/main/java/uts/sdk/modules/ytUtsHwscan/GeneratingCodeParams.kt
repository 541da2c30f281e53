package uts.sdk.modules.ytUtsHwscan

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * formatValue is a format name such as "QR" or "EAN-13"; null colours, margin or logo take the
 * defaults of generatingCodeAction.
 */
open class GeneratingCodeParams(
    @JsonNotNull
    open var codeContent: String,
    @JsonNotNull
    open var formatValue: String,
    @JsonNotNull
    open var width: Number,
    @JsonNotNull
    open var height: Number,
    open var bimapColor: String? = null,
    open var backgroundColor: String? = null,
    open var bitMargin: Number? = null,
    open var logo: String? = null
) : UTSObject()
