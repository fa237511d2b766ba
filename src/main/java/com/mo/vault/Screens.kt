/*
 * Builds the app's main browsing screens in Compose: a home feed of scene rows, paged scene and
 * performer grids with sort chips, a debounced search, and a centring helper. Each screen keeps
 * its own remembered state and fetches through Stash inside a LaunchedEffect, wrapping the
 * blocking call in io so a failed request becomes null. The callers then treat null as an empty
 * list or as a page that was not added. The paged grids share one pattern: a sort change clears
 * the list and loads page one, and composing a card near the end of the list requests the next
 * page.
 */
package com.mo.vault

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

// Runs a blocking call on the IO dispatcher; any failure yields null.
suspend fun <T> io(block: () -> T): T? = withContext(Dispatchers.IO) { runCatching { block() }.getOrNull() }

// ---------------- Home ----------------

@Composable
fun HomeScreen(nav: Nav) {
    // Each row's list starts empty and is filled once by the effect below; a row whose list stays
    // empty is not drawn at all.
    var cw by remember { mutableStateOf<List<Scene>>(emptyList()) }
    var added by remember { mutableStateOf<List<Scene>>(emptyList()) }
    var watched by remember { mutableStateOf<List<Scene>>(emptyList()) }
    var random by remember { mutableStateOf<List<Scene>>(emptyList()) }
    var favs by remember { mutableStateOf<List<Performer>>(emptyList()) }
    var loaded by remember { mutableStateOf(false) }

    // The five queries run one after another in a single effect keyed on Unit, so they run once
    // while this screen stays in composition. A failed query leaves just its own row empty, and
    // the spinner stays up until all five have returned.
    LaunchedEffect(Unit) {
        // Picked once per effect run and passed as "random_<seed>", so this visit gets a single
        // random ordering.
        val seed = (1..999999).random()
        added = io { Stash.findScenes(perPage = 12, sort = "created_at") }?.scenes ?: emptyList()
        cw = io {
            Stash.findScenes(perPage = 12, sort = "last_played_at", sceneFilter = buildJsonObject {
                // Asks only for scenes whose resume_time is greater than 30, newest last_played_at
                // first.
                putJsonObject("resume_time") { put("value", 30); put("modifier", "GREATER_THAN") }
            })
        }?.scenes ?: emptyList()
        random = io { Stash.findScenes(perPage = 12, sort = "random_$seed") }?.scenes ?: emptyList()
        watched = io {
            Stash.findScenes(perPage = 12, sort = "play_count", sceneFilter = buildJsonObject {
                // A play_count greater than 0 keeps never-played scenes out of this row, which is
                // sorted by play_count.
                putJsonObject("play_count") { put("value", 0); put("modifier", "GREATER_THAN") }
            })
        }?.scenes ?: emptyList()
        favs = io {
            Stash.findPerformers(perPage = 12, performerFilter = buildJsonObject {
                // Combines a gender EQUALS FEMALE filter with filter_favorites, returning at most
                // 12 performers.
                putJsonObject("gender") { put("value", "FEMALE"); put("modifier", "EQUALS") }
                put("filter_favorites", true)
            })
        }?.performers ?: emptyList()
        loaded = true
    }

    // The early return skips the whole list until loaded is set, so no row is drawn from
    // half-fetched data.
    if (!loaded) {
        Center { CircularProgressIndicator(color = accent) }
        return
    }

    LazyColumn(
        Modifier
            .fillMaxSize()
            .background(bgColor),
        contentPadding = PaddingValues(bottom = 30.dp)
    ) {
        // The hero is the first random scene, or the newest added one if the random query came
        // back empty; with both empty no hero is drawn.
        val hero = random.firstOrNull() ?: added.firstOrNull()
        if (hero != null) item {
            Hero(hero) { nav.toScene(hero.id) }
        }
        if (cw.isNotEmpty()) sceneRow("Continue Watching", cw, nav)
        sceneRow("Recently Added", added, nav)
        if (favs.isNotEmpty()) {
            item {
                Column(Modifier.padding(top = 18.dp)) {
                    Box(Modifier.padding(horizontal = 14.dp)) { SectionHeader("Favorites") }
                    LazyRow(contentPadding = PaddingValues(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        items(favs.size) { i ->
                            val p = favs[i]
                            Column(
                                Modifier
                                    .width(86.dp)
                                    .clickable { nav.toPerformer(p.id, p.name) },
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                AsyncImage(
                                    p.imagePath,
                                    null,
                                    Modifier
                                        .size(78.dp)
                                        .clip(CircleShape),
                                    contentScale = ContentScale.Crop
                                )
                                Text(p.name, color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, modifier = Modifier.padding(top = 6.dp))
                            }
                        }
                    }
                }
            }
        }
        sceneRow("Most Watched", watched, nav)
        // drop(1) removes the random scene already used as the hero. When the hero came from
        // Recently Added instead, random is empty and this row is skipped.
        sceneRow("Surprise Me", random.drop(1), nav)
        // The way in to a new PIN: App() then shows LockScreen in create mode.
        item { TextButton({ Session.changingPin = true }, Modifier.padding(top = 18.dp, start = 4.dp)) { Text("Change PIN", color = textSecondary) } }
    }
}

@Composable
private fun Hero(scene: Scene, onClick: () -> Unit) {
    // A 1.6 aspect ratio on the full width sets the banner height, and the clip applies to the
    // image and gradient stacked inside.
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(1.6f)
            .padding(horizontal = 14.dp)
            .padding(top = 8.dp)
            .clip(RoundedCornerShape(16.dp))
            .clickable { onClick() }
    ) {
        AsyncImage(scene.paths.screenshot, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // The dark gradient begins 200 px down, which keeps the top of the screenshot clear and
        // gives the white title contrast.
        Box(
            Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f)), startY = 200f))
        )
        Column(Modifier.align(Alignment.BottomStart).padding(14.dp)) {
            scene.studio?.let {
                Text(it.name.uppercase(), color = accent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            Text(scene.displayTitle, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 2)
            // Date, duration and resolution are joined with " · ", and any null entry is dropped
            // first. A duration of 0 is left out, so for example only "date · resolution" shows.
            Text(
                listOf(Fmt.niceDate(scene.date), if (scene.duration > 0) Fmt.duration(scene.duration) else null, scene.resolutionLabel)
                    .filterNotNull().joinToString(" · "),
                color = textSecondary, fontSize = 12.sp
            )
        }
    }
}

