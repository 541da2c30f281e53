// Stand-in for Huawei Scan Kit's HmsScanAnalyzerOptions, which no registry serves: the formats to
// look for, as HmsScan type flags.
package com.huawei.hms.ml.scan

class HmsScanAnalyzerOptions private constructor(val scanTypes: Int) {
    class Creator {
        private var scanTypes = 8191

        fun setHmsScanTypes(type: Int, vararg moreTypes: Int) = apply {
            scanTypes = moreTypes.fold(type) { all, next -> all or next }
        }

        /** The stand-in decodes a photo and a camera frame alike. */
        fun setPhotoMode(photoMode: Boolean) = this

        /** The stand-in's default scan screen has one look. */
        fun setViewType(viewType: Int) = this

        fun create() = HmsScanAnalyzerOptions(scanTypes)
    }
}
