/*
 * Wraps the focus handling for one channel as a function object that passes each FocusState, along
 * with the captured model, channel, coroutine scope, state and requester, to handleChannelFocus.
 */
package com.dalnetec.isptv.ui.home

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import com.dalnetec.isptv.data.home.LiveChannel
import kotlinx.coroutines.CoroutineScope

internal class ChannelFocusAction(
    private val model: HomeViewModel,
    private val channel: LiveChannel,
    private val scope: CoroutineScope,
    private val state: MutableState<*>,
    private val requester: BringIntoViewRequester,
) : (FocusState) -> Any? {
    override fun invoke(focusState: FocusState): Any? = handleChannelFocus(model, channel, scope, state, requester, focusState)
}
