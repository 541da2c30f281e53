/*
 * Bridges script calls to Huawei's scan kit on Android for five jobs: single-code scanning, the
 * multi-code and customized scan screens, code image generation, image decoding and file deletion.
 * A single ScanUtils object is made by getInstance, which also registers one activity-result
 * listener. That listener routes each finished scan back by request code: 100 for single scans,
 * and MULTIPROCESSOR_SCAN or CUSTOM_SCAN for the two plugin activities. Each scan method first
 * stores its options on the instance, then requests camera permission and starts the scanner only
 * when all requested permissions are granted. The listener later reads those stored options.
 * Generation, decoding and deletion answer through their own callbacks instead.
 */
package uts.sdk.modules.ytUtsHwscan

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.Build
import com.alibaba.fastjson.JSON
import com.android.UniPlugin_scan_hw.CustomizedActivity
import com.android.UniPlugin_scan_hw.HwScanUtil
import com.android.UniPlugin_scan_hw.MulitiprocessorActivity
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals
import java.io.File
import java.util.ArrayList
import java.util.HashMap

/**
 * The private constructor leaves getInstance as the only way to build it, which ties the single
 * result listener to this one object.
 */
class ScanUtils private constructor() {
	/**
	 * Set by scanAction1; it must be set before a result with request code 100 arrives, because
	 * the listener calls its success callback.
	 */
	lateinit var myOption: ScanApiOptions
	/**
	 * The listener compares against this field's value when a result is delivered, so it must
	 * equal what multiCodeScann passed to startActivityForResult.
	 */
	var MULTIPROCESSOR_SCAN = 0x1116
	/**
	 * One receiver object is kept for the instance's life so cutomizedScan can unregister this
	 * same object before registering it again.
	 */
	private val myReceiver = MyReceiver()

	var CUSTOM_SCAN = 0x1117

	/**
	 * Only written when params.album is present, so it holds the last album value given to
	 * scanAction1.
	 */
	var isAlbumPermisson = false

	/**
	 * 扫码类型
	 */
	var scanTypes: UTSArray<String> = UTSArray()

	companion object {
		private var instance: ScanUtils? = null

		fun getInstance(): ScanUtils {
			if (instance == null) {
				instance = ScanUtils()
				// Registered only when the instance is first created, so this one listener serves
				// every later scan call.
				UTSAndroid.onAppActivityResult(fun(requestCode: Int, resultCode: Int, data: Intent?) {
					//统一处理扫码结果
					if (requestCode == 100) {
						//单个扫码回调
						if (data != null && data.getExtras() != null) {
							// resultCode is not checked for this request code; any returned intent
							// whose extras hold a SCAN_RESULT parcelable is reported.
							var code = data.getExtras()!!.getParcelable<HmsScan>("SCAN_RESULT")
							if(code != null){
								val format = YTScanUtils.getScanCodeFormt(code.scanType)
								// The third field of the result is always passed as an empty
								// string here.
								val result = ScanResult(code.originalValue.toString(), format,"")

								instance!!.myOption.success!!.invoke(result)
							}
						}

					} else if (instance != null) {
						if (requestCode == instance!!.MULTIPROCESSOR_SCAN && resultCode == Activity.RESULT_OK && data != null) {
							// Only a result flagged list=true and carrying a string list reaches
							// the handler; any other result is dropped without a callback.
							if (data.getBooleanExtra("list", false)) {
								if(data.getStringArrayListExtra("result") == null){
									return
								}
								val list: ArrayList<String> = data.getStringArrayListExtra("result")!!
								if (instance!!.mulitiCodeOptions.scanResultHandler != null) {

									val array: UTSArray<String> = UTSArray()
									// Null entries become empty strings, so the array keeps the
									// list's length and order.
									list.forEach(fun (url : String?){
										array.push(url ?: "")
									})
									instance!!.mulitiCodeOptions.scanResultHandler?.invoke(array)

								}
							}
						} else if (requestCode == instance!!.CUSTOM_SCAN && resultCode == Activity.RESULT_OK && data != null) {
							// Either extra may be null; both are passed to CustomScanResult as
							// they are.
							val barCodes: String? = data.getStringExtra("result")
							val formatValue: String? = data.getStringExtra("formatValue")
							val addResult: CustomScanResult = CustomScanResult(barCodes,formatValue)
							// 回调处理结果
							if (ScanUtilsTool.cutomizedOptions.scanResultHandler != null) {
								ScanUtilsTool.cutomizedOptions.scanResultHandler?.invoke(addResult)
							}
						}
					}
				})
			}
			return instance!!
		}
	}
	var savePictureFilePath : String =""

