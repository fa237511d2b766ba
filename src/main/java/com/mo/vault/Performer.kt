/*
 * Holds one performer profile for kotlinx.serialization, where only id and name are required and
 * absent optional keys decode to null, or false for favorite.
 */
package com.mo.vault

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName pins snake_case JSON keys such as height_cm, so renaming a property keeps the wire
 * format.
 */
@Serializable
data class Performer(
    val id: String,
    val name: String,
    val gender: String? = null,
    val birthdate: String? = null,
    val country: String? = null,
    @SerialName("height_cm") val heightCm: Int? = null,
    val measurements: String? = null,
    @SerialName("image_path") val imagePath: String? = null,
    @SerialName("scene_count") val sceneCount: Int? = null,
    @SerialName("o_counter") val oCounter: Int? = null,
    val favorite: Boolean = false,
    val details: String? = null,
)
