/*
 * Serializable holder of optional screenshot, preview and stream strings; absent keys decode as
 * null.
 */
package com.mo.vault

import kotlinx.serialization.Serializable

@Serializable
data class ScenePaths(
    val screenshot: String? = null,
    val preview: String? = null,
    val stream: String? = null
)
