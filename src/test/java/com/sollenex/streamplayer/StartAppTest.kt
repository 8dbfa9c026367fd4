package com.sollenex.streamplayer

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): the manifest's launcher activity against the backend stand-in;
 * once the first load is done, the screen is written to target/screen.png and its text printed.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest : AppTestBase() {

    @Test
    fun start() {
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        val a = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java), Intent(launch))
            .setup().get() as StreamListActivity
        waitUntil("first load") { a.loadedOnce }
        val root = a.window.decorView
        waitUntil("rows") { (a.findViewById<RecyclerView>(R.id.recycler).childCount > 0) }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== StreamPlayer (${server.url}) — target/screen.png ===")
        screenText(a).forEach { println(it) }
    }
}
