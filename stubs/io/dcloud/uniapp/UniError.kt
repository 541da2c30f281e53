// Stand-in for the uni-app runtime's UniError (io.dcloud.uniapp), which no registry serves.
package io.dcloud.uniapp

open class UniError {
    open var errSubject: String = ""
    open var errCode: Number = 0
    open var errMsg: String = ""
}
