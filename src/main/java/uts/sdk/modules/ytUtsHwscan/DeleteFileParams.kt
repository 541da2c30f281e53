package uts.sdk.modules.ytUtsHwscan

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * path is a plain path or a file:// URI; resultBackcall receives whether the file was deleted.
 */
open class DeleteFileParams(
    open var path: String? = null,
    @JsonNotNull
    open var resultBackcall: (result: Boolean) -> Unit
) : UTSObject()
