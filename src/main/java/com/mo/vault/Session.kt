package com.mo.vault

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Session guarda el estado de bloqueo y almacena el PIN.
 *
 * El PIN vive en SharedPreferences en claro.
 *
 * `locked` arranca en true para que la app abra siempre bloqueada.
 */
object Session {

    private const val PREFS = "vault"
    private const val KEY_PIN = "pin"

    private lateinit var prefs: SharedPreferences

    var locked by mutableStateOf(true)

    // Verdadero mientras el usuario está cambiando el PIN desde dentro de la app.
    var changingPin by mutableStateOf(false)

    /**
     * Must run before any PIN access, because prefs is lateinit and throws until assigned.
     */
    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    val pin: String get() = prefs.getString(KEY_PIN, null) ?: ""
    /**
     * Unlike pin, this tells an unset PIN apart from a stored empty one.
     */
    val hasPin: Boolean get() = prefs.getString(KEY_PIN, null) != null

    fun setPin(value: String) {
        prefs.edit().putString(KEY_PIN, value).apply()
        changingPin = false
        locked = false
    }

    fun unlock(entered: String): Boolean {
        // With no stored PIN, pin is empty, so an empty entry unlocks.
        if (entered == pin) {
            locked = false
            return true
        }
        return false
    }

    fun lock() { locked = true }
}
