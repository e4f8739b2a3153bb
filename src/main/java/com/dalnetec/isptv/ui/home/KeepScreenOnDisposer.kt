/*
 * Result of a disposable effect that clears the view's keep-screen-on flag when the effect is
 * disposed.
 */
package com.dalnetec.isptv.ui.home

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnDisposer(
    private val view: View,
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
