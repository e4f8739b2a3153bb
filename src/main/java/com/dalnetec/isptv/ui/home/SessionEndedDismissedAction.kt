/*
 * Callable that forwards each call to the view model's onSessionEndedDismissed.
 */
package com.dalnetec.isptv.ui.home

internal class SessionEndedDismissedAction(
    private val viewModel: HomeViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.onSessionEndedDismissed()
}
