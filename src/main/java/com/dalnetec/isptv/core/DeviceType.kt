package com.dalnetec.isptv.core

import android.annotation.SuppressLint
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings

// TV when the system reports a TV UI mode, Fire TV or leanback; otherwise a large
// landscape screen counts as TV and everything else as MOBILE.
fun Context.deviceType(): DeviceType {
    val uiModeType = (getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType
    val isLeanback = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    val isAmazonTv = packageManager.hasSystemFeature("amazon.hardware.fire_tv")

    if (
        uiModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
        isLeanback ||
        isAmazonTv
    ) {
        return DeviceType.TV
    }

    val config = resources.configuration
    val hasLandscapeShape = config.screenWidthDp > config.screenHeightDp
    val hasLargeEnoughScreen = config.smallestScreenWidthDp >= 480 || config.screenWidthDp >= 900

    return if (hasLandscapeShape && hasLargeEnoughScreen) DeviceType.TV else DeviceType.MOBILE
}

@SuppressLint("HardwareIds")
fun Context.deviceId(): String =
    Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"

fun deviceModel(): String {
    // Marketing name from the system properties, if the device sets one.
    val market = sequenceOf("ro.product.marketname", "ro.product.odm.marketname", "ro.product.vendor.marketname")
        .map { systemProp(it) }
        .firstOrNull { it.isNotBlank() }
        .orEmpty()
    if (market.isNotBlank()) return market

    val brand = Build.BRAND?.replaceFirstChar { it.uppercase() }.orEmpty()
    val model = Build.MODEL.orEmpty()
    // Prefix the brand unless the model already starts with it.
    val name = if (brand.isNotBlank() && !model.startsWith(brand, ignoreCase = true)) {
        "$brand $model"
    } else {
        model
    }
    return name.trim()
}

private fun systemProp(key: String): String = runCatching {
    Class.forName("android.os.SystemProperties")
        .getMethod("get", String::class.java)
        .invoke(null, key) as? String
}.getOrNull().orEmpty()

enum class DeviceType { TV, MOBILE }
