/*
 * Builds the result from the result and formatValue extras that CustomizedActivity broadcasts and
 * passes it to the handler stored in ScanUtilsTool.cutomizedOptions; it does nothing when that
 * handler is null.
 */
package uts.sdk.modules.ytUtsHwscan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives each result of a continuous customScan from CustomizedActivity.
 */
class MyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val result = CustomScanResult(intent.getStringExtra("result"), intent.getStringExtra("formatValue"))
        ScanUtilsTool.cutomizedOptions.scanResultHandler?.invoke(result)
    }
}
