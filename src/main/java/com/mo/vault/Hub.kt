package com.mo.vault

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Hub REST bridge. Every call returns null on any failure.
object Hub {
    private fun req(path: String, method: String = "GET", body: String? = null): String? = runCatching {
        val c = (URL(Config.HUB + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 5000; readTimeout = 6000
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("X-Hub-Pin", Session.pin)
            if (body != null) {
                doOutput = true
                OutputStreamWriter(outputStream).use { it.write(body) }
            }
        }
        try { c.inputStream.reader().use { it.readText() } } finally { c.disconnect() }
    }.getOrNull()

    // Fling a scene to the vault. Returns true if the hub reports it delivered.
    fun fling(sceneId: String, startAt: Double): Boolean {
        val r = req("/api/fling", "POST",
            buildJsonObject {
                put("target", "vault")
                put("sceneId", sceneId)
                put("startAt", startAt)
            }.toString()) ?: return false
        return r.contains("\"delivered\": true") || r.contains("\"delivered\":true")
    }

    // Player remote action with an optional value
    fun control(action: String, value: Double = 0.0) {
        req("/api/control", "POST", buildJsonObject {
            put("target", "vault")
            put("action", action)
            put("value", value)
        }.toString())
    }

    // Raw vault status JSON
    fun status(): String? = req("/api/status?target=vault")
}
