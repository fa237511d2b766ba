package com.mo.vault

// The Hub is plain `http://` on the LAN.
object Config {
    const val HUB = "http://192.168.0.98:8901"      // control hub — fling, remote + status
    const val STASH = "http://192.168.0.98:9999"
    const val PIN_DEFAULT = "0000"
}
