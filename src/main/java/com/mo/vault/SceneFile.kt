/*
 * Media details of one scene file, decoded from JSON.
 */
package com.mo.vault

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to defaults: duration 0.0, the rest null.
 */
@Serializable
data class SceneFile(
    val duration: Double = 0.0,
    val width: Int? = null,
    val height: Int? = null,
    val size: Double? = null,
    val format: String? = null,
    @SerialName("video_codec") val videoCodec: String? = null,
)
