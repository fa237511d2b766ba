/*
 * Stash talks to a GraphQL endpoint at Config.STASH over HTTP and maps the replies onto page and
 * scene types. Each read method builds a query string and a variables object, sends them through
 * post, and hands the raw reply to extract, which decodes the named root field under "data" with
 * the shared lenient json. The write methods send mutations the same way but wrap the call in
 * runCatching and discard the reply. hlsUrl only formats a stream address, and femaleFilter
 * supplies a ready-made filter for findPerformers.
 */
package com.mo.vault

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

object Stash {

    /**
     * ignoreUnknownKeys lets replies carry fields the model classes do not declare, and
     * coerceInputValues makes a null for a non-null property with a default fall back to that
     * default.
     */
    val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    /** Champs de scene partages par findScenes et findScene. */
    private const val SCENE_FIELDS = """
        id title details date o_counter resume_time play_count
        studio { id name }
        performers { id name image_path gender }
        tags { id name }
        scene_markers { id title seconds primary_tag { name } }
        files { duration width height size format video_codec }
        paths { screenshot preview stream }
    """

    /**
     * Each call opens a new connection and sends no headers besides Content-Type. Timeouts are in
     * milliseconds, so 8 s to connect and 20 s to read. The reply text comes back unparsed, so a
     * GraphQL "errors" array only shows up later in extract.
     */
    private fun post(query: String, variables: JsonObject): String {
        val conn = (URL(Config.STASH + "/graphql").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 8000
            readTimeout = 20000
            setRequestProperty("Content-Type", "application/json")
        }
        val body = buildJsonObject {
            put("query", query)
            put("variables", variables)
        }.toString()
        // Closing the writer with use flushes the whole body before inputStream is read, which is
        // what actually sends the request.
        OutputStreamWriter(conn.outputStream).use { it.write(body) }
        // HttpURLConnection throws IOException here on an error status, so callers get an
        // exception, never the error body; disconnect() then frees the socket that the unread
        // body holds.
        return try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
    }

    /**
     * The type must be reified so decodeFromJsonElement knows its target. If "data" is missing or
     * null, the cast throws. If the root key is absent, !! throws. If the root is JSON null, for
     * example findScene with an unknown id, decoding into a non-null T fails.
     */
    private inline fun <reified T> extract(response: String, root: String): T {
        val data = (json.parseToJsonElement(response) as JsonObject)["data"] as JsonObject
        return json.decodeFromJsonElement(data[root]!!)
    }

    fun findScenes(
        page: Int = 1,
        perPage: Int = 24,
        sort: String = "created_at",
        direction: String = "DESC",
        q: String? = null,
        sceneFilter: JsonObject? = null,
    ): ScenesPage {
        // ${'$'} puts a literal dollar sign into a raw string, which cannot use the \$ escape.
        // SCENE_FIELDS is spliced into the selection set.
        val query = """query(${'$'}f: FindFilterType, ${'$'}sf: SceneFilterType){ findScenes(filter:${'$'}f, scene_filter:${'$'}sf){ count scenes { $SCENE_FIELDS } } }"""
        val vars = buildJsonObject {
            putJsonObject("f") {
                put("page", page)
                put("per_page", perPage)
                put("sort", sort)
                put("direction", direction)
                // When q is null the key is left out, so the server sees no search text rather
                // than an empty one.
                if (q != null) put("q", q)
            }
            // When no filter is given, sf is left unset and the query runs unfiltered.
            if (sceneFilter != null) put("sf", sceneFilter)
        }
        // The root name must match the field queried above, or extract's !! throws.
        return extract<ScenesPage>(post(query, vars), "findScenes")
    }

    fun findScene(id: String): Scene {
        val query = """query(${'$'}id: ID){ findScene(id:${'$'}id){ $SCENE_FIELDS } }"""
        val vars = buildJsonObject { put("id", id) }
        return extract<Scene>(post(query, vars), "findScene")
    }

