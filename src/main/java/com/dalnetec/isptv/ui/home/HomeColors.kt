/*
 * Builds the home screen's sidebar and TV color palette from a BrandingConfig. Each color string
 * in the config is replaced by a default hex when blank, then passed to panelColor together with a
 * matching Color fallback. The sidebar background also takes its alpha from the config's opacity
 * percentage.
 */
package com.dalnetec.isptv.ui.home

import androidx.compose.ui.graphics.Color
import com.dalnetec.isptv.data.panel.BrandingConfig
import com.dalnetec.isptv.ui.theme.panelColor

/** Paleta de TV/sidebar leída del branding en hex (editable desde el panel). */
internal data class HomeColors(
    val sidebarBg: Color,
    val sidebarText: Color,
    val sidebarFocus: Color,
    val sidebarFocusText: Color,
    val tvText: Color,
    val tvFocus: Color,
    val tvFocusText: Color,
    val tvHeader: Color,
) {
    companion object {
        fun from(cfg: BrandingConfig): HomeColors {
            // Opacity is clamped to 0..100 before dividing. For example, 40 gives alpha 0.4, 150
            // gives 1.0 and -5 gives 0.0.
            val bgAlpha = cfg.sidebarBgOpacity.coerceIn(0, 100) / 100f
            // Only sidebarBg gets bgAlpha. Every other color keeps whatever panelColor returns.
            return HomeColors(
                sidebarBg = panelColor(cfg.sidebarBgColor.ifBlank { "#10141B" }, Color(0xFF10141B))
                    .copy(alpha = bgAlpha),
                sidebarText = panelColor(cfg.sidebarTextColor.ifBlank { "#8A93A5" }, Color(0xFF8A93A5)),
                sidebarFocus = panelColor(cfg.sidebarFocusColor.ifBlank { "#E9EDF2" }, Color(0xFFE9EDF2)),
                sidebarFocusText = panelColor(cfg.sidebarFocusTextColor.ifBlank { "#000000" }, Color(0xFF000000)),
                tvText = panelColor(cfg.tvTextColor.ifBlank { "#FFFFFF" }, Color.White),
                tvFocus = panelColor(cfg.tvFocusColor.ifBlank { "#E9EDF2" }, Color(0xFFE9EDF2)),
                tvFocusText = panelColor(cfg.tvFocusTextColor.ifBlank { "#000000" }, Color.Black),
                tvHeader = panelColor(cfg.tvHeaderColor.ifBlank { "#00A8E1" }, Color(0xFF00A8E1)),
            )
        }
    }
}
