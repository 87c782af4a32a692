/*
 * Connects the Flutter side to native Android screen capture, the overlay and display services,
 * and app broadcasts, using several method channels and one event channel. Every Dart call arrives
 * through a handler registered in configureFlutterEngine, which answers at once, forwards the call
 * to a native service, or sends a broadcast. Screen capture consent comes from the media
 * projection activity. onActivityResult stores the granted code and data in fields that
 * takeScreenshot and startOverlayWithStoredPermission reuse later, and it answers the Flutter
 * result kept in methodResult. Broadcast images reach Dart through the event channel only while
 * Dart listens, because the receiver is registered on listen and removed on cancel or destroy.
 */
package com.example.af_flutter_ceshi

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File

class MainActivity: FlutterActivity() {
    private val CHANNEL = "com.example.af_flutter_ceshi/screenshots"
    private val NATIVE_CHANNEL = "com.example.af_flutter_ceshi/native_overlay"
    private val RECOGNITION_CHANNEL = "com.example.af_flutter_ceshi/recognition_events"
    /**
     * Request code that links the consent activity launched by both permission paths to the single
     * branch in onActivityResult, so both paths handle the outcome the same way.
     */
    private val REQUEST_MEDIA_PROJECTION = 1000
    /**
     * Flutter result waiting for the consent outcome. It is set just before the consent activity
     * launches and cleared once onActivityResult has answered it. A second request made before the
     * first returns replaces the stored result.
     */
    private var methodResult: MethodChannel.Result? = null
    
    // 存储屏幕录制权限数据
    private var screenshotResultCode = Activity.RESULT_CANCELED
    /**
     * RESULT_CANCELED with null data means no consent is stored yet. onActivityResult assigns
     * these two fields only when RESULT_OK arrives with non-null data, so they never hold a
     * refused outcome.
     */
    private var screenshotResultData: Intent? = null
    
    // 识别结果事件通道
    private var recognitionEventSink: EventChannel.EventSink? = null
    /**
     * Both fields are filled by onListen and emptied by onCancel, so a receiver exists only while
     * Dart listens to the recognition stream.
     */
    private var recognitionReceiver: BroadcastReceiver? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Calling super keeps the default engine setup done by FlutterActivity before this class
        // adds its own channels.
        super.configureFlutterEngine(flutterEngine)
        
        // 初始化YOLO桥接服务
        YOLOBridge.getInstance().initialize(flutterEngine, this)
        