    fun findPerformers(
        page: Int = 1,
        perPage: Int = 30,
        sort: String = "scenes_count",
        direction: String = "DESC",
        q: String? = null,
        performerFilter: JsonObject? = null,
    ): PerformersPage {
        // The same paging variables are used as in findScenes, but with a performer filter and a
        // fixed performer field list.
        val query = """query(${'$'}f: FindFilterType, ${'$'}pf: PerformerFilterType){ findPerformers(filter:${'$'}f, performer_filter:${'$'}pf){ count performers { id name gender birthdate country height_cm measurements image_path scene_count o_counter favorite details } } }"""
        val vars = buildJsonObject {
            putJsonObject("f") {
                put("page", page)
                put("per_page", perPage)
                put("sort", sort)
                put("direction", direction)
                if (q != null) put("q", q)
            }
            if (performerFilter != null) put("pf", performerFilter)
        }
        return extract<PerformersPage>(post(query, vars), "findPerformers")
    }

    fun findStudios(page: Int = 1, perPage: Int = 100, q: String? = null): StudiosPage {
        // The sort is fixed to scenes_count descending, so only page, size and search text vary.
        val query = """query(${'$'}f: FindFilterType){ findStudios(filter:${'$'}f){ count studios { id name scene_count } } }"""
        val vars = buildJsonObject {
            putJsonObject("f") {
                put("page", page)
                put("per_page", perPage)
                put("sort", "scenes_count")
                put("direction", "DESC")
                if (q != null) put("q", q)
            }
        }
        return extract<StudiosPage>(post(query, vars), "findStudios")
    }

    /**
     * Only page 1 is ever requested, so the returned count can exceed the number of tags in the
     * list.
     */
    fun findTags(perPage: Int = 150): TagsPage {
        val query = """query(${'$'}f: FindFilterType){ findTags(filter:${'$'}f){ count tags { id name scene_count } } }"""
        val vars = buildJsonObject {
            putJsonObject("f") {
                put("page", 1)
                put("per_page", perPage)
                put("sort", "scenes_count")
                put("direction", "DESC")
            }
        }
        return extract<TagsPage>(post(query, vars), "findTags")
    }

    /** Enregistre la position de lecture. Best-effort : les erreurs sont ignorees. */
    fun saveActivity(sceneId: String, resumeTime: Double, playDuration: Double) {
        val query = """mutation(${'$'}id: ID!, ${'$'}rt: Float, ${'$'}pd: Float){ sceneSaveActivity(id:${'$'}id, resume_time:${'$'}rt, playDuration:${'$'}pd) }"""
        // runCatching also swallows failures from building vars. Because the reply is never
        // parsed, GraphQL errors returned with a 200 status go unnoticed too.
        runCatching {
            val vars = buildJsonObject {
                put("id", sceneId); put("rt", resumeTime); put("pd", playDuration)
            }
            post(query, vars)
        }
    }

    /** Incremente le compteur de lectures. Erreurs ignorees. */
    fun addPlay(sceneId: String) {
        runCatching {
            val vars = buildJsonObject { put("id", sceneId) }
            // This is an ordinary string, so \$ yields the literal dollar sign that the raw
            // strings get from ${'$'}.
            post("mutation(\$id: ID!){ sceneAddPlay(id:\$id){ count } }", vars)
        }
    }

    /** Incremente le compteur O de la scene. Erreurs ignorees. */
    fun addO(sceneId: String) {
        runCatching {
            val vars = buildJsonObject { put("id", sceneId) }
            post("mutation(\$id: ID!){ sceneAddO(id:\$id){ count } }", vars)
        }
    }

    /** Met a jour le favori d'un performer. Erreurs ignorees. */
    fun setFavorite(id: String, favorite: Boolean) {
        // performerUpdate gets an input holding only id and favorite, so no other performer field
        // is sent.
        val query = "mutation(\$in: PerformerUpdateInput!){ performerUpdate(input:\$in){ id favorite } }"
        runCatching {
            val vars = buildJsonObject {
                putJsonObject("in") {
                    put("id", id)
                    put("favorite", favorite)
                }
            }
            post(query, vars)
        }
    }

    /** URL du flux HLS d'une scene. */
    fun hlsUrl(sceneId: String): String =
        "${Config.STASH}/scene/$sceneId/stream.m3u8"

    /** Filtre performers genre=FEMALE. */
    val femaleFilter: JsonObject
        get() = buildJsonObject {
            // The getter builds a new object on every read. It yields
            // {"gender":{"value":"FEMALE","modifier":"EQUALS"}}, which is meant to be passed as
            // performerFilter.
            putJsonObject("gender") {
                put("value", "FEMALE")
                put("modifier", "EQUALS")
            }
        }
}
