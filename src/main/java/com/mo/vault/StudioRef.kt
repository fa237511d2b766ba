/*
 * Carries only a studio's id and name, with no scene count field.
 */
package com.mo.vault

import kotlinx.serialization.Serializable

@Serializable
data class StudioRef(
    val id: String,
    val name: String
)