        // Screenshot channel. "recognizeMahjong" is listed, but it answers notImplemented in the
        // same way as an unknown method.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "requestScreenshotPermission" -> {
                        requestScreenshotPermission(result)
                    }
                    "takeScreenshot" -> {
                        takeScreenshot(result)
                    }
                    "recognizeMahjong" -> {
                        result.notImplemented()
                    }
                    else -> {
                        result.notImplemented()
                    }
                }
            }
            
        // 为YOLO检测提供独立的MethodChannel
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "yolo_bridge")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "detectImage" -> {
                        // The image is decoded natively and then sent back into Dart on another
                        // channel. See handleYOLODetection and performFlutterYOLODetection.
                        handleYOLODetection(call, result)
                    }
                    else -> {
                        result.notImplemented()
                    }
                }
            }
            
        // 原生悬浮窗控制通道
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, NATIVE_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "startNativeOverlay" -> {
                        // A missing resultCode counts as no consent. resultData is passed on unchanged and
                        // may be null.
                        val resultCode = call.argument<Int>("resultCode") ?: Activity.RESULT_CANCELED
                        val resultData = call.argument<Intent>("resultData")
                        NativeOverlayService.startOverlayWithPermission(this, resultCode, resultData)
                        // The fixed success message is sent as soon as the start call returns; the
                        // overlay's later state is not awaited.
                        result.success("Native overlay started")
                    }
                    "stopNativeOverlay" -> {
                        NativeOverlayService.stopOverlay(this)
                        result.success("Native overlay stopped")
                    }
                    "requestPermissionAndStartOverlay" -> {
                        requestPermissionAndStartOverlay(result)
                    }
                    "startOverlayWithStoredPermission" -> {
                        startOverlayWithStoredPermission(result)
                    }
                    "sendRecognitionResults" -> {
                        sendRecognitionResults(call, result)
                    }
                    "isNativeOverlayRunning" -> {
                        // Sends NativeOverlayService's return value straight back to Dart.
                        result.success(NativeOverlayService.isOverlayRunning())
                    }
                    "startResultDisplay" -> {
                        ResultDisplayService.startDisplay(this)
                        result.success("Result display started")
                    }
                    "stopResultDisplay" -> {
                        ResultDisplayService.stopDisplay(this)
                        result.success("Result display stopped")
                    }
                    "toggleDebugMode" -> {
                        // Handled the same way as toggleDebugMode on the main channel: any
                        // exception becomes a TOGGLE_DEBUG_ERROR reply instead of escaping the
                        // handler.
                        try {
                            NativeOverlayService.toggleDebugMode(this)
                            result.success("Debug mode toggled successfully")
                        } catch (e: Exception) {
                            result.error("TOGGLE_DEBUG_ERROR", "Failed to toggle debug mode: ${e.message}", null)
                        }
                    }
                    else -> {
                        result.notImplemented()
                    }
                }
            }
            
        // 识别事件通道 - 将广播收到的图片转发给Flutter
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, RECOGNITION_CHANNEL)
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    // The sink is stored before the receiver is registered, so the first matching
                    // broadcast already has somewhere to go.
                    recognitionEventSink = events
                    setupRecognitionReceiver()
                }
                
                override fun onCancel(arguments: Any?) {
                    // Clearing the sink first means that a broadcast still in flight is dropped by
                    // the receiver's null check.
                    recognitionEventSink = null
                    cleanupRecognitionReceiver()
                }
            })
            
        // 结果显示通道 - 以广播发送检测结果
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.example.af_flutter_ceshi/result_display")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "sendResult" -> {
                        // 发送单帧分析结果（包含详细信息）
                        val detections = call.argument<List<String>>("detections") ?: emptyList()
                        // Each detection map is normalised below. A missing className becomes
                        // "unknown", and a missing or non-numeric value becomes 0.0.
                        val detectionData = call.argument<List<Map<String, Any>>>("detectionData") ?: emptyList()
                        // A missing frameCount becomes 0, in this handler and in sendFinalResult.
                        val frameCount = call.argument<Int>("frameCount") ?: 0
                        
                        // 广播识别结果
                        val resultIntent = Intent("com.example.af_flutter_ceshi.RECOGNITION_RESULT")
                        // putStringArrayListExtra needs an ArrayList, so the List from Dart is
                        // copied into one.
                        resultIntent.putStringArrayListExtra("detections", ArrayList(detections))
                        resultIntent.putExtra("frameCount", frameCount)
                        
                        // 将详细检测结果数据添加到intent中
                        val detectionDataList = ArrayList<HashMap<String, Any>>()
                        for (det in detectionData) {
                            val detMap = HashMap<String, Any>()
                            // className keeps whatever object Dart sent; it is not converted to a
                            // String.
                            detMap["className"] = det["className"] ?: "unknown"
                            detMap["confidence"] = (det["confidence"] as? Number)?.toDouble() ?: 0.0
                            detMap["x"] = (det["x"] as? Number)?.toDouble() ?: 0.0
                            detMap["y"] = (det["y"] as? Number)?.toDouble() ?: 0.0
                            detMap["width"] = (det["width"] as? Number)?.toDouble() ?: 0.0
                            detMap["height"] = (det["height"] as? Number)?.toDouble() ?: 0.0
                            detectionDataList.add(detMap)
                        }
                        // An ArrayList of HashMap goes in as a Serializable extra, so receivers
                        // must read it back as a serializable value.
                        resultIntent.putExtra("detectionData", detectionDataList)
                        
                        // The per-frame and final results share one action string. The per-frame
                        // intent carries "detections" and "detectionData", while the final one
                        // carries "allDetections", "handCards" and the count extras.
                        sendBroadcast(resultIntent)
                        result.success("Result sent")
                    }
                    "sendFinalResult" -> {
                        // 发送最终的完整统计结果
                        val allDetections = call.argument<List<String>>("allDetections") ?: emptyList()
                        val handCards = call.argument<List<String>>("handCards") ?: emptyList()
                        // A missing calculationResult becomes an empty string. Missing counts
                        // below become 0.
                        val calculationResult = call.argument<String>("calculationResult") ?: ""
                        val frameCount = call.argument<Int>("frameCount") ?: 0
                        val totalDetections = call.argument<Int>("totalDetections") ?: 0
                        val handCardCount = call.argument<Int>("handCardCount") ?: 0
                        
                        // 广播最终结果
                        val finalResultIntent = Intent("com.example.af_flutter_ceshi.RECOGNITION_RESULT")
                        finalResultIntent.putStringArrayListExtra("allDetections", ArrayList(allDetections))
                        finalResultIntent.putStringArrayListExtra("handCards", ArrayList(handCards))
                        finalResultIntent.putExtra("calculationResult", calculationResult)
                        finalResultIntent.putExtra("frameCount", frameCount)
                        finalResultIntent.putExtra("totalDetections", totalDetections)
                        finalResultIntent.putExtra("handCardCount", handCardCount)
                        
                        sendBroadcast(finalResultIntent)
                        result.success("Final result sent")
                    }
                    else -> {
                        result.notImplemented()
                    }
                }
            }
            
        // 主通道：标注图片保存、双模型结果、调试模式
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.example.af_flutter_ceshi/main")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "saveImageToGallery" -> {
                        // Only imageBytes is required. fileName defaults to "annotated_image.png"
                        // and folderName defaults to "MahjongAnnotated".
                        val imageBytes = call.argument<ByteArray>("imageBytes")
                        val fileName = call.argument<String>("fileName") ?: "annotated_image.png"
                        val folderName = call.argument<String>("folderName") ?: "MahjongAnnotated"
                        
                        if (imageBytes == null) {
                            result.error("INVALID_ARGUMENTS", "Image bytes cannot be null", null)
                            return@setMethodCallHandler
                        }
                        
                        try {
                            // 将字节数组转换为Bitmap
                            val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                            if (bitmap == null) {
                                result.error("DECODE_ERROR", "Failed to decode image bytes", null)
                                return@setMethodCallHandler
                            }
                            
                            // 使用MediaStore API保存到相册
                            val resolver = contentResolver
                            val contentValues = ContentValues().apply {
                                put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                                // The file goes under Pictures/<folderName>. With the defaults
                                // that is Pictures/MahjongAnnotated/annotated_image.png.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/$folderName")
                                } else {
                                    // Android 9 and earlier have no RELATIVE_PATH column; they take the full path.
                                    @Suppress("DEPRECATION")
                                    val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName)
                                    folder.mkdirs()
                                    @Suppress("DEPRECATION")
                                    put(MediaStore.Images.Media.DATA, File(folder, fileName).path)
                                }
                            }
                            
                            // insert returns null when no row can be created, and that case is
                            // answered with CREATE_ERROR.
                            val imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                            
                            if (imageUri != null) {
                                val outputStream = resolver.openOutputStream(imageUri)
                                if (outputStream != null) {
                                    // PNG is lossless, so Android ignores the quality value of 100
                                    // for this format.
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                                    outputStream.close()
                                    println("✅ 标注图片已保存到相册: Pictures/$folderName/$fileName")
                                    result.success("Image saved successfully: $fileName")
                                } else {
                                    result.error("WRITE_ERROR", "Cannot write to file", null)
                                }
                            } else {
                                result.error("CREATE_ERROR", "Cannot create file in MediaStore", null)
                            }
                            
                            // 清理Bitmap资源
                            bitmap.recycle()
                            
                        } catch (e: Exception) {
                            // An exception thrown while decoding, inserting or writing becomes a
                            // SAVE_ERROR reply.
                            println("❌ 保存标注图片失败: ${e.message}")
                            e.printStackTrace()
                            result.error("SAVE_ERROR", "Failed to save image: ${e.message}", null)
                        }
                    }
                    "updateDualModelResults" -> {
                        // 处理双模型结果更新
                        try {
                            val model1HandCards = call.argument<List<String>>("model1HandCards")
                            val model2HandCards = call.argument<List<String>>("model2HandCards")
                            val comparisonResult = call.argument<String>("comparisonResult")
                            
                            // Both hand card lists are required. comparisonResult is optional and
                            // becomes an empty string when missing.
                            if (model1HandCards != null && model2HandCards != null) {
                                // toTypedArray turns each List<String> into an Array<String> for
                                // the service call.
                                NativeOverlayService.updateDualModelResults(
                                    this,
                                    model1HandCards.toTypedArray(),
                                    model2HandCards.toTypedArray(),
                                    comparisonResult ?: ""
                                )
                                result.success("Dual model results updated successfully")
                            } else {
                                result.error("INVALID_ARGUMENTS", "Hand cards data cannot be null", null)
                            }
                        } catch (e: Exception) {
                            result.error("UPDATE_DUAL_MODEL_ERROR", "Failed to update dual model results: ${e.message}", null)
                        }
                    }
                    "toggleDebugMode" -> {
                        try {
                            NativeOverlayService.toggleDebugMode(this)
                            result.success("Debug mode toggled successfully")
                        } catch (e: Exception) {
                            result.error("TOGGLE_DEBUG_ERROR", "Failed to toggle debug mode: ${e.message}", null)
                        }
                    }
                    else -> {
                        result.notImplemented()
                    }
                }
            }
    }
    
    private fun setupRecognitionReceiver() {
        // A new receiver object is created on every listen and stored so that
        // cleanupRecognitionReceiver can unregister that exact instance.
        recognitionReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // The filter already limits deliveries to this action, and this check also rejects
                // a null intent.
                if (intent?.action == "com.example.af_flutter_ceshi.MAHJONG_RECOGNITION") {
                    val imageBytes = intent.getByteArrayExtra("imageBytes")
                    val captureCount = intent.getIntExtra("captureCount", 0)
                    // A missing captureCount or timestamp becomes 0.
                    val timestamp = intent.getLongExtra("timestamp", 0)
                    
                    // Intents without image bytes are dropped, as are intents that arrive after
                    // Dart has cancelled.
                    if (imageBytes != null && recognitionEventSink != null) {
                        // 发送图片数据到Flutter层
                        val data = mapOf(
                            "imageBytes" to imageBytes,
                            "captureCount" to captureCount,
                            "timestamp" to timestamp
                        )
                        // The event map keys match the intent extra names, so Dart reads
                        // imageBytes, captureCount and timestamp.
                        recognitionEventSink!!.success(data)
                    }
                }
            }
        }
        
        val filter = IntentFilter("com.example.af_flutter_ceshi.MAHJONG_RECOGNITION")
        // From Android 13 the registration takes an export flag. RECEIVER_NOT_EXPORTED accepts
        // broadcasts only from within this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(recognitionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(recognitionReceiver, filter)
        }
    }
    
    /**
     * Does nothing when no receiver is registered, so onCancel and onDestroy can both call it in
     * either order.
     */
    private fun cleanupRecognitionReceiver() {
        recognitionReceiver?.let {
            unregisterReceiver(it)
            recognitionReceiver = null
        }
    }
    
    /**
     * Uses the results list only to count its entries for the log line. Its real effect is a
     * status broadcast to the overlay, and it then replies true.
     */
    private fun sendRecognitionResults(call: MethodCall, result: MethodChannel.Result) {
        try {
            val results = call.argument<List<Any>>("results")
            val captureCount = call.argument<Int>("captureCount") ?: 0
            val timestamp = call.argument<Long>("timestamp") ?: 0L
            
            // 记录识别结果
            println("Received recognition results for capture #$captureCount: ${results?.size ?: 0} objects")
            
            // 更新悬浮窗状态
            val statusIntent = Intent("com.example.af_flutter_ceshi.UPDATE_OVERLAY_STATUS")
            // The status text includes the capture number; for example, captureCount 3 gives "识别完成
            // #3".
            statusIntent.putExtra("status", "识别完成 #$captureCount")
            sendBroadcast(statusIntent)
            
            result.success(true)
        } catch (e: Exception) {
            // The exception message travels in the error details, not in the error message.
            result.error("ERROR", "Failed to process recognition results", e.message)
        }
    }

    /**
     * Shares the consent flow with requestPermissionAndStartOverlay. Because methodResult is set
     * here, a grant also starts the overlay.
     */
    private fun requestScreenshotPermission(result: MethodChannel.Result) {
        methodResult = result
        val mediaProjectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val intent = mediaProjectionManager.createScreenCaptureIntent()
        // The Flutter result is not answered here; onActivityResult answers it once the user
        // responds to the consent dialog.
        startActivityForResult(intent, REQUEST_MEDIA_PROJECTION)
    }

    /**
     * Only results carrying REQUEST_MEDIA_PROJECTION are handled. Other request codes are left to
     * the superclass call above.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            // The consent is stored only when both the OK code and the data intent are present, so
            // takeScreenshot and startOverlayWithStoredPermission can rely on them.
            if (resultCode == Activity.RESULT_OK && data != null) {
                // 存储权限数据
                screenshotResultCode = resultCode
                screenshotResultData = data
                
                println("Screenshot permission granted: resultCode=$resultCode, data=$data")
                
                // 如果有methodResult（来自Flutter调用）
                if (methodResult != null) {
                    // When a Flutter call is waiting, the overlay starts with the fresh consent
                    // and the reply is true, or an ERROR if the start throws. Without a waiting
                    // call, the consent is only passed to NativeOverlayService for later use.
                    try {
                        // 直接启动原生悬浮窗
                        NativeOverlayService.startOverlayWithPermission(this, resultCode, data)
                        methodResult?.success(true)
                        println("Screenshot permission granted and native overlay started")
                    } catch (e: Exception) {
                        methodResult?.error("ERROR", "Permission granted but failed to start overlay", e.message)
                        println("Error starting overlay: ${e.message}")
                    }
                } else {
                    // 没有等待中的Flutter调用，只更新存储的权限
                    NativeOverlayService.updateScreenshotPermission(this, resultCode, data)
                    println("Screenshot permission granted and stored")
                }
            } else {
                // Refusal or a missing data intent arrives as a false success reply, not as an
                // error, and the stored consent stays unchanged.
                println("Screenshot permission denied: resultCode=$resultCode")
                methodResult?.success(false)
            }
            // Cleared after every result with this code, so a later consent outcome cannot answer
            // a call that has already been answered.
            methodResult = null
        }
    }

    private fun takeScreenshot(result: MethodChannel.Result) {
        // Works only after an earlier grant has filled the stored code and data.
        if (screenshotResultCode != Activity.RESULT_CANCELED && screenshotResultData != null) {
            // 开始录屏服务
            ScreenshotService.startRecording(this, screenshotResultCode, screenshotResultData!!)
            
            // 延迟1秒后再截图
            Handler(Looper.getMainLooper()).postDelayed({
                // The capture runs 1000 ms after the recording service is started, on the main
                // looper.
                ScreenshotService.takeScreenshot(this)
            }, 1000)
            
            // The reply is true once the capture has been scheduled, before the screenshot
            // actually exists.
            result.success(true)
            println("Screenshot request sent")
        } else {
            result.success(false)
            println("Screenshot permission not available")
        }
    }
    
    /**
     * Starts the overlay without projection data and turns any exception into an ERROR reply.
     */
    private fun startNativeOverlay(result: MethodChannel.Result) {
        try {
            NativeOverlayService.startOverlay(this)
            result.success(true)
            println("Native overlay started")
        } catch (e: Exception) {
            result.error("ERROR", "Failed to start native overlay", e.message)
        }
    }
    
    /**
     * Stops the overlay and replies true, or replies with an ERROR carrying the exception message.
     */
    private fun stopNativeOverlay(result: MethodChannel.Result) {
        try {
            NativeOverlayService.stopOverlay(this)
            result.success(true)
            println("Native overlay stopped")
        } catch (e: Exception) {
            result.error("ERROR", "Failed to stop native overlay", e.message)
        }
    }
    
    /**
     * The overlay permission is checked before screen capture. If it is missing, the settings
     * screen opens and the call fails with OVERLAY_PERMISSION, so Dart has to call again after the
     * user grants it.
     */
    private fun requestPermissionAndStartOverlay(result: MethodChannel.Result) {
        // 首先检查悬浮窗权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                // The package URI opens the settings entry for this app directly instead of the
                // general list.
                intent.data = Uri.parse("package:$packageName")
                startActivity(intent)
                result.error("OVERLAY_PERMISSION", "需要先授予悬浮窗权限，请在设置中允许此应用显示在其他应用上层", null)
                return
            }
        }
        
        // 然后请求截屏权限
        methodResult = result
        // methodResult was set above, so a grant makes onActivityResult start the overlay and
        // answer this call.
        val mediaProjectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val intent = mediaProjectionManager.createScreenCaptureIntent()
        startActivityForResult(intent, REQUEST_MEDIA_PROJECTION)
    }
    
    /**
     * Reuses the stored consent to start the overlay without showing the consent dialog again. It
     * fails with NO_PERMISSION when nothing is stored.
     */
    private fun startOverlayWithStoredPermission(result: MethodChannel.Result) {
        if (screenshotResultCode != Activity.RESULT_CANCELED && screenshotResultData != null) {
            try {
                NativeOverlayService.startOverlayWithPermission(this, screenshotResultCode, screenshotResultData!!)
                result.success(true)
                println("Native overlay started with stored permission")
            } catch (e: Exception) {
                result.error("ERROR", "Failed to start overlay with stored permission", e.message)
            }
        } else {
            result.error("NO_PERMISSION", "No stored screenshot permission available", null)
        }
    }
    
    /**
     * Checks the arguments, decodes the image on a new background thread, then returns to the main
     * thread to call the Dart detector. Every reply on the background path is sent through
     * runOnUiThread, because channel results are meant to be answered on the main thread.
     */
    private fun handleYOLODetection(call: MethodCall, result: MethodChannel.Result) {
        try {
            val imageBytes = call.argument<ByteArray>("imageBytes")
            // A missing confidenceThreshold defaults to 0.25 and a missing iouThreshold to 0.5.
            // Both are converted to Float before they are sent to Dart.
            val confidenceThreshold = call.argument<Double>("confidenceThreshold") ?: 0.25
            val iouThreshold = call.argument<Double>("iouThreshold") ?: 0.5
            
            if (imageBytes == null) {
                result.error("INVALID_ARGUMENT", "imageBytes is required", null)
                return
            }
            
            // 在后台线程处理图片
            Thread {
                try {
                    // 解码图片
                    val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                    if (bitmap == null) {
                        runOnUiThread {
                            result.error("DECODE_ERROR", "Failed to decode image bytes", null)
                        }
                        return@Thread
                    }
                    
                    // 在主线程调用Flutter层的YOLO检测
                    runOnUiThread {
                        performFlutterYOLODetection(bitmap, confidenceThreshold.toFloat(), iouThreshold.toFloat(), result)
                    }
                    
                } catch (e: Exception) {
                    runOnUiThread {
                        result.error("PROCESSING_ERROR", "Error processing YOLO detection", e.message)
                    }
                }
            }.start()
            
        } catch (e: Exception) {
            // This outer catch covers argument reading and starting the thread; errors inside the
            // thread are caught by the inner handler.
            result.error("ERROR", "Failed to handle YOLO detection", e.message)
        }
    }
    
    /**
     * Re-encodes the bitmap as JPEG at quality 90, so the Dart detector always receives JPEG bytes
     * whatever the original format was. It then relays Dart's answer to the original yolo_bridge
     * caller.
     */
    private fun performFlutterYOLODetection(bitmap: Bitmap, confidenceThreshold: Float, iouThreshold: Float, result: MethodChannel.Result) {
        try {
            // 将Bitmap转换为JPEG字节数组
            ByteArrayOutputStream().use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
                val imageBytes = outputStream.toByteArray()
                
                // 通过Flutter MethodChannel调用YOLO检测
                val flutterEngine = flutterEngine!!
                // invokeMethod answers asynchronously. The callback object passes Dart's success
                // or error straight through to the waiting result, so the native caller sees
                // exactly what the detector returned.
                MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "flutter_yolo_detector")
                    .invokeMethod("detectImage", mapOf(
                        "imageBytes" to imageBytes,
                        "confidenceThreshold" to confidenceThreshold,
                        "iouThreshold" to iouThreshold
                    ), object : MethodChannel.Result {
                        override fun success(detections: Any?) {
                            result.success(detections)
                        }
                        
                        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                            result.error(errorCode, errorMessage, errorDetails)
                        }
                        
                        override fun notImplemented() {
                            // A missing Dart handler becomes an explicit NOT_IMPLEMENTED error
                            // rather than a notImplemented reply.
                            result.error("NOT_IMPLEMENTED", "Flutter detectImage method not implemented", null)
                        }
                    })
            }
            
        } catch (e: Exception) {
            result.error("FLUTTER_CALL_ERROR", "Failed to call Flutter YOLO detection", e.message)
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Removes the receiver when the activity is destroyed while Dart is still listening and
        // has not cancelled.
        cleanupRecognitionReceiver()
    }
}
