/*
 * Drives MainActivity's method channels and broadcasts through Host under Robolectric and checks
 * the replies Dart would get. host.call sends a method on a named channel and returns a reply
 * whose value, errorCode or answer is inspected; host.dart plays the Dart side. runSystem lets
 * queued main-loop work run, which broadcasts and background replies need before their results
 * show. Each test gets a fresh Host, and stopServices tears down what it started.
 */
package com.example.af_flutter_ceshi

import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import host.Host
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val host = Host()
    /**
     * An 8x6 red PNG used as the input image; its first 8 bytes are the PNG signature checked in
     * the gallery test.
     */
    private val png = ByteArrayOutputStream().use {
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        it.toByteArray()
    }

    @After
    fun stopServices() = host.stopServices()

    @Test
    fun startInitialisesYoloBridgeAndEveryChannelAnswers() {
        assertSame(host.activity.flutterEngine, YOLOBridge.getInstance().flutterEngine)
        // With no recording, takeScreenshot answers false. Empty arguments give INVALID_ARGUMENT
        // on yolo_bridge but INVALID_ARGUMENTS on main.
        assertEquals(false, host.call("screenshots", "takeScreenshot").value)
        assertEquals("INVALID_ARGUMENT", host.call("yolo_bridge", "detectImage", emptyMap<String, Any>()).errorCode)
        assertEquals(false, host.call("native_overlay", "isNativeOverlayRunning").value)
        assertEquals("Result sent", host.call("result_display", "sendResult", emptyMap<String, Any>()).value)
        assertEquals("INVALID_ARGUMENTS", host.call("main", "updateDualModelResults", emptyMap<String, Any>()).errorCode)
        host.dart.listen("com.example.af_flutter_ceshi/recognition_events") {}
        // Even with Dart listening on the event channel, recognizeMahjong answers notImplemented.
        assertEquals("notImplemented", host.call("screenshots", "recognizeMahjong").answer)
    }

    @Test
    fun detectImageSendsJpegToDartDetectorAndRelaysItsAnswer() {
        var sent: Map<*, *>? = null
        // Plays the Dart detector: records the arguments it receives and answers one detection.
        host.dart.setDartHandler("flutter_yolo_detector") { call, result ->
            sent = call.arguments as Map<*, *>
            result.success(listOf(mapOf("className" to "1万")))
        }
        val reply = detect(mapOf("imageBytes" to png, "confidenceThreshold" to 0.4))
        assertEquals(listOf(mapOf("className" to "1万")), reply.value)
        val jpeg = sent!!["imageBytes"] as ByteArray
        // FF D8 is the JPEG start marker, so the PNG input was re-encoded as JPEG before reaching
        // Dart.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), jpeg.copyOf(2))
        // The Double 0.4 arrives as the Float 0.4f, and iouThreshold, never passed, arrives as
        // 0.5f.
        assertEquals(0.4f, sent!!["confidenceThreshold"])
        assertEquals(0.5f, sent!!["iouThreshold"])
    }

    @Test
    fun detectImageWithoutDartDetectorIsNotImplemented() {
        // No handler is set for flutter_yolo_detector here.
        assertEquals("NOT_IMPLEMENTED", detect(mapOf("imageBytes" to png)).errorCode)
    }

    @Test
    fun saveImageToGalleryWritesPngUnderPictures() {
        val resolver = shadowOf(host.activity.contentResolver)
        val reply = host.call("main", "saveImageToGallery", mapOf("imageBytes" to png, "fileName" to "hand.png", "folderName" to "Hands"))
        assertEquals("Image saved successfully: hand.png", reply.value)
        val values = resolver.insertStatements.last().contentValues
        assertEquals("hand.png", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertEquals("Pictures/Hands", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        // Reads back the row the test expects at id 1 and compares its PNG signature with the
        // input.
        val written = host.activity.contentResolver.openInputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1))!!.use { it.readBytes() }
        assertArrayEquals(png.copyOf(8), written.copyOf(8))
    }

    @Test
    fun saveImageToGalleryDefaultsAndMissingBytes() {
        host.call("main", "saveImageToGallery", mapOf("imageBytes" to png))
        val values = shadowOf(host.activity.contentResolver).insertStatements.last().contentValues
        assertEquals("annotated_image.png", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals("Pictures/MahjongAnnotated", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertEquals("INVALID_ARGUMENTS", host.call("main", "saveImageToGallery", emptyMap<String, Any>()).errorCode)
    }

    @Test
    fun recognitionBroadcastReachesDartOnlyWhileItListens() {
        val events = mutableListOf<Any?>()
        val channel = "com.example.af_flutter_ceshi/recognition_events"
        val broadcast = Intent("com.example.af_flutter_ceshi.MAHJONG_RECOGNITION").setPackage(host.activity.packageName)
            .putExtra("imageBytes", byteArrayOf(1, 2)).putExtra("captureCount", 5).putExtra("timestamp", 7L)
        host.dart.listen(channel) { events.add(it) }
        host.activity.sendBroadcast(broadcast)
        host.runSystem()
        val event = events.single() as Map<*, *>
        assertArrayEquals(byteArrayOf(1, 2), event["imageBytes"] as ByteArray)
        assertEquals(5, event["captureCount"])
        assertEquals(7L, event["timestamp"])
        // After cancel, the same broadcast must add no event.
        host.dart.cancel(channel)
        host.activity.sendBroadcast(broadcast)
        host.runSystem()
        assertEquals(1, events.size)
    }

    /** detectImage answers from a background thread through the main loop. */
    private fun detect(arguments: Map<String, Any>): host.Reply {
        val reply = host.call("yolo_bridge", "detectImage", arguments)
        // Polls every 10 ms for up to 5 seconds, running the main loop each time so the background
        // reply can be posted.
        val end = System.currentTimeMillis() + 5000
        while (reply.answer == null && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            host.runSystem()
        }
        return reply
    }
}
