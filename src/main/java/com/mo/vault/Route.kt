/*
 * Each subclass is one destination, carrying the ids or JSON filter it needs.
 */
package com.mo.vault

import kotlinx.serialization.json.JsonObject

sealed class Route {
    data class Scene(val id: String) : Route()
    data class Performer(val id: String, val name: String) : Route()
    data class Filtered(val title: String, val filter: JsonObject) : Route()
}
