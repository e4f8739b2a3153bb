package com.dalnetec.isptv.ui.home

import androidx.navigation.NavController
import com.dalnetec.isptv.data.home.LiveChannel
import com.dalnetec.isptv.ui.navigation.Routes

/**
 * Abre el reproductor si el canal ya es el actual; si no, lo enfoca.
 */
internal class MobileHomeChannelClick(
    private val isCurrent: Boolean,
    private val navController: NavController,
    private val ch: LiveChannel,
    private val vm: HomeViewModel,
) : () -> Unit {

    override fun invoke() {
        // isCurrent is fixed when the object is built, so a new instance is needed whenever the
        // current channel changes.
        if (isCurrent) {
            navController.navigate(Routes.player("live", ch.id, vm.selectedCatId))
        } else {
            vm.onChannelFocused(ch)
        }
    }
}