/**
 * Adds one whole row as a single LazyColumn item holding its own LazyRow. An empty list adds
 * nothing, not even the header.
 */
private fun LazyListScope.sceneRow(title: String, scenes: List<Scene>, nav: Nav) {
    if (scenes.isEmpty()) return
    item {
        Column(Modifier.padding(top = 18.dp)) {
            Box(Modifier.padding(horizontal = 14.dp)) { SectionHeader(title) }
            Spacer(Modifier.height(8.dp))
            LazyRow(contentPadding = PaddingValues(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Cards are indexed by position, and each click reads the id of the scene at that
                // index.
                items(scenes.size) { i -> SceneCard(scenes[i], width = 210.dp) { nav.toScene(scenes[i].id) } }
            }
        }
    }
}

// ---------------- Scenes ----------------

val SCENE_SORTS = listOf(
    "created_at" to "Added", "date" to "Release", "last_played_at" to "Watched", "play_count" to "Plays",
    "o_counter" to "Top O", "rating" to "Rating", "duration" to "Longest", "random" to "Random"
)

@Composable
fun ScenesScreen(nav: Nav, filter: JsonObject? = null) {
    // The key held here is the server sort key; SCENE_SORTS pairs each key with its chip label.
    var sort by remember { mutableStateOf("created_at") }
    val items = remember { mutableStateListOf<Scene>() }
    var page by remember { mutableStateOf(1) }
    var end by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    val gridState = rememberLazyGridState()
    // Remembered for the screen's lifetime, so "random_<seed>" stays the same across pages and
    // later pages continue the same order.
    val seed = remember { (1..999999).random() }

    // Runs before the first load of each sort. Resetting loading also clears a flag left by a load
    // that was cancelled when the sort changed.
    fun reload() { items.clear(); page = 1; end = false; loading = false }
    // The loading and end checks let many near-end cards call this without overlap: only one
    // request runs at a time, and none run after the last page. The page counter moves on only
    // after a successful response.
    suspend fun loadMore() {
        if (loading || end) return
        loading = true
        val effective = if (sort == "random") "random_$seed" else sort
        val r = try {
            io { Stash.findScenes(page = page, perPage = 24, sort = effective, direction = if (sort == "name") "ASC" else "DESC", sceneFilter = filter) }
        } catch (e: CancellationException) { loading = false; throw e }
        if (r != null) {
            // An id already in the list is skipped, so a scene that shows up again on a later page
            // appears only once.
            val existing = items.map { it.id }.toSet()
            items.addAll(r.scenes.filter { it.id !in existing })
            // With a count of 50 and 24 per page, the size goes 24, then 48, then 50, and end
            // becomes true after the third page; an empty page also ends paging.
            end = r.scenes.isEmpty() || items.size >= r.count
            page++
        }
        loading = false
    }
    // Changing sort cancels the previous effect and starts a fresh list from page 1.
    LaunchedEffect(sort) { reload(); loadMore() }

    Column(Modifier.fillMaxSize().background(bgColor)) {
        LazyRow(contentPadding = PaddingValues(14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(SCENE_SORTS) { (key, label) -> Chip(label, selected = sort == key) { sort = key } }
        }
        LazyVerticalGrid(
            GridCells.Adaptive(165.dp), state = gridState,
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            items(items.size) { i ->
                SceneGridCard(items[i]) { nav.toScene(items[i].id) }
                // Composing any of the last four cards starts an effect keyed on the list size.
                // Once a page arrives the size changes, so the next trailing cards can trigger
                // again; for example, with 24 items, indexes 20 to 23 qualify.
                if (i >= items.size - 4) LaunchedEffect(items.size) { loadMore() }
            }
        }
    }
}

@Composable
fun PerformersScreen(nav: Nav) {
    var sort by remember { mutableStateOf("scenes_count") }
    val items = remember { mutableStateListOf<Performer>() }
    var page by remember { mutableStateOf(1) }
    var end by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    val seed = remember { (1..999999).random() }
    // "favorites" is not sent as a sort key: loadMore turns it into scenes_count plus a favourites
    // filter.
    val sorts = listOf("scenes_count" to "Most Scenes", "name" to "Name", "favorites" to "Favorites", "o_counter" to "Top O", "created_at" to "New", "random" to "Random")

    fun reload() { items.clear(); page = 1; end = false; loading = false }
    suspend fun loadMore() {
        if (loading || end) return
        loading = true
        val fav = sort == "favorites"
        // Random uses the remembered seed so pages stay consistent, and favourites fall back to
        // ordering by scenes_count.
        val effective = when { sort == "random" -> "random_$seed"; fav -> "scenes_count"; else -> sort }
        // Rebuilt on every call, so the favourites flag always follows the current sort. The
        // gender filter is sent whatever the sort.
        val pf = buildJsonObject {
            putJsonObject("gender") { put("value", "FEMALE"); put("modifier", "EQUALS") }
            if (fav) put("filter_favorites", true)
        }
        val r = try {
            io { Stash.findPerformers(page = page, perPage = 30, sort = effective, direction = if (sort == "name") "ASC" else "DESC", performerFilter = pf) }
        } catch (e: CancellationException) { loading = false; throw e }
        if (r != null) {
            val existing = items.map { it.id }.toSet()
            items.addAll(r.performers.filter { it.id !in existing })
            // Same rule as the scene grid: stop on an empty page, or once the list holds at least
            // the reported count, at 30 per page.
            end = r.performers.isEmpty() || items.size >= r.count
            page++
        }
        loading = false
    }
    LaunchedEffect(sort) { reload(); loadMore() }

    Column(Modifier.fillMaxSize().background(bgColor)) {
        LazyRow(contentPadding = PaddingValues(14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(sorts) { (key, label) -> Chip(label, selected = sort == key) { sort = key } }
        }
        LazyVerticalGrid(
            GridCells.Adaptive(110.dp),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            items(items.size) { i ->
                val p = items[i]
                Column(
                    Modifier.clickable { nav.toPerformer(p.id, p.name) },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    AsyncImage(
                        p.imagePath,
                        null,
                        Modifier
                            .size(106.dp)
                            .clip(CircleShape),
                        contentScale = ContentScale.Crop
                    )
                    Text(p.name, color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, modifier = Modifier.padding(top = 6.dp))
                }
                // Uses a window of six items rather than four because this adaptive grid has
                // narrower cells, so more items sit per row.
                if (i >= items.size - 6) LaunchedEffect(items.size) { loadMore() }
            }
        }
    }
}

@Composable
fun SearchScreen(nav: Nav) {
    var query by remember { mutableStateOf("") }
    var scenes by remember { mutableStateOf<List<Scene>>(emptyList()) }
    var performers by remember { mutableStateOf<List<Performer>>(emptyList()) }
    // Each keystroke restarts this effect and cancels the previous one while it waits. The delay
    // therefore lets only the query that stays unchanged for 350 ms reach the server.
    LaunchedEffect(query) {
        // A query shorter than two characters clears both result lists without any request.
        if (query.length < 2) { scenes = emptyList(); performers = emptyList(); return@LaunchedEffect }
        delay(350)
        scenes = io { Stash.findScenes(perPage = 20, sort = "date", q = query) }?.scenes ?: emptyList()
        // Performers are fetched after scenes, using the same female filter that Stash provides.
        performers = io { Stash.findPerformers(perPage = 9, q = query, performerFilter = Stash.femaleFilter) }?.performers ?: emptyList()
    }
    Column(Modifier.fillMaxSize().background(bgColor)) {
        OutlinedTextField(
            query,
            { query = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            placeholder = { Text("Search scenes or performers") },
            leadingIcon = { Icon(Icons.Default.Search, null) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search)
        )
        LazyColumn(contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp)) {
            if (performers.isNotEmpty()) {
                item { SectionHeader("Performers") }
                item {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        items(performers.size) { i ->
                            val p = performers[i]
                            Column(Modifier.width(86.dp).clickable { nav.toPerformer(p.id, p.name) }, horizontalAlignment = Alignment.CenterHorizontally) {
                                AsyncImage(
                                    p.imagePath,
                                    null,
                                    Modifier
                                        .size(78.dp)
                                        .clip(CircleShape),
                                    contentScale = ContentScale.Crop
                                )
                                Text(p.name, color = textPrimary, fontSize = 12.sp, maxLines = 1, modifier = Modifier.padding(top = 6.dp))
                            }
                        }
                    }
                }
            }
            if (scenes.isNotEmpty()) {
                item { SectionHeader("Scenes") }
                // Two scenes per row: use manual rows.
                items(scenes.chunked(2).size) { row ->
                    val pair = scenes.chunked(2)[row]
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        for (s in pair) {
                            Box(Modifier.weight(1f)) { SceneGridCard(s) { nav.toScene(s.id) } }
                        }
                        // Fills the empty half of an odd last row so its single card keeps half
                        // the width instead of stretching.
                        if (pair.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * Fills the screen with the app background and centres its content; the home screen uses it for
 * the loading spinner.
 */
@Composable
fun Center(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().background(bgColor), contentAlignment = Alignment.Center) { content() }
}
