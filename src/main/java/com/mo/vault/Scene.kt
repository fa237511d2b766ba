package com.mo.vault

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fields of Stash.SCENE_FIELDS. Only id must be present; paths is never null, so a missing or
 * null paths decodes as empty paths.
 */
@Serializable
data class Scene(
    val id: String,
    val title: String? = null,
    val details: String? = null,
    val date: String? = null,
    @SerialName("o_counter") val oCounter: Int = 0,
    @SerialName("resume_time") val resumeTime: Double = 0.0,
    @SerialName("play_count") val playCount: Int = 0,
    val studio: StudioRef? = null,
    val performers: List<PerformerRef> = emptyList(),
    val tags: List<TagRef> = emptyList(),
    @SerialName("scene_markers") val sceneMarkers: List<SceneMarker> = emptyList(),
    val files: List<SceneFile> = emptyList(),
    val paths: ScenePaths = ScenePaths(),
) {
    /** Blank titles fall back to "Untitled". */
    val displayTitle: String get() = if (title.isNullOrBlank()) "Untitled" else title

    /** Seconds, from the first file; zero when there is none. */
    val duration: Double get() = files.firstOrNull()?.duration ?: 0.0

    /** "1080p" from the first file's height, or null when it is unknown. */
    val resolutionLabel: String? get() = files.firstOrNull()?.height?.let { "${it}p" }
}
