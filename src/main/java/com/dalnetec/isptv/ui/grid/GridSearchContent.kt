package com.dalnetec.isptv.ui.grid

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.dalnetec.isptv.ui.details.NovaTextDim

/**
 * Always calls inner, so the text field's own content stays composed; the placeholder is only
 * added while the query is empty.
 */
internal class GridSearchContent(
    private val vm: GridViewModel,
) : @Composable (@Composable () -> Unit) -> Unit {
    @Composable
    override fun invoke(inner: @Composable () -> Unit) {
        // Placeholder shown while the query is empty, drawn beneath the text field content
        if (vm.query.isEmpty()) Text("Buscar...", color = NovaTextDim, fontSize = 14.sp)
        inner()
    }
}
