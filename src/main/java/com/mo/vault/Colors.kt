package com.mo.vault

import androidx.compose.ui.graphics.Color

// Dark palette shared by every screen. Accent carries black text on selected chips and buttons.
val bgColor = Color(0xFF121218)
val accent = Color(0xFFF5B73D)
val textPrimary = Color(0xFFF2F2F5)
val textSecondary = Color(0xFF9A9AA8)
val card2Color = Color(0xFF26262F)
