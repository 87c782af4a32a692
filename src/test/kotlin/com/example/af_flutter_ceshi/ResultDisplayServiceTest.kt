/*
 * Checks the result panel's text for a per-frame result, a final result and removal, through the
 * native_overlay and result_display channels.
 */
package com.example.af_flutter_ceshi

import host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResultDisplayServiceTest {
    private val host = Host()

    @After
    fun stopServices() = host.stopServices()

    @Test
    fun resultPanelShowsEachDetectionOfAFrame() {
        assertEquals("Result display started", host.call("native_overlay", "startResultDisplay").value)
        assertEquals(listOf("识别结果\n等待识别结果..."), host.windows())
        host.call("result_display", "sendResult", mapOf(
            "detections" to listOf("1万", "东风"),
            "detectionData" to listOf(mapOf("className" to "1万", "confidence" to 0.93), mapOf("className" to "东风", "confidence" to 0.805)),
            "frameCount" to 4
        ))
        // Confidences 0.93 and 0.805 become 93.0% and 80.5%, one line per detection under the
        // frame header; the detections list itself is not shown.
        assertEquals(listOf("识别结果\n第 4 帧\n1万: 93.0%\n东风: 80.5%"), host.windows())
    }

    @Test
    fun resultPanelShowsTheFinalResult() {
        host.call("native_overlay", "startResultDisplay")
        host.call("result_display", "sendFinalResult", mapOf(
            "allDetections" to listOf("1万", "1万", "东风"), "handCards" to listOf("1万", "东风"),
            "calculationResult" to "平胡 8番", "frameCount" to 12, "totalDetections" to 30, "handCardCount" to 2
        ))
        // The handCards entry selects the final layout; allDetections does not appear in the text.
        assertEquals(listOf("识别结果\n最终结果（共 12 帧）\n检测总数: 30\n手牌数: 2\n手牌: 1万 东风\n计算结果: 平胡 8番"), host.windows())
    }

    @Test
    fun stopResultDisplayRemovesThePanel() {
        host.call("native_overlay", "startResultDisplay")
        assertEquals("Result display stopped", host.call("native_overlay", "stopResultDisplay").value)
        assertEquals(emptyList<String>(), host.windows())
    }
}
