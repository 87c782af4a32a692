/*
 * Shows a second floating panel with a fixed heading and one text line that each
 * RECOGNITION_RESULT broadcast rewrites. The panel and receiver are set up once in onCreate, so
 * repeated startDisplay calls reuse them, and onDestroy removes both. describe turns one broadcast
 * into the displayed text.
 */
package com.example.af_flutter_ceshi

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.view.View
import android.widget.TextView

/**
 * 结果面板：第二个悬浮窗，显示result_display通道以RECOGNITION_RESULT广播发来的单帧结果和最终结果。
 * The final broadcast is told apart from a per-frame one by its "handCards" extra.
 */
class ResultDisplayService : Service() {
    private var panel: View? = null
    private var resultText: TextView? = null

    private val resultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                resultText?.text = describe(intent)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Started with startService, not as a foreground service, so no notification is posted.
     */
    override fun onCreate() {
        super.onCreate()
        val layout = floatingPanel(this)
        resultText = panelText(this, "等待识别结果...")
        layout.addView(panelText(this, "识别结果"))
        layout.addView(resultText)
        addFloatingWindow(this, layout, 600)
        registerAppReceiver(this, resultReceiver, "com.example.af_flutter_ceshi.RECOGNITION_RESULT")
        panel = layout
    }

    private fun describe(intent: Intent): String {
        // A missing frameCount shows as 0.
        val frameCount = intent.getIntExtra("frameCount", 0)
        val handCards = intent.getStringArrayListExtra("handCards")
        // Any handCards list, even an empty one, selects the final layout; its counters default to
        // 0.
        if (handCards != null) {
            return "最终结果（共 $frameCount 帧）\n" +
                "检测总数: ${intent.getIntExtra("totalDetections", 0)}\n" +
                "手牌数: ${intent.getIntExtra("handCardCount", 0)}\n" +
                "手牌: ${handCards.joinToString(" ")}\n" +
                "计算结果: ${intent.getStringExtra("calculationResult")}"
        }
        // A missing or differently typed detectionData gives an empty list, which leaves only the
        // frame header. Example: confidence 0.805 times 100 is printed as 东风: 80.5%.
        @Suppress("DEPRECATION", "UNCHECKED_CAST")
        val detectionData = intent.getSerializableExtra("detectionData") as? ArrayList<HashMap<String, Any>> ?: arrayListOf()
        val lines = detectionData.map {
            "${it["className"]}: ${String.format("%.1f%%", (it["confidence"] as Double) * 100)}"
        }
        // The frame header comes first, then one line per detection, all joined with newlines.
        return (listOf("第 $frameCount 帧") + lines).joinToString("\n")
    }

    override fun onDestroy() {
        panel?.let {
            removeFloatingWindow(this, it)
            unregisterReceiver(resultReceiver)
        }
        panel = null
        super.onDestroy()
    }

    companion object {
        fun startDisplay(context: Context) {
            context.startService(Intent(context, ResultDisplayService::class.java))
        }

        fun stopDisplay(context: Context) {
            context.stopService(Intent(context, ResultDisplayService::class.java))
        }
    }
}
