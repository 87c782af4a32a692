/*
 * Keeps one process-wide Flutter engine and context; initialize overwrites both, and the private
 * setters leave it as the only writer.
 */
package com.example.af_flutter_ceshi

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine

/**
 * 单例：保存YOLO检测所用的Flutter引擎与应用上下文。MainActivity在configureFlutterEngine中初始化它。
 */
class YOLOBridge private constructor() {
    var flutterEngine: FlutterEngine? = null
        private set
    var context: Context? = null
        private set

    fun initialize(flutterEngine: FlutterEngine, context: Context) {
        this.flutterEngine = flutterEngine
        // Keeps the application context, not the passed one, which may be an activity.
        this.context = context.applicationContext
    }

    companion object {
        private val instance = YOLOBridge()

        fun getInstance(): YOLOBridge = instance
    }
}
