/*
 * Renders one live channel row of a lazy list by its index, and a click opens that channel through
 * the nav controller.
 */
package com.dalnetec.isptv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.NavController
import com.dalnetec.isptv.data.home.LiveChannel

internal class ChannelItemContent(
    private val items: List<Any?>,
    private val firstChannelFocus: FocusRequester?,
    private val vm: HomeViewModel,
    private val colors: HomeColors,
    private val navController: NavController,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The cast throws if the item at this index is not a LiveChannel.
        val channel = items[index] as LiveChannel
        // Only the row at index 0 gets firstChannelFocus, and the click callback is remembered per
        // nav controller, channel and view model.
        ChannelRow(
            ch = channel,
            vm = vm,
            c = colors,
            onClick = remember(navController, channel, vm) { openChannelAction(navController, channel, vm) },
            focusRequester = if (index == 0) firstChannelFocus else null,
        )
    }
}
