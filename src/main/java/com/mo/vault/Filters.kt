/*
 * Builds scene-filter criteria as raw JSON. Each function matches scenes whose studios, tags or
 * performers include one given ID. Nav wraps the studio and tag filters in Route.Filtered, and App
 * passes that filter to ScenesScreen.
 */
package com.mo.vault

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

// Scene filter criteria for `studios` / `tags` / `performers` (value = ID list, INCLUDES), built as raw JSON.
fun studioFilter(id: String): JsonObject = buildJsonObject {
    putJsonObject("studios") {
        // The single ID goes into a one-element array. For example, studioFilter("7") gives
        // {"studios":{"value":["7"],"modifier":"INCLUDES"}}.
        putJsonArray("value") { add(JsonPrimitive(id)) }
        put("modifier", "INCLUDES")
    }
}
fun tagFilter(id: String): JsonObject = buildJsonObject {
    putJsonObject("tags") {
        putJsonArray("value") { add(JsonPrimitive(id)) }
        put("modifier", "INCLUDES")
    }
}
fun performerFilter(id: String): JsonObject = buildJsonObject {
    putJsonObject("performers") {
        putJsonArray("value") { add(JsonPrimitive(id)) }
        put("modifier", "INCLUDES")
    }
}
