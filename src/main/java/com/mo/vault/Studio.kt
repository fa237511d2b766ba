/*
 * Holds a studio's id and name; JSON scene_count fills sceneCount, null when absent.
 */
package com.mo.vault

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Studio(
    val id: String,
    val name: String,
    @SerialName("scene_count") val sceneCount: Int? = null
)
