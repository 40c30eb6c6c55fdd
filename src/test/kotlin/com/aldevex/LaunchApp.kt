package com.aldevex

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * "Run the app" without a device: `mvn -q test -Dtest=LaunchApp` (surefire's default includes leave it out of plain
 * `mvn test`). Starts the stand-in server, launches the manifest's launcher activity as Android does, lets the services
 * it starts run, prints the view tree and writes target/screenshots/<activity>.png (Robolectric's native graphics).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchApp {
    @Test
    fun launch() {
        StandInServer.start()
        val activity = AppStart.launch<Activity>()
        AppStart.runStartedServices()
        // Idling after the services lets what they posted reach the views before the dump.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        println(buildString { dump(root, 0, this) })

        // The qualifiers above give 360×640 dp at xhdpi's factor of 2, a 720×1280 px screen.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The screenshot.dir system property overrides the output directory.
        val out = File(System.getProperty("screenshot.dir", "target/screenshots"), "${activity.javaClass.simpleName}.png")
        // Creates the directory on the first run.
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot ${bitmap.width}x${bitmap.height}: ${out.absolutePath}")
    }

    private fun dump(v: View, depth: Int, sb: StringBuilder) {
        // Ids made at runtime have no resource entry, and getResourceEntryName throws for them, so
        // they are left out.
        val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        sb.append("  ".repeat(depth)).append(v.javaClass.simpleName)
        if (id != null) sb.append(" #").append(id)
        // Each line reads like "Button #ok [16,40 120x48]": class, id, left and top, then size.
        sb.append(" [").append(v.left).append(',').append(v.top).append(' ').append(v.width).append('x').append(v.height).append(']')
        if (v is TextView && v.text.isNotEmpty()) sb.append(" \"").append(v.text).append('"')
        // Only views that are not visible are marked.
        if (v.visibility != View.VISIBLE) sb.append(" (").append(if (v.visibility == View.GONE) "gone" else "invisible").append(')')
        sb.append('\n')
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1, sb)
    }
}
