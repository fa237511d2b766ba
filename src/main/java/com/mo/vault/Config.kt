package com.mo.vault

// The Hub is plain `http://` on the LAN. Both addresses are settings (JVM properties vault.hub and
// vault.stash), read at start, with the LAN addresses as defaults.
object Config {
    val HUB = System.getProperty("vault.hub") ?: "http://192.168.0.98:8901"      // control hub — fling, remote + status
    val STASH = System.getProperty("vault.stash") ?: "http://192.168.0.98:9999"
    const val PIN_DEFAULT = "0000"
}
