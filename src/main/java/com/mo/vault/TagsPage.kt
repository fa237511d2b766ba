package com.mo.vault

import kotlinx.serialization.Serializable

// List payloads
@Serializable
data class TagsPage(
    val count: Int = 0,
    val tags: List<StashTag> = emptyList()
)
