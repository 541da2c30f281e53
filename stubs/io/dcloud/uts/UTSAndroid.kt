// Stand-in for the uni-app host's UTSAndroid (io.dcloud.uts), which no registry serves: only the
// members this plug-in calls. HostActivity plays the host app's activity that the plug-in runs in.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import java.io.File

object UTSAndroid {
    private var uniActivity: Activity? = null
    private val activityResultListeners = ArrayList<(Int, Int, Intent?) -> Unit>()

    fun getUniActivity(): Activity? = uniActivity

    fun getAppContext(): Context? = uniActivity?.applicationContext

    /** Calls granted when every permission is already held, else denied with the missing ones. */
    fun requestSystemPermission(
        context: Activity,
        permissions: UTSArray<String>,
        granted: (Boolean, UTSArray<String>) -> Unit,
        denied: (Boolean, UTSArray<String>) -> Unit
    ) {
        val missing = UTSArray<String>()
        permissions.filterTo(missing) { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) granted(true, permissions) else denied(false, missing)
    }

    fun onAppActivityResult(listener: (Int, Int, Intent?) -> Unit) {
        activityResultListeners.add(listener)
    }

    /** Absolute paths stay; others are taken relative to the app's files folder. */
    fun convert2AbsFullPath(path: String): String =
        if (path.startsWith("/")) path else File(getAppContext()!!.filesDir, path).path

    open class HostActivity : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            uniActivity = this
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)
            activityResultListeners.toList().forEach { it(requestCode, resultCode, data) }
        }
    }
}
