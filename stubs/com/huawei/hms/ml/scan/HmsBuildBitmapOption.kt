// Stand-in for Huawei Scan Kit's HmsBuildBitmapOption, which no registry serves: how a code image
// is drawn.
package com.huawei.hms.ml.scan

import android.graphics.Bitmap
import android.graphics.Color

/**
 * Creator gathers code-image drawing settings, defaulting to black on white, margin 1, no logo.
 */
class HmsBuildBitmapOption private constructor(
    val bitmapColor: Int,
    val backgroundColor: Int,
    val margin: Int,
    val qrLogo: Bitmap?
) {
    class Creator {
        private var bitmapColor = Color.BLACK
        private var backgroundColor = Color.WHITE
        private var margin = 1
        private var qrLogo: Bitmap? = null

        fun setBitmapColor(color: Int) = apply { bitmapColor = color }
        fun setBitmapBackgroundColor(color: Int) = apply { backgroundColor = color }
        fun setBitmapMargin(margin: Int) = apply { this.margin = margin }
        fun setQRLogoBitmap(logo: Bitmap?) = apply { qrLogo = logo }
        fun create() = HmsBuildBitmapOption(bitmapColor, backgroundColor, margin, qrLogo)
    }
}
