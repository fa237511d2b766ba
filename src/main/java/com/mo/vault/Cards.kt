package com.mo.vault

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/** Bold shelf title. */
@Composable
fun SectionHeader(title: String) {
    Text(title, color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 6.dp))
}

/** Fixed-width card for the horizontal shelves. */
@Composable
fun SceneCard(scene: Scene, width: Dp, onClick: () -> Unit) = SceneTile(scene, Modifier.width(width), onClick)

/** Card that fills its grid cell. */
@Composable
fun SceneGridCard(scene: Scene, onClick: () -> Unit) = SceneTile(scene, Modifier.fillMaxWidth(), onClick)

// Screenshot at 16:9, the title, then a line of studio and duration.
@Composable
private fun SceneTile(scene: Scene, modifier: Modifier, onClick: () -> Unit) {
    Column(modifier.clickable { onClick() }) {
        AsyncImage(
            scene.paths.screenshot,
            null,
            Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(10.dp))
                .background(card2Color),
            contentScale = ContentScale.Crop
        )
        Text(scene.displayTitle, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, modifier = Modifier.padding(top = 6.dp))
        Text(
            listOf(scene.studio?.name, if (scene.duration > 0) Fmt.duration(scene.duration) else null)
                .filterNotNull().joinToString(" · "),
            color = textSecondary, fontSize = 11.sp, maxLines = 1
        )
    }
}

/** Rounded label, such as a sort chip; selected ones take the accent. */
@Composable
fun Chip(label: String, selected: Boolean = false, onClick: () -> Unit) {
    Text(
        label,
        color = if (selected) Color.Black else textSecondary,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) accent else Color.White.copy(alpha = 0.08f))
            .clickable { onClick() }
            .padding(horizontal = 14.dp, vertical = 7.dp)
    )
}
