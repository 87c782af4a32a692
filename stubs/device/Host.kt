/*
 * Stand-in for the host around the app, shared by the start and the tests. It plays the Android
 * system (Robolectric records the services that the app starts and stops but runs none: this runs
 * them, and answers the consent screen) and the Dart app (channel calls; channels are named as in
 * shared/JOBS.md).
 */
package host

import android.app.Activity
import android.app.Service
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.example.af_flutter_ceshi.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowWindowManagerImpl

class Host {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val dart: BinaryMessenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    private val services = HashMap<String, ServiceController<Service>>()
    private var startId = 0

    /** Dart calls [method] on [channel]; then the system runs what the call asked for. */
    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        dart.invokeNative(fullName(channel), method, arguments, reply)
        runSystem()
        return reply
    }

    /** The user answers the consent screen that the app opened. */
    fun answerConsent(granted: Boolean) {
        val request = shadowOf(activity).nextStartedActivityForResult
        val resultCode = if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED
        shadowOf(activity).receiveResult(request.intent, resultCode, if (granted) StandInScreen.consent() else null)
        runSystem()
    }

    fun waitSeconds(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        runSystem()
    }

    /** Runs the main loop, and starts and stops the services that the app asked for, until none is left. */
    @Suppress("UNCHECKED_CAST")
    fun runSystem() {
        val application = shadowOf(activity.application)
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val started = application.nextStartedService
            if (started != null) {
                val name = started.component!!.className
                val service = services.getOrPut(name) {
                    Robolectric.buildService(Class.forName(name) as Class<Service>, started).create()
                }
                service.withIntent(started).startCommand(0, ++startId)
                continue
            }
            val stopped = application.nextStoppedService ?: return
            services.remove(stopped.component!!.className)?.destroy()
        }
    }

    /** Destroys the services still running, as the system does when the app ends. */
    fun stopServices() {
        services.values.forEach { it.destroy() }
        services.clear()
    }

    /** What each floating window shows: the text of its visible views, one per line, empty ones left out. */
    fun windows(): List<String> = floatingWindows().map { window ->
        visibleTexts(window).filter { it.text.isNotEmpty() }.joinToString("\n") { it.text }
    }

    /** The user taps the visible button or text labelled [label] in a floating window. */
    fun click(label: String) {
        floatingWindows().flatMap { visibleTexts(it) }.first { it.text.toString() == label }.performClick()
        runSystem()
    }

    private fun floatingWindows(): List<View> {
        val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return (shadowOf(windowManager) as ShadowWindowManagerImpl).views
            .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }
    }

    private fun visibleTexts(view: View): List<TextView> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun fullName(channel: String) = if (channel == "yolo_bridge") channel else "com.example.af_flutter_ceshi/$channel"
}

/** The Dart side's view of one channel reply. */
class Reply : MethodChannel.Result {
    var answer: String? = null
    var value: Any? = null
    var errorCode: String? = null

    override fun success(result: Any?) {
        value = result
        answer = "success($result)"
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
        answer = "error($errorCode, $errorMessage)"
    }

    override fun notImplemented() {
        answer = "notImplemented"
    }

    override fun toString() = answer ?: "no answer yet"
}
