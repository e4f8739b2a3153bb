package com.dalnetec.isptv.ui.login

import android.content.Context
import android.widget.EditText
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

/** Campo de texto de TV: el foco del D-pad no abre el teclado; lo abre OK (RokuField). */
class FieldEditText(context: Context) : EditText(context) {
    init { showSoftInputOnFocus = false }
}

/** Zoom lento de cada fondo del login mientras se muestra (9 s + el fundido). */
suspend fun animateBackgroundZoom(scale: Animatable<Float, AnimationVector1D>) {
    scale.snapTo(1f)
    scale.animateTo(1.12f, tween(10_400, easing = LinearEasing))
}
