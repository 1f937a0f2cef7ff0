package com.veltaza.feedc.testing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The program's start (README "Start"): the stub server, then the app as Android starts it, on to the screen the
 * splash leads to; prints what that screen shows and saves its window as target/program-start.png.
 * Not part of the test suite (the name matches no Surefire pattern): run it with -Dtest=ProgramStart.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ProgramStart {

    @Test
    fun start() {
        println("Stub server: ${TestApp.url}")
        val splash = TestApp.start()
        println("Started ${splash.javaClass.name} (the manifest's launcher)")
        val screen = TestApp.next<android.app.Activity>(30_000)
        TestApp.settle()
        println("The splash led to ${screen.javaClass.name}; it shows:")
        val window = screen.window.decorView
        texts(window).forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        val png = File("target/program-start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window (${window.width}x${window.height}) saved to ${png.absolutePath}")
        TestApp.server.stop()
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull((view.text?.takeIf { it.isNotBlank() } ?: view.hint?.takeIf { it.isNotBlank() })?.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
