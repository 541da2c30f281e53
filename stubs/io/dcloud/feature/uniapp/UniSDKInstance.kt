// Stand-in for the uni-app host's page instance (io.dcloud.feature.uniapp), which no registry serves.
package io.dcloud.feature.uniapp

import android.content.Context

open class UniSDKInstance(val context: Context)
