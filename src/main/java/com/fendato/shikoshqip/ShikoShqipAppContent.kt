/*
 * Keeps the whole database under a value listener that turns its channels entry into the channel
 * list and an on/off status, and reports status flips through onIconChange. Each category, in
 * first-seen order, gets a pager page and a drawer item. Two effects keep the settled page and the
 * selected category in step. A clicked channel passes through onWatchTv and then onPlayAd before
 * the full-screen player replaces the list.
 */
package com.fendato.shikoshqip

import android.util.Log
import android.webkit.WebView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.launch

/**
 * The channels of the database, a pager page per category, with a drawer of the categories, the
 * channels' on/off status in the top bar and an ad banner below. A clicked channel plays full screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShikoShqipAppContent(
    onIconChange: (Boolean) -> Unit,
    onWatchTv: (TvChannel, () -> Unit) -> Unit,
    onPlayAd: (() -> Unit) -> Unit
) {
    var channels by remember { mutableStateOf(emptyList<TvChannel>()) }
    var status by remember { mutableStateOf<Boolean?>(null) }
    var watching by remember { mutableStateOf<TvChannel?>(null) }
    // Holds the registered listener for FirebaseListenerDisposable, whose result is this effect's
    // cleanup.
    val firebaseListener = remember { mutableStateOf<ValueEventListener?>(null) }
    DisposableEffect(Unit) {
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val entries = snapshot.child("channels")
                channels = entries.children.map(TvChannel::from)
                // Any entry under channels means on, as in the status checks.
                val newStatus = entries.exists()
                // status is null until the first value, so only later flips call onIconChange. A
                // first true just stores true; deleting the channels entry afterwards gives false
                // and one call with false.
                if (status != null && status != newStatus) onIconChange(newStatus)
                status = newStatus
            }

            override fun onCancelled(error: DatabaseError) {
                // On failure the last channel list and status stay as they were.
                Log.w("ShikoShqipApp", "Channels read failed: ${error.message}")
            }
        }
        // The listener sits on the root, so a write anywhere in the database re-reads the
        // channels.
        firebaseListener.value = FirebaseDatabase.getInstance().reference.addValueEventListener(listener)
        FirebaseListenerDisposable(firebaseListener)
    }

    // With channels in categories A, B, A this gives A, B, and page 0 shows A.
    val categories = channels.map { it.category }.distinct()
    val selectedCategory = remember { mutableStateOf("") }
    // The page count follows categories.size, which stays 0 until the first value arrives.
    val pagerState = rememberPagerState { categories.size }
    // Restarts when the categories change, and maps each settled page, for example after a swipe,
    // to the selected category.
    LaunchedEffect(categories) {
        snapshotFlow { pagerState.settledPage }.collect {
            if (categories.isNotEmpty()) syncSelectedCategory(categories, pagerState, selectedCategory)
        }
    }
    // A drawer pick changes selectedCategory, and this scrolls the pager to match.
    LaunchedEffect(selectedCategory.value) { scrollToSelectedCategory(categories, pagerState, selectedCategory) }

    // Copied to a local so the null check can smart-cast the delegated property.
    val current = watching
    if (current != null) {
        // Only the watched channel's category is passed, so switching inside the player stays
        // within it; the listener and effects above keep running meanwhile.
        FullScreenPlayer(channels.filter { it.category == current.category }, current, onClose = { watching = null })
        return
    }
    // Remembered after the early return, so the drawer starts closed again when the player closes.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    ModalNavigationDrawer(drawerState = drawerState, drawerContent = {
        ModalDrawerSheet {
            categories.forEach { category ->
                NavigationDrawerItem(label = { Text(category) }, selected = category == selectedCategory.value, onClick = {
                    selectedCategory.value = category
                    scope.launch { CloseDrawer1(drawerState) }
                })
            }
        }
    }) {
        // No status icon shows while status is still null.
        Scaffold(topBar = {
            TopAppBar(title = { Text(selectedCategory.value) }, navigationIcon = {
                IconButton(onClick = { scope.launch { OpenDrawer(drawerState) } }) { Icon(Icons.Filled.Menu, "Kategorite") }
            }, actions = {
                status?.let { Icon(if (it) Icons.Filled.CheckCircle else Icons.Filled.Warning, if (it) "Kanalet ndezur" else "Kanalet fikur") }
            })
        }) { padding ->
            Column(Modifier.padding(padding).fillMaxSize()) {
                HorizontalPager(pagerState, Modifier.weight(1f)) { page ->
                    LazyColumn(Modifier.fillMaxSize()) {
                        // Each page lists the channels whose category matches that page's entry in
                        // categories.
                        items(channels.filter { it.category == categories[page] }) { channel ->
                            Text(channel.name, Modifier.fillMaxWidth().clickable {
                                // The player opens only if onWatchTv calls its callback and
                                // onPlayAd then calls its own.
                                onWatchTv(channel) { onPlayAd { watching = channel } }
                            }.padding(16.dp))
                        }
                    }
                }
                // The factory makes the WebView once; link handling is left to
                // AdBannerWebViewClient.
                AndroidView({ context ->
                    WebView(context).apply {
                        webViewClient = AdBannerWebViewClient(context, null)
                        loadUrl(context.getString(R.string.ad_banner_url))
                    }
                }, Modifier.fillMaxWidth().height(60.dp))
            }
        }
    }
}
