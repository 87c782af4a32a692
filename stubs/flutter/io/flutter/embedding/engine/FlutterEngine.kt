/*
 * Stand-in for Flutter's FlutterEngine: it runs no Dart code and holds only the Dart executor, whose
 * messenger joins the app's channels to whatever plays the Dart side.
 */
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
