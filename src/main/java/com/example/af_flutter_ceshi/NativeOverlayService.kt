/*
 * Runs a foreground service that keeps one floating panel over other apps and starts screen
 * captures from its button. The companion object holds the state that outlives the service: the
 * stored capture consent, the debug flag and the live instance, which its static methods use.
 * onStartCommand builds the window only on the first start. showOverlay registers the status
 * receiver after adding the window, and onDestroy undoes both only when a window exists.
 */
package com.example.af_flutter_ceshi

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.IBinder
import android.view.View
import android.widget.Button
import android.widget.TextView

/**
 * 原生悬浮窗：前台服务，在其他应用上层显示状态行、截图按钮、调试行和结果文本。
 * The screen capture consent it keeps starts ScreenshotService recording, and the capture button
 * takes a screenshot with it. While it shows, UPDATE_OVERLAY_STATUS broadcasts set the status line.
 */
class NativeOverlayService : Service() {
    /**
     * Non-null exactly while the window is attached; it stops a second window from being built and
     * gates the cleanup in onDestroy.
     */
    private var overlayView: View? = null
    private var statusText: TextView? = null
    private var debugText: TextView? = null
    private var resultsText: TextView? = null

    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            statusText?.text = intent?.getStringExtra("status")
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on every start, repeats included, so each startForegroundService call made by
        // startOverlay is matched by a startForeground.
        startForeground(NOTIFICATION_ID, foregroundNotification(this, "overlay", "悬浮窗运行中"))
        if (overlayView == null) {
            showOverlay()
        }
        return START_NOT_STICKY
    }

    private fun showOverlay() {
        val layout = floatingPanel(this)
        statusText = panelText(this, "悬浮窗已启动")
        val captureButton = Button(this)
        captureButton.text = "截图识别"
        captureButton.setOnClickListener { onCaptureClicked() }
        debugText = panelText(this, "🐞 调试模式已开启", Color.YELLOW)
        resultsText = panelText(this, "")
        layout.addView(statusText)
        layout.addView(captureButton)
        layout.addView(debugText)
        layout.addView(resultsText)
        // y = 100 keeps this panel near the top; the result panel uses 600, so the two windows sit
        // apart.
        addFloatingWindow(this, layout, 100)
        registerAppReceiver(this, statusReceiver, "com.example.af_flutter_ceshi.UPDATE_OVERLAY_STATUS")
        overlayView = layout
        // Set only once the window is up, so isOverlayRunning stays false until then, and the
        // static methods never reach a half-built panel.
        instance = this
        // Applies a debug flag that may have been toggled while no overlay was showing.
        updateDebugLine()
    }

    private fun onCaptureClicked() {
        // The consent lives in the companion object and survives the overlay being stopped;
        // without it the button only reports the missing permission.
        if (screenshotResultData == null) {
            statusText?.text = "没有截屏权限，请先授权"
            return
        }
        statusText?.text = "正在截图..."
        ScreenshotService.takeScreenshot(this)
    }

    private fun updateDebugLine() {
        debugText?.visibility = if (debugMode) View.VISIBLE else View.GONE
    }

    override fun onDestroy() {
        // Both steps sit under one check because showOverlay did both together; a service
        // destroyed before showing anything skips them.
        overlayView?.let {
            removeFloatingWindow(this, it)
            unregisterReceiver(statusReceiver)
        }
        overlayView = null
        instance = null
        super.onDestroy()
    }

    companion object {
        private const val NOTIFICATION_ID = 2002
        /** The service while its window shows. */
        private var instance: NativeOverlayService? = null
        private var screenshotResultData: Intent? = null
        /** Lasts while the app runs, whether the overlay shows or not. */
        private var debugMode = false

        /** Keeps the consent when there is one, then shows the overlay. */
        fun startOverlayWithPermission(context: Context, resultCode: Int, resultData: Intent?) {
            // With null data, any earlier consent is kept and only the overlay starts.
            if (resultData != null) {
                updateScreenshotPermission(context, resultCode, resultData)
            }
            startOverlay(context)
        }

        fun startOverlay(context: Context) {
            context.startForegroundService(Intent(context, NativeOverlayService::class.java))
        }

        fun stopOverlay(context: Context) {
            context.stopService(Intent(context, NativeOverlayService::class.java))
        }

        fun isOverlayRunning(): Boolean = instance != null

        fun toggleDebugMode(context: Context) {
            debugMode = !debugMode
            // With no overlay the flag still flips and is applied by the next showOverlay.
            instance?.updateDebugLine()
            println("调试模式: ${if (debugMode) "开启" else "关闭"}")
        }

        /** Keeps the consent for the capture button and starts recording with it. */
        fun updateScreenshotPermission(context: Context, resultCode: Int, resultData: Intent) {
            screenshotResultData = resultData
            ScreenshotService.startRecording(context, resultCode, resultData)
        }

        fun updateDualModelResults(context: Context, model1HandCards: Array<String>, model2HandCards: Array<String>, comparisonResult: String) {
            // Does nothing when no overlay shows. Each array is joined with spaces, e.g. [1万, 2万]
            // gives 模型1手牌: 1万 2万.
            instance?.resultsText?.text = "模型1手牌: ${model1HandCards.joinToString(" ")}\n" +
                "模型2手牌: ${model2HandCards.joinToString(" ")}\n" +
                "对比结果: $comparisonResult"
        }
    }
}
