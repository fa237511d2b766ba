package com.mo.vault

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/** The handed-in name shows at once; the rest loads, and the performer's scenes list below. */
@Composable
fun PerformerDetail(id: String, name: String, nav: Nav) {
    var performer by remember { mutableStateOf<Performer?>(null) }
    var failed by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // No call fetches one performer: search by the name, then take the one with this id.
    suspend fun load() = io { Stash.findPerformers(q = name).performers.first { it.id == id } }
    LaunchedEffect(id) {
        performer = load()
        failed = performer == null
    }

    Column(Modifier.fillMaxSize().background(bgColor)) {
        Row(Modifier.statusBarsPadding().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton({ nav.back() }) { Icon(Icons.Default.ArrowBack, null, tint = Color.White) }
            Text(name, color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            performer?.let { p ->
                // The state shown is the server's after the call.
                Chip("Favorite", selected = p.favorite) {
                    scope.launch { io { Stash.setFavorite(p.id, !p.favorite) }; load()?.let { performer = it } }
                }
            }
        }
        val p = performer
        if (p != null) {
            Row(Modifier.padding(horizontal = 14.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                AsyncImage(p.imagePath, null, Modifier.size(96.dp).clip(CircleShape).background(card2Color), contentScale = ContentScale.Crop)
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    for (line in listOf(
                        listOf(p.gender, Fmt.niceDate(p.birthdate), p.country),
                        listOf(p.heightCm?.let { "$it cm" }, p.measurements),
                        listOf(p.sceneCount?.let { "${Fmt.count(it)} scenes" }, p.oCounter?.let { "${Fmt.count(it)} O" }),
                    )) Text(line.filterNotNull().joinToString(" · "), color = textSecondary, fontSize = 12.sp)
                }
            }
            p.details?.let { Text(it, color = textPrimary, fontSize = 13.sp, maxLines = 3, modifier = Modifier.padding(horizontal = 14.dp)) }
        } else if (failed) {
            Text("Couldn't load this performer.", color = textSecondary, modifier = Modifier.padding(14.dp))
        }
        ScenesScreen(nav, filter = performerFilter(id))
    }
}
