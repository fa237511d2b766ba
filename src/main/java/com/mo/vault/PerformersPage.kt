/*
 * Serializable performer page; an absent count defaults to 0 and absent performers to an empty
 * list.
 */
package com.mo.vault

import kotlinx.serialization.Serializable

@Serializable
data class PerformersPage(
    val count: Int = 0,
    val performers: List<Performer> = emptyList(),
)