	private lateinit var mulitiCodeOptions: MulitiCodeOptions

	/**
	 * 单码扫描
	 */
	public fun scanAction1(option: ScanApiOptions) {
		myOption = option

		//需要申请的权限
		val permissions: UTSArray<String> = UTSArray()
		permissions.push(Manifest.permission.CAMERA)
		// album, scanTypes and savePictureFilePath are each overwritten only when present, so
		// omitted ones keep their values from earlier calls on this singleton.
		if (option.params != null) {

			var bakParams: ScanParams = option.params!!
			if (bakParams.album != null) {
				isAlbumPermisson = bakParams.album!!
			}
			if (bakParams.scanTypes != null) {
				scanTypes = bakParams.scanTypes as UTSArray<String>
			}
			if (bakParams.savePictureFilePath != null) {
				savePictureFilePath = bakParams.savePictureFilePath as String
			}



		}
		// Storage read permission is requested only when album is enabled, including when it was
		// enabled by an earlier call. From API 33 photos are read with READ_MEDIA_IMAGES.
		if (isAlbumPermisson) {
			permissions.push(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE)
		}
		// If any permission is denied, the second callback does nothing, so success is never
		// invoked and no error is reported.
		UTSAndroid.requestSystemPermission(
			UTSAndroid.getUniActivity()!!, permissions, fun(allRight: Boolean, _: UTSArray<String>) {
				if (allRight) {

					var options = HmsScanAnalyzerOptions.Creator();
					//常用码制全选，也可以选择特定码制
					if (scanTypes.length > 0) {

						// setHmsScanTypes takes its codes as separate arguments, so lists of 1 to
						// 12 converted codes are spelled out; for example, three codes use the
						// three-argument call. An empty or longer list falls to the else branch.
						val yourcodes: UTSArray<Int> = YTScanUtils.scanTypeConversion(scanTypes)

						if (numberEquals(yourcodes.length, 1)) {
							options.setHmsScanTypes(yourcodes[0]);
						} else if (numberEquals(yourcodes.length, 2)) {
							options.setHmsScanTypes(yourcodes[0], yourcodes[1]);
						} else if (numberEquals(yourcodes.length, 3)) {
							options.setHmsScanTypes(yourcodes[0], yourcodes[1], yourcodes[2]);
						} else if (numberEquals(yourcodes.length, 4)) {
							options.setHmsScanTypes(yourcodes[0], yourcodes[1], yourcodes[2], yourcodes[3]);
						} else if (numberEquals(yourcodes.length, 5)) {
							options.setHmsScanTypes(yourcodes[0], yourcodes[1], yourcodes[2], yourcodes[3], yourcodes[4]);
						} else if (numberEquals(yourcodes.length, 6)) {
							options.setHmsScanTypes(yourcodes[0], yourcodes[1], yourcodes[2], yourcodes[3], yourcodes[4], yourcodes[5]);
						} else if (numberEquals(yourcodes.length, 7)) {
							options.setHmsScanTypes(yourcodes[0], yourcodes[1], yourcodes[2], yourcodes[3], yourcodes[4], yourcodes[5], yourcodes[6]);
						} else if (numberEquals(yourcodes.length, 8)) {
							options.setHmsScanTypes(yourcodes[0], yourcodes[1], yourcodes[2], yourcodes[3], yourcodes[4], yourcodes[5], yourcodes[6], yourcodes[7]);
						} else if (numberEquals(yourcodes.length, 9)) {
							options.setHmsScanTypes(yourcodes[0], yourcodes[1], yourcodes[2], yourcodes[3], yourcodes[4], yourcodes[5], yourcodes[6], yourcodes[7], yourcodes[8]);
						} else if (numberEquals(yourcodes.length, 10)) {
							options.setHmsScanTypes(yourcodes[0], yourcodes[1], yourcodes[2], yourcodes[3], yourcodes[4], yourcodes[5], yourcodes[6], yourcodes[7], yourcodes[8], yourcodes[9]);
						} else if (numberEquals(yourcodes.length, 11)) {
							options.setHmsScanTypes(yourcodes[0], yourcodes[1], yourcodes[2], yourcodes[3], yourcodes[4], yourcodes[5], yourcodes[6], yourcodes[7], yourcodes[8], yourcodes[9], yourcodes[10]);
						} else if (numberEquals(yourcodes.length, 12)) {
							options.setHmsScanTypes(yourcodes[0], yourcodes[1], yourcodes[2], yourcodes[3], yourcodes[4], yourcodes[5], yourcodes[6], yourcodes[7], yourcodes[8], yourcodes[9], yourcodes[10], yourcodes[11]);
						} else {
							// 8191: 全部码制
							options.setHmsScanTypes(8191);
						}


					} else {
						options.setHmsScanTypes(8191);
					}

					options.setViewType(1)

					val hmsScanAnalyzerOptions = options.create();
					// Request code 100 matches the listener's first branch, which reads myOption.
					ScanUtil.startScan(UTSAndroid.getUniActivity(), 100, hmsScanAnalyzerOptions);
				}
			}, fun(_: Boolean, _: UTSArray<String>) {}
		)
	}


