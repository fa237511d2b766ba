/*
 * Serializable performer reference; the JSON key image_path fills imagePath, and missing optional
 * fields become null.
 */
package com.mo.vault

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PerformerRef(
    val id: String,
    val name: String,
    @SerialName("image_path") val imagePath: String? = null,
    val gender: String? = null,
)
