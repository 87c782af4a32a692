/*
 * Checks that the screenshots channel delivers the screen's pixels to Dart's recognition_events
 * listener, and nothing without consent.
 */
package com.example.af_flutter_ceshi

import android.graphics.BitmapFactory
import android.graphics.Color
import host.Host
import host.StandInScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenshotServiceTest {
    private val host = Host()
    private val events = mutableListOf<Map<*, *>>()

    init {
        // Listens before each test, so every capture broadcast during a test is recorded.
        host.dart.listen("com.example.af_flutter_ceshi/recognition_events") { events.add(it as Map<*, *>) }
    }

    @After
    fun stopServices() = host.stopServices()

    @Test
    fun takeScreenshotSendsTheScreenToDartASecondLater() {
        host.call("screenshots", "requestScreenshotPermission")
        host.answerConsent(true)
        assertEquals(true, host.call("screenshots", "takeScreenshot").value)
        // The channel answers at once, but the event only arrives after a second.
        assertTrue(events.isEmpty())
        host.waitSeconds(1)
        val imageBytes = events.single()["imageBytes"] as ByteArray
        val image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        val metrics = host.activity.resources.displayMetrics
        assertEquals(metrics.widthPixels, image.width)
        assertEquals(metrics.heightPixels, image.height)
        val expected = StandInScreen.picture.getPixel(0, 0)
        // Both opposite corners are compared with the top-left pixel of StandInScreen.picture,
        // allowing 3 per channel because JPEG at quality 90 is lossy; matching size and corners
        // show the row padding was cropped away.
        for (pixel in listOf(image.getPixel(0, 0), image.getPixel(image.width - 1, image.height - 1))) {
            assertEquals(Color.red(expected).toFloat(), Color.red(pixel).toFloat(), 3f)
            assertEquals(Color.green(expected).toFloat(), Color.green(pixel).toFloat(), 3f)
            assertEquals(Color.blue(expected).toFloat(), Color.blue(pixel).toFloat(), 3f)
        }
        assertEquals(1, events.single()["captureCount"])
        host.call("screenshots", "takeScreenshot")
        host.waitSeconds(1)
        // The count keeps rising within the same recording: the second capture carries 2.
        assertEquals(2, events.last()["captureCount"])
    }

    @Test
    fun takeScreenshotWithoutConsentAnswersFalseAndSendsNothing() {
        assertEquals(false, host.call("screenshots", "takeScreenshot").value)
        host.waitSeconds(1)
        assertTrue(events.isEmpty())
    }
}
