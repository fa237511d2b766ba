package com.mo.vault

// Formatting helpers. Pure functions, no Android deps.
object Fmt {
    // Short runtime: "1h 7m" | "12m"
    fun duration(s: Double): String {
        val t = s.toInt(); val h = t / 3600; val m = (t % 3600) / 60
        return if (h > 0) "${h}h ${m}m" else "${maxOf(m, 1)}m"
    }

    // Ticking timecode: "1:07:00" | "7:05"  (fractions are truncated, negatives clamp to 0)
    fun clock(s: Double): String {
        val t = maxOf(0, s.toInt()); val h = t / 3600; val m = (t % 3600) / 60; val x = t % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, x) else "%d:%02d".format(m, x)
    }

    // Compact ≥1000: "1.2K" | "3.4M" | 847
    fun count(n: Int): String = when {
        n >= 1_000_000 -> "%.1fM".format(n / 1_000_000.0)
        n >= 1_000 -> "%.1fK".format(n / 1_000.0)
        else -> n.toString()
    }

    // "YYYY-MM-DD" (the leading 10 chars) | null when missing or too short
    fun niceDate(iso: String?): String? = iso?.takeIf { it.length >= 10 }?.substring(0, 10)
}
