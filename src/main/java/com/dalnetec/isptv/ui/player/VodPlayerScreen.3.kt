package com.dalnetec.isptv.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnetec.isptv.R

/**
 * Lists track options; choosing a row or Auto only calls back and never calls onDismiss, so the
 * caller closes the dialog if needed.
 */
@Composable
private fun TrackDialog(
    title: String,
    options: List<VodTrackOption>,
    emptyText: String,
    onSelect: (VodTrackOption) -> Unit,
    onAuto: () -> Unit,
    autoLabel: String,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Color(0xFF10141B),
        titleContentColor = Color.White,
        textContentColor = Color(0xFFB6BFCE),
        title = { Text(title) },
        text = {
            if (options.isEmpty()) {
                // With no options, Auto and Cancel still show.
                Text(emptyText)
            } else {
                Column {
                    options.forEach { option ->
                        var focused by remember { mutableStateOf(false) }
                        val label = if (option.selected) "${option.label}   ✓" else option.label
                        Text(
                            text = label,
                            color = when {
                                // Focus wins over selection so dark text stays readable on the
                                // light highlight.
                                focused -> Color.Black
                                option.selected -> Color.White
                                else -> Color(0xFFB6BFCE)
                            },
                            fontWeight = if (option.selected) FontWeight.Bold else FontWeight.Normal,
                            fontSize = 15.sp,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 2.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(if (focused) Color(0xFFE9EDF2) else Color.Transparent)
                                .onFocusChanged { focused = it.isFocused }
                                .clickable { onSelect(option) }
                                .padding(horizontal = 12.dp, vertical = 9.dp)
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onAuto) { Text(autoLabel) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        }
    )
}
