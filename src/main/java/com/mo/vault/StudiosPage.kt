/*
 * Serializable page of studios plus a count; kotlinx decoding falls back to zero and an empty list
 * when fields are missing.
 */
package com.mo.vault

import kotlinx.serialization.Serializable

@Serializable
data class StudiosPage(
    val count: Int = 0,
    val studios: List<Studio> = emptyList()
)
