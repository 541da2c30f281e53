package uts.sdk.modules.ytUtsHwscan

import com.alibaba.fastjson.JSONObject
import com.android.UniPlugin_scan_hw.HWSanFragment

/**
 * Hands each event of the scanner fragment to the page of the <yt-scan> component.
 */
class HWScanListener(private val component: YtScanComponent) : HWSanFragment.OnLightListener {
    override fun onLightStatusChanged(isOn: Boolean) = component.`$emit`("lightStatusChanged", isOn)

    override fun onLightVisible(visible: Boolean) = component.`$emit`("lightVisible", visible)

    override fun onScanResult(result: JSONObject) = component.`$emit`("scanResult", result)

    // A picked photo held no code.
    override fun recognition() = component.`$emit`("recognition", null)
}
