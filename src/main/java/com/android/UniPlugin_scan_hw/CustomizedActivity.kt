/*
 * Reads scanConfig once in onCreate and copies the scan types, continuous mode and interval into
 * the shared ScanSizeConfig before it creates HWSanFragment. The activity then receives the
 * fragment's events as its OnLightListener. The light button's visibility is set in onPostCreate,
 * after the fragment transaction was committed. The sound player is set up and released only when
 * isSound is true.
 */
package com.android.UniPlugin_scan_hw

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

/**
 * The customised scan screen: HWSanFragment under a title bar, configured by the "scanConfig"
 * JSON extra. A result finishes the screen, or in continuous mode goes to MyReceiver.
 */
class CustomizedActivity : Activity(), HWSanFragment.OnLightListener {
    private lateinit var scanConfig: JSONObject
    private lateinit var scanFragment: HWSanFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customized)
        // A missing extra parses as an empty object, so every getBooleanValue gives false,
        // getIntValue gives 0 and the title becomes null.
        scanConfig = JSON.parseObject(intent.getStringExtra("scanConfig") ?: "{}")
        // ScanSizeConfig is a process-wide object, so these values must be written before the
        // fragment is created below; they keep their values after this screen closes.
        ScanSizeConfig.scanTypes = HwScanUtil.scanTypeConversion(scanConfig.getJSONArray("scanTypes") ?: JSONArray())
        ScanSizeConfig.continuou = scanConfig.getBooleanValue("scanContinue")
        // Missing scanInterval sets sleepTime to 0, not to ScanSizeConfig's default of 3.
        ScanSizeConfig.sleepTime = scanConfig.getIntValue("scanInterval")

        findViewById<TextView>(R.id.tv_title).text = scanConfig.getString("scanTitle")
        findViewById<View>(R.id.back_img).setOnClickListener { finish() }
        findViewById<View>(R.id.im_select_potho).apply {
            visibility = if (scanConfig.getBooleanValue("album")) View.VISIBLE else View.GONE
            // The listener reads scanFragment only when clicked; it is assigned later in onCreate,
            // before any click can arrive.
            setOnClickListener { scanFragment.pictureScanOperation() }
        }
        if (scanConfig.getBooleanValue("isSound")) {
            HwScanUtil.initMediaPlayer(this)
        }

        scanFragment = HWSanFragment(this)
        scanFragment.onLightListener = this
        fragmentManager.beginTransaction().replace(R.id.custom_view, scanFragment).commit()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // The fragment's view exists once onCreate has returned.
        scanFragment.view?.findViewById<View>(R.id.flush_btn)?.visibility =
            if (scanConfig.getBooleanValue("showLightBtn")) View.VISIBLE else View.GONE
    }

    override fun onScanResult(result: JSONObject) {
        HwScanUtil.startMediaPlayer(scanConfig.getBooleanValue("isSound"))
        val data = Intent()
        // The fragment's code and formatValue keys become the result and formatValue extras that
        // MyReceiver reads.
        data.putExtra("result", result.getString("code"))
        data.putExtra("formatValue", result.getString("formatValue"))
        if (ScanSizeConfig.continuou) {
            // The fragment scans on after sleepTime; the package lets the not-exported receiver get it.
            data.setAction("com.lianyunzhihui.uniplugin_hwscan.HWScanModule.MyReceiver")
            data.setPackage(packageName)
            sendBroadcast(data)
        } else {
            // In single mode the first result ends the screen with RESULT_OK.
            setResult(RESULT_OK, data)
            finish()
        }
    }

    override fun recognition() {
        Toast.makeText(this, "No code found", Toast.LENGTH_SHORT).show()
    }

    override fun onLightStatusChanged(isOn: Boolean) {}

    override fun onLightVisible(visible: Boolean) {}

    override fun onDestroy() {
        // Released under the same isSound condition under which onCreate set the player up.
        if (scanConfig.getBooleanValue("isSound")) {
            HwScanUtil.release()
        }
        super.onDestroy()
    }
}
