/*
 * Requests focus on the item before idx, and does nothing when idx is 0 or that requester is
 * missing.
 */
package com.dalnetec.isptv.ui.grid

import androidx.compose.ui.focus.FocusRequester

internal class RequestPreviousFocus(
    private val itemFrs: List<FocusRequester>,
    private val idx: Int,
) : (() -> Unit) {
    override fun invoke() {
        itemFrs.getOrNull(idx - 1)?.requestFocus()
    }
}
