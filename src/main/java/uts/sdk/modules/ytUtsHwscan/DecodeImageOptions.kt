/*
 * Bundles a decode request's required params, marked @JsonNotNull, with optional success, fail and
 * complete callbacks that default to null.
 */
package uts.sdk.modules.ytUtsHwscan

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class DecodeImageOptions(
    @JsonNotNull
    open var params: DecodeImageParams,
    open var success: ((result: DecodeImageResult) -> Unit)? = null,
    open var fail: ((error: MyApiFail) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
