/*
 * Turns the login block of a BrandingConfig into the colours and border style used by the login
 * screen. `from` reads each optional field of `loginCustom`, swaps in a fixed hex default when it
 * is missing, and passes that to `panelColor` together with a Color equal to the same default.
 * Only the background also gets an alpha, taken from `bgOpacity`.
 */
package com.dalnetec.isptv.ui.login

import androidx.compose.ui.graphics.Color
import com.dalnetec.isptv.data.panel.BrandingConfig
import com.dalnetec.isptv.ui.theme.panelColor

/**
 * Paleta de colores + estilo de borde de la pantalla de Login, resuelta
 * desde BrandingConfig.
 * Campo nulo en el backend -> valor por defecto.
 */
data class LoginColors(
    val rounded: Boolean,
    val bg: Color,
    val text: Color,
    val labelFocus: Color,
    val inputBg: Color,
    val inputText: Color,
    val inputFocusBg: Color,
    val inputFocusText: Color,
    val btn: Color,
    val btnText: Color,
    val codeLabel: Color,
    val code: Color,
    val codeStatus: Color,
    val codeGen: Color,
    val regenBtn: Color,
    val regenText: Color,
    val demoBtn: Color,
    val demoBtnText: Color,
) {
    companion object {
        fun from(cfg: BrandingConfig): LoginColors {
            // `loginCustom` itself may be null; every lookup then takes its default, so the whole
            // default palette comes back.
            val lc = cfg.loginCustom
            // The background is parsed on its own so that the opacity can be applied to it
            // afterwards.
            val bg = panelColor(lc?.bgColor ?: "#000000", Color.Black)
            // The percentage is clamped before scaling: 80 gives 0.8f, 150 gives 1.0f and -5 gives
            // 0f.
            val op = (lc?.bgOpacity ?: 80).coerceIn(0, 100) / 100f
            // `rounded` is true when `borderStyle` is missing or exactly "rounded"
            // (case-sensitive); any other string yields false.
            return LoginColors(
                rounded = (lc?.borderStyle ?: "rounded") == "rounded",
                bg = bg.copy(alpha = op),
                text = panelColor(lc?.textColor ?: "#888888", Color(0xFF888888)),
                labelFocus = panelColor(lc?.labelFocusColor ?: "#FFFFFF", Color.White),
                inputBg = panelColor(lc?.inputBgColor ?: "#222222", Color(0xFF222222)),
                inputText = panelColor(lc?.inputTextColor ?: "#FFFFFF", Color.White),
                inputFocusBg = panelColor(lc?.inputFocusColor ?: "#444444", Color(0xFF444444)),
                inputFocusText = panelColor(lc?.inputFocusText ?: "#FFFFFF", Color.White),
                btn = panelColor(lc?.btnColor ?: "#5BA0E6", Color(0xFF5BA0E6)),
                btnText = panelColor(lc?.btnTextColor ?: "#FFFFFF", Color.White),
                codeLabel = panelColor(lc?.codeLabelColor ?: "#888888", Color(0xFF888888)),
                code = panelColor(lc?.codeColor ?: "#5BA0E6", Color(0xFF5BA0E6)),
                codeStatus = panelColor(lc?.codeStatusColor ?: "#AAB4C4", Color(0xFFAAB4C4)),
                codeGen = panelColor(lc?.codeGenColor ?: "#FFFF00", Color.Yellow),
                regenBtn = panelColor(lc?.regenBtnColor ?: "#000000", Color.Black),
                regenText = panelColor(lc?.regenTextColor ?: "#999999", Color(0xFF999999)),
                demoBtn = panelColor(lc?.demoBtnColor ?: "#10B981", Color(0xFF10B981)),
                demoBtnText = panelColor(lc?.demoBtnTextColor ?: "#FFFFFF", Color.White),
            )
        }
    }
}
