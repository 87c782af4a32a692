/*
 * Stand-in for the device's screen, which Robolectric lacks: it has no MediaProjection and its
 * ImageReader never gives pixels. consent() is the consent screen's answer: it carries a projection
 * binder, so the real MediaProjectionManager.getMediaProjection works. As the shadow of ImageReader
 * (registered in robolectric.properties for every run), it gives frames of the stand-in screen,
 * [picture] scaled to the reader's size, in rows padded as a real screen buffer may be. As a device's
 * RGBA_8888 pixels match its Bitmap's memory, each pixel is laid out as Robolectric's Bitmap holds it.
 */
package host

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.media.Image
import android.media.ImageReader
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowImageReader

@Implements(ImageReader::class)
class StandInScreen : ShadowImageReader() {
    @RealObject
    private lateinit var reader: ImageReader

    @Implementation
    protected fun acquireLatestImage(): Image = Frame(reader.width, reader.height, picture)

    private class Frame(private val frameWidth: Int, private val frameHeight: Int, picture: Bitmap) : Image() {
        private val stride = frameWidth * 4 + 16
        private val pixels = ByteBuffer.allocate(stride * frameHeight)

        init {
            for (y in 0 until frameHeight) {
                for (x in 0 until frameWidth) {
                    pixels.putInt(y * stride + x * 4, picture.getPixel(x * picture.width / frameWidth, y * picture.height / frameHeight))
                }
            }
        }

        private val plane = object : Plane() {
            override fun getRowStride() = stride
            override fun getPixelStride() = 4
            override fun getBuffer(): ByteBuffer = pixels
        }

        override fun getFormat() = PixelFormat.RGBA_8888
        override fun getWidth() = frameWidth
        override fun getHeight() = frameHeight
        override fun getTimestamp() = System.nanoTime()
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = arrayOf(plane)
        override fun close() {}
    }

    companion object {
        /** What the screen shows; a run may replace it. By default one plain colour. */
        var picture: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(20, 110, 60)) }

        /** The data of a granted consent: a binder that answers as the system's projection would. */
        fun consent(): Intent {
            val binder = Binder()
            val projection = Proxy.newProxyInstance(IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)) { proxy, method, args ->
                when (method.name) {
                    "asBinder" -> binder
                    "equals" -> proxy === args[0]
                    "hashCode" -> 0
                    "toString" -> "stand-in projection"
                    else -> if (method.returnType == java.lang.Boolean.TYPE) false else if (method.returnType == Integer.TYPE) 0 else null
                }
            } as IMediaProjection
            binder.attachInterface(projection, IMediaProjection::class.java.name)
            return Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder) })
        }
    }
}
