/*
 * Serializable scene marker at a time offset in seconds, whose tag is read from the key
 * primary_tag.
 */
package com.mo.vault

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SceneMarker(
    val id: String,
    val title: String = "",
    val seconds: Double = 0.0,
    @SerialName("primary_tag") val primaryTag: MarkerTag? = null
) {
    /**
     * A blank title falls back to the tag's name, or to "Marker" when there is no tag.
     */
    val displayTitle: String get() = if (title.isBlank()) (primaryTag?.name ?: "Marker") else title
}
