/*
 * Hosts the app's single Compose tree and routes between tabs and pushed detail pages. onCreate
 * initializes Session, then App composes. App registers a lifecycle observer that locks the
 * session on every stop, and shows LockScreen instead of any content while locked or changing the
 * PIN. Otherwise it keeps a tab index and a stack of Route values, and hands screens a Nav that
 * pushes onto or pops that stack. The top of the stack decides the page; with an empty stack, the
 * selected tab's screen shows along with the bottom bar.
 */
package com.mo.vault

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so App's first reads of Session.locked and Session.changingPin
        // happen after init.
        Session.init(this)
        enableEdgeToEdge()
        setContent { App() }
    }
}

@Composable
fun App() {
    // Relock whenever the app is backgrounded (home, app switch, screen off).
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner: if the owner changes, onDispose removes the old observer
    // before a new one is added, so observers don't pile up.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_STOP) Session.lock()
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }
    // The early return skips the remember calls below, so Compose forgets tab and stack while
    // locked; after unlocking, the app starts again at Home with an empty stack.
    if (Session.locked || Session.changingPin) { LockScreen(); return }

    var tab by remember { mutableStateOf(0) }
    val stack = remember { mutableStateListOf<Route>() }
    // Remembered once, and both lambdas act on the same remembered list; back on an empty stack
    // does nothing.
    val nav = remember { Nav(push = { stack.add(it) }, back = { if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex) }) }

    Scaffold(
        containerColor = bgColor,
        bottomBar = {
            if (stack.isEmpty()) {
                NavigationBar(containerColor = Color(0xFF0A0A0F)) {
                    // List order must match the when over tab below: index 0, Home, opens
                    // HomeScreen and index 4, TV, opens RemoteScreen.
                    listOf("Home" to Icons.Default.Home, "Scenes" to Icons.Default.GridView, "People" to Icons.Default.Star, "Search" to Icons.Default.Search, "TV" to Icons.Default.Tv)
                        .forEachIndexed { i, (label, icon) ->
                            NavigationBarItem(
                                selected = tab == i, onClick = { tab = i },
                                icon = { Icon(icon, null) }, label = { Text(label) },
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = accent, selectedTextColor = accent,
                                    indicatorColor = Color.Transparent,
                                    unselectedIconColor = textSecondary, unselectedTextColor = textSecondary,
                                )
                            )
                        }
                }
            }
        }
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            // The last pushed route wins: after pushing Scene then Performer, the performer page
            // shows, and one back returns to the scene.
            when (val r = stack.lastOrNull()) {
                null -> when (tab) {
                    0 -> HomeScreen(nav)
                    1 -> ScenesScreen(nav)
                    2 -> PerformersScreen(nav)
                    3 -> SearchScreen(nav)
                    4 -> RemoteScreen()
                }
                is Route.Scene -> SceneDetail(r.id, nav)
                is Route.Performer -> PerformerDetail(r.id, r.name, nav)
                is Route.Filtered -> Column(Modifier.fillMaxSize()) {
                    Row(Modifier.statusBarsPadding().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        IconButton({ nav.back() }) { Icon(Icons.Default.ArrowBack, null, tint = Color.White) }
                        Text(r.title, color = Color.White, fontWeight = FontWeight.Bold)
                    }
                    // Reuses the scenes list, narrowed by the route's filter; the header's back
                    // arrow pops this route off the stack.
                    ScenesScreen(nav, filter = r.filter)
                }
            }
        }
    }
}
