/*
 * Serializable page holding a scene count and its list of scenes.
 */
package com.mo.vault

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when either field is absent.
 */
@Serializable
data class ScenesPage(val count: Int = 0, val scenes: List<Scene> = emptyList())
