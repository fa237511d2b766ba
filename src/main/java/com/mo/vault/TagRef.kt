/*
 * Serializable id and name pair; decoding needs both fields, since neither has a default.
 */
package com.mo.vault

import kotlinx.serialization.Serializable

@Serializable
data class TagRef(val id: String, val name: String)
