package com.elderex.agent

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as its users do: MainActivity under Robolectric. Prints the texts on the screen and writes
 * the screen to target/screen.png. Run: mvn -B -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun launch() {
        rule.waitUntil(5_000) { rule.onRoot().fetchSemanticsNode().children.isNotEmpty() }
        fun texts(node: androidx.compose.ui.semantics.SemanticsNode): List<String> =
            node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } + node.children.flatMap(::texts)
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
