package com.example.af_flutter_ceshi

import host.Host
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (README): MainActivity under Robolectric with the stand-ins from stubs/, and one short
 * example in which Host plays the system and the Dart app through the app's main loop.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val host = Host()
        host.dart.listen("com.example.af_flutter_ceshi/recognition_events") {
            val event = it as Map<*, *>
            println("Dart received capture #${event["captureCount"]}: ${(event["imageBytes"] as ByteArray).size} bytes")
        }
        val consent = host.call("screenshots", "requestScreenshotPermission")
        host.answerConsent(true)
        println("requestScreenshotPermission, consent granted: $consent")
        println("windows: ${host.windows()}")
        println("takeScreenshot: ${host.call("screenshots", "takeScreenshot")}")
        host.waitSeconds(1)
        println("sendRecognitionResults: " +
            host.call("native_overlay", "sendRecognitionResults", mapOf("results" to listOf("1万"), "captureCount" to 1, "timestamp" to System.currentTimeMillis())))
        println("startResultDisplay: ${host.call("native_overlay", "startResultDisplay")}")
        println("sendResult: " + host.call("result_display", "sendResult",
            mapOf("detectionData" to listOf(mapOf("className" to "1万", "confidence" to 0.93)), "frameCount" to 1)))
        println("windows: ${host.windows()}")
        host.stopServices()
    }
}
