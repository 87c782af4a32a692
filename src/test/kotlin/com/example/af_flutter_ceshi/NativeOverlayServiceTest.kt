/*
 * Checks the overlay's lifecycle and contents through the native_overlay, screenshots and main
 * channels. host.answerConsent settles a pending screen capture request. host.windows lists each
 * floating window as its text lines joined by newlines, one string per panel shown.
 */
package com.example.af_flutter_ceshi

import android.provider.Settings
import host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class NativeOverlayServiceTest {
    private val host = Host()

    @After
    fun stopServices() = host.stopServices()

    private fun running() = host.call("native_overlay", "isNativeOverlayRunning").value

    @Test
    fun grantedConsentStartsOverlayAndRecording() {
        val reply = host.call("screenshots", "requestScreenshotPermission")
        // A granted consent answers true and also starts the overlay and recording, so
        // takeScreenshot then answers true.
        host.answerConsent(true)
        assertEquals(true, reply.value)
        assertEquals(listOf("悬浮窗已启动\n截图识别"), host.windows())
        assertEquals(true, host.call("screenshots", "takeScreenshot").value)
    }

    @Test
    fun refusedConsentAnswersFalseAndStartsNothing() {
        val reply = host.call("screenshots", "requestScreenshotPermission")
        host.answerConsent(false)
        assertEquals(false, reply.value)
        assertEquals(emptyList<String>(), host.windows())
        // No consent was stored, so the stored-permission start is refused.
        assertEquals("NO_PERMISSION", host.call("native_overlay", "startOverlayWithStoredPermission").errorCode)
    }

    @Test
    fun requestPermissionAndStartOverlayChecksTheOverlayPermissionFirst() {
        // Without the overlay permission the call fails and opens the settings page for this
        // package exactly once.
        assertEquals("OVERLAY_PERMISSION", host.call("native_overlay", "requestPermissionAndStartOverlay").errorCode)
        val settings = shadowOf(host.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
        assertEquals("package:com.example.af_flutter_ceshi", settings.dataString)
        assertNull(shadowOf(host.activity).nextStartedActivity)

        // Once drawing over apps is allowed, the same call goes on to the capture consent.
        ShadowSettings.setCanDrawOverlays(true)
        val reply = host.call("native_overlay", "requestPermissionAndStartOverlay")
        host.answerConsent(true)
        assertEquals(true, reply.value)
        assertEquals(true, running())
    }

    @Test
    fun startOverlayWithStoredPermissionReusesTheConsent() {
        host.call("screenshots", "requestScreenshotPermission")
        host.answerConsent(true)
        // Stopping the overlay keeps the consent in the companion object, so it can be reused.
        host.call("native_overlay", "stopNativeOverlay")
        assertEquals(true, host.call("native_overlay", "startOverlayWithStoredPermission").value)
        assertEquals(true, running())
    }

    @Test
    fun overlayStartsAndStops() {
        assertEquals(false, running())
        // A null resultData starts the overlay without touching any stored consent.
        val started = host.call("native_overlay", "startNativeOverlay", mapOf("resultCode" to -1, "resultData" to null))
        assertEquals("Native overlay started", started.value)
        assertEquals(listOf("悬浮窗已启动\n截图识别"), host.windows())
        assertEquals(true, running())
        assertEquals("Native overlay stopped", host.call("native_overlay", "stopNativeOverlay").value)
        assertEquals(emptyList<String>(), host.windows())
        assertEquals(false, running())
    }

    @Test
    fun recognitionResultsSetTheStatusLine() {
        host.call("native_overlay", "startNativeOverlay", emptyMap<String, Any>())
        // The status line becomes 识别完成 #3, built from captureCount 3.
        val reply = host.call("native_overlay", "sendRecognitionResults", mapOf("results" to listOf("1万"), "captureCount" to 3, "timestamp" to 1_700_000_000_000L))
        assertEquals(true, reply.value)
        assertEquals(listOf("识别完成 #3\n截图识别"), host.windows())
    }

    @Test
    fun debugModeFlipsFromEitherChannelAndShowsOnTheOverlay() {
        host.call("native_overlay", "startNativeOverlay", emptyMap<String, Any>())
        // Reads the starting state instead of assuming it, since debugMode lives in the companion
        // object; the debug line is in the window text only while the flag is on.
        val before = host.windows().single().contains("调试模式")
        assertEquals("Debug mode toggled successfully", host.call("native_overlay", "toggleDebugMode").value)
        assertEquals(!before, host.windows().single().contains("调试模式"))
        // The main channel's toggle flips the same flag back.
        host.call("main", "toggleDebugMode")
        assertEquals(before, host.windows().single().contains("调试模式"))
    }

    @Test
    fun captureButtonSendsTheScreenToDart() {
        val events = mutableListOf<Map<*, *>>()
        host.dart.listen("com.example.af_flutter_ceshi/recognition_events") { events.add(it as Map<*, *>) }
        host.call("screenshots", "requestScreenshotPermission")
        host.answerConsent(true)
        // The button path sends the capture at once: the event is there without any waiting.
        host.click("截图识别")
        assertEquals(listOf("正在截图...\n截图识别"), host.windows())
        assertEquals(1, events.single()["captureCount"])
        assertTrue((events.single()["imageBytes"] as ByteArray).isNotEmpty())
    }

    @Test
    fun dualModelResultsShowOnTheOverlay() {
        host.call("native_overlay", "startNativeOverlay", emptyMap<String, Any>())
        val reply = host.call("main", "updateDualModelResults", mapOf(
            "model1HandCards" to listOf("1万", "2万"), "model2HandCards" to listOf("1万", "3万"), "comparisonResult" to "1张不同"
        ))
        assertEquals("Dual model results updated successfully", reply.value)
        assertEquals(listOf("悬浮窗已启动\n截图识别\n模型1手牌: 1万 2万\n模型2手牌: 1万 3万\n对比结果: 1张不同"), host.windows())
        // A call missing model2HandCards and comparisonResult is rejected.
        assertEquals("INVALID_ARGUMENTS", host.call("main", "updateDualModelResults", mapOf("model1HandCards" to listOf("1万"))).errorCode)
    }
}