	/**
	 *生成码
	 */
	public fun generatingCodeAction(option: GeneratingCodeOptions) {
		// 在此处调用HMS Core Scan Kit的接口，返回二维码图片对应的Bitmap对象。
		val content: String = option.params.codeContent
		// The sizes are truncated to Int, so a width of 200.7 becomes 200.
		val width: Int = option.params.width.toInt()
		val height: Int = option.params.height.toInt()
		val format: Int = YTScanUtils.scanFormatTypeCode2Int(option.params.formatValue)

		// These defaults apply when the colors are omitted; both colors are passed on as hex
		// strings.
		val bimapColor: String = option.params.bimapColor ?: "#000000"
		val backgroundColor: String = option.params.backgroundColor ?: "#ffffff"
		val bitMargin: Int = (option.params.bitMargin ?: 1).toInt()
		var logoPath: String = option.params.logo ?: ""
		//绝对路径转换
		if (logoPath != "") {
			// Only a non-empty logo path is converted; an empty string is passed through
			// unchanged.
			logoPath = UTSAndroid.convert2AbsFullPath(logoPath)
		}

		var addResult: GeneratingResult

		// 调用生码方法
		val bitmap: Bitmap? = HwScanUtil.generatingCode(
			content, //  content用来生成二维码图片的文本
			format,   //  format生成码的格式
			width, height,  // width和height设置二维码图片的宽和高
			bimapColor,// 通过bimapColor设置二维码图片中二维码的颜色（16进制）
			backgroundColor,// 通过backgroundColor设置二维码图片背景色（16进制）
			bitMargin,// 通过bitMargin设置二维码图片外边框的宽度
			logoPath // Logo的本地存储路径
		)
		// If generation or writing the image fails, no callback is invoked at all.
		if (bitmap != null) {
			// A null path from getPicturePathSec ends the method here.
			var imagePath = YTScanUtils.getPicturePathSec(bitmap, "") ?: return
			addResult = GeneratingResult(imagePath)
			option.success!!.invoke(addResult)
		}

	}

	//删除文件
	public fun deletePathFileAction(option: DeleteFileParams) {
		val path = option.path as String
		// A blank or whitespace-only path reports false without touching the filesystem.
		if (path.trim() == "") {
			option.resultBackcall.invoke(false)
			return
		}
		var realFilePath = path
		if (path.contains("file://")) {
			realFilePath = path.substring(7, path.length)
		}
		val file = File(realFilePath)
		// File.delete returns false when nothing was deleted, for example when the file is
		// missing, and that value is reported as is.
		val result = file.delete()
		option.resultBackcall.invoke(result)
	}

