package com.example.af_flutter_ceshi

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

/*
 * Parts shared by the services that float over other apps: the foreground notification, the
 * overlay window and the in-app broadcast receiver.
 */

internal fun foregroundNotification(context: Context, channelId: String, title: String): Notification {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.createNotificationChannel(NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_LOW))
    return Notification.Builder(context, channelId)
        .setContentTitle(title)
        .setSmallIcon(android.R.drawable.ic_menu_camera)
        .build()
}

/** A dark vertical panel, built in code, for a floating window. */
internal fun floatingPanel(context: Context): LinearLayout = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    setBackgroundColor(Color.argb(200, 0, 0, 0))
    setPadding(24, 24, 24, 24)
}

internal fun panelText(context: Context, text: String, color: Int = Color.WHITE): TextView = TextView(context).apply {
    this.text = text
    setTextColor(color)
}

/** Shows [view] over other apps, [y] pixels below the top of the screen. */
internal fun addFloatingWindow(context: Context, view: View, y: Int) {
    val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT
    )
    params.gravity = Gravity.TOP or Gravity.START
    params.y = y
    (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(view, params)
}

internal fun removeFloatingWindow(context: Context, view: View) {
    (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(view)
}

/** Registers [receiver] for broadcasts of [action] from within this app only. */
internal fun registerAppReceiver(context: Context, receiver: BroadcastReceiver, action: String) {
    val filter = IntentFilter(action)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
        @Suppress("DEPRECATION")
        context.registerReceiver(receiver, filter)
    }
}
