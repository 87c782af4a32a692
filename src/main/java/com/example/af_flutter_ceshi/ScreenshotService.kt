/*
 * Keeps a screen mirror running, so a screenshot can be taken at any moment and sent to the rest
 * of the app as JPEG bytes. startRecording passes the consent in the start intent. onStartCommand
 * then goes foreground and builds the projection, virtual display and ImageReader, which live
 * until a new consent replaces them, the system stops the projection or the service is destroyed.
 * takeScreenshot reaches the live service through the static instance and only reads the latest
 * frame; it never starts recording.
 */
package com.example.af_flutter_ceshi

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.io.ByteArrayOutputStream

/**
 * Foreground service of type mediaProjection. startRecording hands it the screen capture consent;
 * it mirrors the screen through a virtual display into an ImageReader. takeScreenshot turns the
 * latest image into JPEG bytes and broadcasts MAHJONG_RECOGNITION, which MainActivity forwards to
 * Dart on the recognition_events channel.
 */
class ScreenshotService : Service() {
    private var mediaProjection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var imageReader: ImageReader? = null
    /**
     * Counts broadcasts for this service instance: the first carries 1, and a new instance starts
     * again from 0.
     */
    private var captureCount = 0

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs before getMediaProjection on every start, as the platform requires of a
        // mediaProjection service and of each startForegroundService call.
        startForeground(NOTIFICATION_ID, foregroundNotification(this, "screenshot", "正在录屏"))
        val resultCode = intent?.getIntExtra("resultCode", Activity.RESULT_CANCELED) ?: Activity.RESULT_CANCELED
        @Suppress("DEPRECATION")
        val resultData = intent?.getParcelableExtra<Intent>("resultData")
        // Without resultData the service stays foreground and keeps whatever projection it already
        // had.
        if (resultData != null) {
            startProjection(resultCode, resultData)
        }
        return START_NOT_STICKY
    }

    private fun startProjection(resultCode: Int, resultData: Intent) {
        // 新的权限替换旧的录屏
        stopProjection()
        val mediaProjectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val projection = mediaProjectionManager.getMediaProjection(resultCode, resultData)
        if (projection == null) {
            println("❌ 无法获取MediaProjection")
            return
        }
        // 系统停止录屏时释放虚拟显示和ImageReader
        projection.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                stopProjection()
            }
        }, Handler(Looper.getMainLooper()))
        val metrics = resources.displayMetrics
        // Holds at most 2 images; the virtual display keeps writing frames into it.
        val reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2)
        mediaProjection = projection
        imageReader = reader
        virtualDisplay = projection.createVirtualDisplay(
            "ScreenshotDisplay", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, null
        )
        println("✅ 开始录屏: ${metrics.widthPixels}x${metrics.heightPixels}")
    }

    private fun capture() {
        // Skips older queued frames, and is null until the display has produced one.
        val image = imageReader?.acquireLatestImage()
        if (image == null) {
            println("⚠️ 还没有可用的屏幕图像")
            return
        }
        val width = image.width
        val height = image.height
        val plane = image.planes[0]
        // 每行末尾可能有填充字节，先按行跨度建图再裁剪
        val rowPadding = plane.rowStride - plane.pixelStride * width
        // Example: width 1080, pixelStride 4 and rowStride 4352 give rowPadding 32, so the bitmap
        // is 1088 pixels wide and matches the buffer row for row; the crop below trims it back to
        // 1080.
        val padded = Bitmap.createBitmap(width + rowPadding / plane.pixelStride, height, Bitmap.Config.ARGB_8888)
        padded.copyPixelsFromBuffer(plane.buffer)
        // Closed once the pixels are copied, so the reader, limited to 2 images, can hand out new
        // frames.
        image.close()
        val bitmap = Bitmap.createBitmap(padded, 0, 0, width, height)
        val imageBytes = ByteArrayOutputStream().use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
            it.toByteArray()
        }
        captureCount++
        val intent = Intent("com.example.af_flutter_ceshi.MAHJONG_RECOGNITION").setPackage(packageName)
        intent.putExtra("imageBytes", imageBytes)
        intent.putExtra("captureCount", captureCount)
        intent.putExtra("timestamp", System.currentTimeMillis())
        sendBroadcast(intent)
        println("📸 截图 #$captureCount 已发送: ${imageBytes.size} 字节")
    }

    private fun stopProjection() {
        // mediaProjection is cleared before projection.stop, so when the onStop callback calls
        // back into this method it returns at once and nothing is released twice.
        val projection = mediaProjection ?: return
        mediaProjection = null
        virtualDisplay?.release()
        imageReader?.close()
        virtualDisplay = null
        imageReader = null
        projection.stop()
    }

    override fun onDestroy() {
        stopProjection()
        instance = null
        super.onDestroy()
    }

    companion object {
        private const val NOTIFICATION_ID = 2001
        private var instance: ScreenshotService? = null

        fun startRecording(context: Context, resultCode: Int, resultData: Intent) {
            val intent = Intent(context, ScreenshotService::class.java)
            intent.putExtra("resultCode", resultCode)
            intent.putExtra("resultData", resultData)
            context.startForegroundService(intent)
        }

        /** Captures with the running recording; without one nothing is sent. */
        fun takeScreenshot(context: Context) {
            val service = instance
            if (service == null) {
                println("⚠️ 录屏服务未运行，无法截图")
                return
            }
            service.capture()
        }
    }
}
