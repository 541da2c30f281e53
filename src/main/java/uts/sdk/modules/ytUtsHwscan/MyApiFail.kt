package uts.sdk.modules.ytUtsHwscan

/**
 * The error handed to fail callbacks; errCode is one of MyAPIErrors' codes.
 */
interface MyApiFail {
    val errSubject: String
    val errCode: Number
    val errMsg: String
}
