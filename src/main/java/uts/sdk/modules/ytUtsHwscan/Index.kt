/*
 * Exposes the module's scan, code generation, file deletion, multi-code scan, custom scan and
 * image decode entry points, and each passes its options straight to one shared ScanUtils. The
 * ByJs variants take UTSJSONObject options, copy their fields into the typed option classes, and
 * wrap each untyped UTSCallback in a lambda. MyApiFailImpl builds its error messages from
 * MyAPIErrors.
 */
package uts.sdk.modules.ytUtsHwscan

import io.dcloud.uts.Map
import io.dcloud.uts._uA

val UniErrorSubject = "uts-api"

/**
 * MyApiFailImpl looks up errCode here, so 9010002 gives "no barcode found in image", and a code
 * that is not listed gives an empty errMsg.
 */
val MyAPIErrors: Map<Number, String> = Map(
    _uA(
        _uA(9010001, "image load failed or empty"),
        _uA(9010002, "no barcode found in image"),
        _uA(9010003, "camera API is unavailable; use HTTPS and a supported browser"),
        _uA(9010004, "camera permission denied or camera startup failed"),
        _uA(9010005, "operation is not supported on Web")
    )
)

/**
 * Created once when the top-level properties are initialised, and every entry point below shares
 * this same instance.
 */
val ScanUtilsTool: ScanUtils = ScanUtils.getInstance()

fun scanAction(option: ScanApiOptions) {
    ScanUtilsTool.scanAction1(option)
}

fun generatingCode(option: GeneratingCodeOptions) {
    ScanUtilsTool.generatingCodeAction(option)
}

fun deletePathFile(option: DeleteFileParams) {
    ScanUtilsTool.deletePathFileAction(option)
}

fun multiCodeScann(options: MulitiCodeOptions) {
    ScanUtilsTool.multiCodeScann(options)
}

fun customScan(options: CustomScanOptions) {
    ScanUtilsTool.cutomizedScan(options)
}

fun decodeImage(option: DecodeImageOptions) {
    ScanUtilsTool.decodeImageAction(option)
}


/**
 * Each wrapper reads option.success, fail or complete only when it is invoked, so a callback that
 * is null at that moment is skipped without error.
 */
fun scanActionByJs(option: ScanApiOptionsJSONObject) {
    scanAction(
        ScanApiOptions(
            params = option.params,
            success = { res -> option.success?.invoke(res) },
            fail = { res -> option.fail?.invoke(res) },
            complete = { res -> option.complete?.invoke(res) }
        )
    )
}

fun generatingCodeByJs(option: GeneratingCodeOptionsJSONObject) {
    generatingCode(
        GeneratingCodeOptions(
            params = option.params,
            success = { res -> option.success?.invoke(res) },
        )
    )
}

fun deletePathFileByJs(option: DeleteFileParamsJSONObject) {
    deletePathFile(
        DeleteFileParams(
            path = option.path,
            resultBackcall = { res -> option.resultBackcall.invoke(res) }
        )
    )
}

/**
 * Each field is copied by name; only scanResultHandler is wrapped, and that wrapper does nothing
 * if the handler is null.
 */
fun multiCodeScannByJs(options: MulitiCodeOptionsJSONObject) {
    multiCodeScann(
        MulitiCodeOptions(
            album = options.album,
            scanTypes = options.scanTypes,
            scanTitle = options.scanTitle,
            mulitiCodeMes = options.mulitiCodeMes,
            isSound = options.isSound,
            isSelectOne = options.isSelectOne,
            cameraFacing = options.cameraFacing,
            scanResultHandler = { res -> options.scanResultHandler?.invoke(res) }
        )
    )
}

fun customScanByJs(options: CustomScanOptionsJSONObject) {
    customScan(
        CustomScanOptions(
            album = options.album,
            scanTypes = options.scanTypes,
            scanTitle = options.scanTitle,
            isSound = options.isSound,
            showLightBtn = options.showLightBtn,
            scanContinue = options.scanContinue,
            scanInterval = options.scanInterval,
            scanResultHandler = { res -> options.scanResultHandler?.invoke(res) }
        )
    )
}

/**
 * Reading option.params throws UninitializedPropertyAccessException unless the lateinit field was
 * assigned first.
 */
fun decodeImageByJs(option: DecodeImageOptionsJSONObject) {
    decodeImage(
        DecodeImageOptions(
            params = option.params,
            success = { res -> option.success?.invoke(res) },
            fail = { res -> option.fail?.invoke(res) },
            complete = { res -> option.complete?.invoke(res) }
        )
    )
}