	/**
	 * 多功能扫描码
	 */
	public fun multiCodeScann(options: MulitiCodeOptions) {
		// Stored so the listener's MULTIPROCESSOR_SCAN branch can reach scanResultHandler when the
		// activity returns.
		mulitiCodeOptions = options
		//需要申请的权限
		val permissions: UTSArray<String> = UTSArray()
		permissions.push(Manifest.permission.CAMERA)

		UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, permissions, fun(allRight: Boolean, _: UTSArray<String>) {
			if (allRight) {
				val scanConfig = Map<String,Any>()


				// The defaults turn album, sound and select-one on, set the title to "Scan" and
				// use the back camera.
				val album = options.album ?: true
				scanConfig.set("album",album)

				val isSound = options.isSound ?: true
				scanConfig.set("isSound",isSound)

				val isSelectOne = options.isSelectOne ?: true
				scanConfig.set("isSelectOne",isSelectOne)
				val scanTitle = options.scanTitle ?: "Scan"
				scanConfig.set("scanTitle",scanTitle)
				val mulitiCodeMes = options.mulitiCodeMes ?: "扫描到码请选择"
				scanConfig.set("mulitiCodeMes",mulitiCodeMes)
				val facing = options.cameraFacing ?: "back"
				scanConfig.set("cameraFacing",facing)

				// Copies scanTypes into a plain ArrayList; when scanTypes is absent, an empty list
				// is sent.
				var array : ArrayList<String> = arrayListOf<String>()
				options.scanTypes?.forEach(fun(url : String){
					array.add(url)
				})

				scanConfig.set("scanTypes",array)
				val intent = Intent()
				intent.setClass(UTSAndroid.getUniActivity()!!, MulitiprocessorActivity().javaClass)
				// The whole config travels as a single JSON string extra named scanConfig.
				intent.putExtra("scanConfig", JSON.toJSONString(scanConfig))
				UTSAndroid.getUniActivity()?.startActivityForResult(intent,MULTIPROCESSOR_SCAN)
			}
		}, fun(_: Boolean, _: UTSArray<String>) {


		});

	}

	lateinit var cutomizedOptions: CustomScanOptions

	/**
	 * 自定义扫码
	 */
	public fun cutomizedScan(options: CustomScanOptions) {
		cutomizedOptions = options
		//需要申请的权限
		var p = _uA<String>(Manifest.permission.CAMERA)

		UTSAndroid.requestSystemPermission(
			UTSAndroid.getUniActivity()!!, p, fun(allRight: Boolean, _: UTSArray<String>) {

				if (allRight) {

					val scanConfig = Map<String,Any>()


					val album = options.album ?: true
					scanConfig.set("album",album)

					val isSound = options.isSound ?: true
					scanConfig.set("isSound",isSound)

					val scanTitle = options.scanTitle ?: "Scan"
					scanConfig.set("scanTitle",scanTitle)
					val showLightBtn = options.showLightBtn ?: true
					scanConfig.set("showLightBtn",showLightBtn)

					// Continuous scanning is off by default, and scanInterval defaults to 5.
					val isScanContinue = options.scanContinue ?: false
					scanConfig.set("scanContinue",isScanContinue)

					val scanInterval = options.scanInterval ?: 5
					scanConfig.set("scanInterval",scanInterval)

					var array : ArrayList<String> = arrayListOf<String>()
					options.scanTypes?.forEach(fun(url : String){
						array.add(url)
					})

					scanConfig.set("scanTypes",array)


					// A receiver registered by an earlier scan would get each result twice.
					runCatching { UTSAndroid.getUniActivity()!!.unregisterReceiver(myReceiver) }
					// Registration errors are only logged; the scan screen is still launched
					// afterwards.
					try {
						// On API 26 and later, the overload with flags registers the receiver as
						// not exported, so other apps cannot deliver this action to it.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							UTSAndroid.getUniActivity()!!.registerReceiver(
								myReceiver, IntentFilter("com.lianyunzhihui.uniplugin_hwscan.HWScanModule.MyReceiver"), Context.RECEIVER_NOT_EXPORTED
							);
						}else {
							UTSAndroid.getUniActivity()!!.registerReceiver(
								myReceiver, IntentFilter("com.lianyunzhihui.uniplugin_hwscan.HWScanModule.MyReceiver"));
						}

					}catch (ex : Throwable){
						console.log(ex)
					}

					val intent = Intent()
					intent.setClass(UTSAndroid.getUniActivity()!!, CustomizedActivity().javaClass)
					intent.putExtra("scanConfig", JSON.toJSONString(scanConfig))
					// CUSTOM_SCAN routes the final result to the listener's custom branch.
					UTSAndroid.getUniActivity()?.startActivityForResult(intent,CUSTOM_SCAN)

				}
			}, fun(_: Boolean, _: UTSArray<String>) {}
		);

	}


	/**
	 * 图片码图识别
	 */
	public fun decodeImageAction(option: DecodeImageOptions) {
		val image: String? = option.params.image
		//图片为空
		if (image == null || image.trim() == "") {
			// An empty or blank image fails with 9010001 before any other work is done.
			invokeDecodeFail(option, 9010001)
			return
		}

		var resolvedImage: String = image
		// Network URLs and base64 images pass through unchanged; every other value is resolved as
		// a local path.
		if (!YTScanUtils.isNetworkImage(image) && !YTScanUtils.isBase64Image(image)) {
			resolvedImage = YTScanUtils.resolveLocalImagePath(image)
		}

		// Stays empty when scanTypes is missing or empty, so an empty format list is passed to the
		// decoder.
		var codeFormat: UTSArray<Int> = UTSArray()
		//码制类型
		if (option.params.scanTypes != null) {
			//码制转换
			val codeTypes: UTSArray<String> = option.params.scanTypes!!
			if (codeTypes.length > 0) {
				//码制类型转型
				codeFormat = YTScanUtils.scanTypeConversion(option.params.scanTypes as UTSArray<String>)
			}
		}
		// Multi mode is on only when multiMode is exactly true; null or false gives single mode.
		val multiModes: Boolean = option.params?.multiMode == true
		val activity = UTSAndroid.getUniActivity()
		if (activity == null) {
			invokeDecodeFail(option, 9010001)
			return
		}
		// Copied into the ArrayList type that decodeImageAsync takes.
		val formatList = ArrayList<Int>()
		for (item in codeFormat) {
			formatList.add(item)
		}
		HwScanUtil.decodeImageAsync(
			activity,
			resolvedImage,
			formatList,
			multiModes
		) { result: ArrayList<HashMap<String, String>>?, resultCode: Int ->
			if (resultCode != 0 || result == null || result.size == 0) {
				// A 9010002 code is kept; any other non-zero code, or a null or empty result, is
				// reported as 9010001.
				var fallbackCode = if (resultCode == 9010002) 9010002 else 9010001
				invokeDecodeFail(option, fallbackCode)
				return@decodeImageAsync
			}

			var resultList: UTSArray<String> = UTSArray()
			var sceneType: String = ""
			var formatValue: String = ""
			// Collects every non-empty text, while sceneType and formatValue each come from the
			// first entry that has a non-empty value. For example,
			// [{result:"A",sceneType:""},{result:"B",sceneType:"x"}] gives results ["A","B"] and
			// sceneType "x".
			for (i in result.indices) {
				val entry = result[i]
				if (entry == null) {
					continue
				}
				val text = entry["result"] ?: ""
				if (text != "") {
					resultList.push(text)
				}
				if (sceneType == "") {
					sceneType = entry["sceneType"] ?: ""
				}
				if (formatValue == "") {
					formatValue = entry["formatValue"] ?: ""
				}
			}

			// When every entry had empty text, the decode counts as a failure with 9010002.
			if (numberEquals(resultList.length, 0)) {
				invokeDecodeFail(option, 9010002)
				return@decodeImageAsync
			}

			// The first text is also the main result; success and then complete each receive this
			// same object.
			val addResult = DecodeImageResult(resultList[0], resultList, sceneType, formatValue)
			option.success?.invoke(addResult)
			option.complete?.invoke(addResult)
		}

	}

	/**
	 * Calls fail and then complete with the same failure object, each only if the caller set it.
	 */
	fun invokeDecodeFail(option: DecodeImageOptions, errCode: Number) {
		val failResult = MyApiFailImpl(errCode)
		option.fail?.invoke(failResult)
		option.complete?.invoke(failResult)
	}
}
