package com.dalnetec.isptv.data.panel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Branding document from the panel. Every field is optional and falls back
 * to its default when the key is missing.
 */
@Serializable
data class BrandingConfig(
    val loginMode: String = "contlogin1",
    val demoEnabled: Boolean = false,
    val demoDuration: Int = 30,
    val dynamicBg: Boolean = true,
    val bgStatic: String = "",
    val loginBgImages: List<String> = emptyList(),
    val dynamicBgHome: Boolean = true,
    val bgStaticHome: String = "",
    val playerBg: String = "",
    val logoMenuPosition: String = "left",
    val loginLogoW: Int = 0,
    val loginLogoH: Int = 0,
    val contentLogoW: Int = 0,
    val contentLogoH: Int = 0,
    val homeLogoW: Int = 0,
    val homeLogoH: Int = 0,
    val sidebarBgColor: String = "#10141B",
    val sidebarBgOpacity: Int = 88,
    val sidebarTextColor: String = "#8A93A5",
    val tvTextColor: String = "#FFFFFF",
    val tvFocusColor: String = "#E9EDF2",
    val tvFocusTextColor: String = "#000000",
    val tvHeaderColor: String = "#00A8E1",
    val contentTextColor: String = "#CCCCCC",
    val accountLogoW: Int = 0,
    val accountLogoH: Int = 0,
    val sportsTitleColor: String = "#FFFFFF",
    val sportsFocusColor: String = "#E9EDF2",
    val sportsLogoW: Int = 0,
    val sportsLogoH: Int = 0,
    val moviesEnabled: Boolean = true,
    val seriesEnabled: Boolean = true,
    val sportsEnabled: Boolean = true,
    val logoutEnabled: Boolean = true,
    val homeLiveCategory: String = "",
    val homeTopChannels: List<String> = emptyList(),
    val loginPosition: String = "right",
    val loginCoverEnabled: Boolean = true,
    val introEnabled: Boolean = false,
    val introVideo: String = "",
    val tutorialEnabled: Boolean = true,
    val tutorialVideo: String = "",
    val offlineImage: String = "",
    val offlineVideo: String = "",
    val loginCustomMode: String = "default",
    val menuFocusColor: String = "#222A38",
    val menuFocusTextColor: String = "#FFFFFF",
    val sidebarFocusColor: String = "#E9EDF2",
    val sidebarFocusTextColor: String = "#FFFFFF",
    val loginCustom: LoginCustom? = null,
    val logo: String = "",
    val fondo: String = "",
    // These two keys are capitalised in the JSON.
    @SerialName("LogoMenu") val logoMenu: String = "",
    @SerialName("LogoLogin") val logoLogin: String = "",
    val servidores: List<Servidor> = emptyList(),
)
