/*
 * Runs MainActivity against the data and permission that prepareHost sets up. It checks the list,
 * the drawer and pager, the status icon with its notification, the player's remote keys and the ad
 * banner's link handling. waitForIdle and mainClock let recomposition settle before each
 * assertion.
 */
package com.fendato.shikoshqip

import android.content.Intent
import android.view.KeyEvent
import android.webkit.WebView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.media3.ui.PlayerView
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Order 0 runs first, so the database data, the permission and the test WorkManager are in
     * place before the activity starts.
     */
    @get:Rule(order = 0)
    val host = HostRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun press(keyCode: Int) {
        compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        // Lets the state changes from the key press recompose before the next check.
        compose.waitForIdle()
    }

    @Test
    fun startShowsTheChannelsOfTheFirstCategory() {
        compose.onNodeWithText("Lajme 1").assertIsDisplayed()
        compose.onNodeWithText("Lajme 3").assertIsDisplayed()
        // Sport 1 is on another page, which the pager has not composed.
        compose.onNodeWithText("Sport 1").assertDoesNotExist()
    }

    @Test
    fun swipingAndPickingInTheDrawerKeepPageAndCategoryInStep() {
        compose.onNodeWithText("Lajme 1").performTouchInput { swipeLeft() }
        compose.onNodeWithText("Sport 2").assertIsDisplayed()
        // The top bar title shows the same text, so filterToOne picks the drawer item by its
        // selectable flag.
        compose.onAllNodesWithText("Sport").filterToOne(isSelectable()).assertIsSelected()
        compose.onNodeWithContentDescription("Kategorite").performClick()
        compose.onAllNodesWithText("Lajme").filterToOne(isSelectable()).performClick()
        compose.onNodeWithText("Lajme 1").assertIsDisplayed()
        compose.onNodeWithText("Sport 2").assertDoesNotExist()
    }

    @Test
    fun statusChangeAfterTheFirstValueChangesTheIconAndNotifies() {
        compose.onNodeWithContentDescription("Kanalet ndezur").assertIsDisplayed()
        assertTrue(notificationTexts().isEmpty())
        // Deleting the channels entry is the first change after the initial value, so it flips the
        // icon and posts exactly one notification.
        FirebaseDatabase.getInstance().reference.child("channels").setValue(null)
        compose.onNodeWithContentDescription("Kanalet fikur").assertIsDisplayed()
        assertEquals(listOf("Kanalet jane fikur"), notificationTexts())
    }

    @Test
    fun clickingAChannelLogsItAndPlaysIt() {
        compose.onNodeWithText("Lajme 2").performClick()
        compose.waitForIdle()
        // single() requires the click to have logged exactly one analytics event.
        val event = ShadowLog.getLogsForTag("FirebaseAnalytics").single().msg
        assertTrue(event, event.startsWith("select_content") && "item_id=ch2" in event && "item_name=Lajme 2" in event)
        val player = compose.activity.window.decorView.find(PlayerView::class.java)!!.player!!
        // The player's current item must carry the clicked channel's URL.
        assertEquals("http://localhost:8000/lajme2.mp4", player.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test
    fun remoteKeysSwitchChannelsInTheCategoryAndBackCloses() {
        compose.onNodeWithText("Lajme 3").performClick()
        compose.waitForIdle()
        press(KeyEvent.KEYCODE_CHANNEL_DOWN)
        compose.onNodeWithText("Lajme 1").assertIsDisplayed()
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        compose.onNodeWithText("Lajme 2").assertIsDisplayed()
        press(KeyEvent.KEYCODE_DPAD_UP)
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        compose.onNodeWithText("Lajme 3").assertIsDisplayed()
        // 5000 ms passes the 4000 ms delay started by the last key, so the name overlay must be
        // gone.
        compose.mainClock.advanceTimeBy(5000)
        compose.onNodeWithText("Lajme 3").assertDoesNotExist()
        // Back closes the player, and the list shows the category's channels again.
        press(KeyEvent.KEYCODE_BACK)
        compose.onNodeWithText("Lajme 1").assertIsDisplayed()
        compose.onNodeWithText("Lajme 2").assertIsDisplayed()
    }

    @Test
    fun adBannerKeepsAdLinksAndOpensOthersOutside() {
        val banner = compose.activity.window.decorView.find(WebView::class.java)!!
        assertEquals("https://www.highperformanceformat.com/", shadowOf(banner).lastLoadedUrl)
        // false keeps an ad link inside the WebView; the other link returns true and must start an
        // ACTION_VIEW activity instead.
        assertFalse(banner.webViewClient.shouldOverrideUrlLoading(banner, "https://www.highperformanceformat.com/ad"))
        assertTrue(banner.webViewClient.shouldOverrideUrlLoading(banner, "https://shop.example/offer"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(compose.activity).nextStartedActivity.action)
    }
}
