/*
 * Serializable record whose only field, name, is null when the JSON omits it.
 */
package com.mo.vault

import kotlinx.serialization.Serializable

@Serializable data class MarkerTag(val name: String? = null)
