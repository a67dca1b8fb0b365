package de.cyvavel.hrdkalender

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import de.cyvavel.hrdkalender.ui.HauptActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (`mvn -q test -Pstart`): HauptActivity on Robolectric's phone. Prints the texts on
 * the screen and writes a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Start {
    @get:Rule
    val regel = createAndroidComposeRule<HauptActivity>()

    @Test
    fun start() {
        regel.waitForIdle()
        texte(regel.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println(it) }
        val fenster = regel.activity.window.decorView
        val bild = Bitmap.createBitmap(fenster.width, fenster.height, Bitmap.Config.ARGB_8888)
        fenster.draw(Canvas(bild))
        File("target/start.png").outputStream().use { bild.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Bild: target/start.png")
    }
}
