/*
 * Builds a UniError tagged with UniErrorSubject, and its errMsg is looked up from MyAPIErrors by
 * errCode, or left empty when the code is not listed.
 */
package uts.sdk.modules.ytUtsHwscan

import io.dcloud.uniapp.UniError

open class MyApiFailImpl(errCode: Number) : UniError(), MyApiFail {
    init {
        this.errSubject = UniErrorSubject
        this.errCode = errCode
        this.errMsg = MyAPIErrors[errCode] ?: ""
    }
}
