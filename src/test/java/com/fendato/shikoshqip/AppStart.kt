/*
 * The rule chain prepares the host and runs the startup content provider before the compose rule
 * launches MainActivity. The test then waits for idle, walks the semantics tree for texts and
 * draws the decor view into a bitmap.
 */
package com.fendato.shikoshqip

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.startup.InitializationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app in Robolectric (`mvn -q test -Dtest=AppStart`), prints the texts on its screen and
 * writes target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    /**
     * Not a rule by itself; it runs inside the chain so the activity starts in the prepared host.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val host: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            prepareHost()
            // Robolectric does not create manifest content providers on its own, so the startup
            // initializers run only through this call.
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.fendato.shikoshqip.androidx-startup")
        }
    }).around(compose)

    @Test
    fun start() {
        compose.waitForIdle()
        // Depth-first over the unmerged tree: each node's texts, then its content descriptions,
        // then its children's.
        fun texts(node: SemanticsNode): List<String> = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() + node.children.flatMap(::texts)
        println(texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n"))
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The quality argument has no effect for PNG, which is lossless.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
