package com.dalnetec.isptv.ui.theme

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import com.dalnetec.isptv.data.panel.BrandingConfig

/** Branding del panel; null hasta que el splash lo carga. */
val LocalBranding = compositionLocalOf<BrandingConfig?> { null }

/** Color "#RRGGBB" o "#AARRGGBB" del panel; [fallback] si no se puede leer. */
fun panelColor(hex: String, fallback: Color): Color = runCatching {
    Color(android.graphics.Color.parseColor(hex.trim()))
}.getOrDefault(fallback)
