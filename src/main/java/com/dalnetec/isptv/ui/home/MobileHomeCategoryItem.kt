/*
 * Renders one category of a lazy list as a rounded pill, highlighted when its id equals the view
 * model's selectedCatId. Tapping the pill calls vm.selectCategory with that id.
 */
package com.dalnetec.isptv.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnetec.isptv.data.home.HomeCategory

internal class MobileHomeCategoryItem(
    private val items: List<Any>,
    private val vm: HomeViewModel,
    private val colors: HomeColors,
) {

    /**
     * Casts items[index] to HomeCategory, so any other type at that index throws
     * ClassCastException. The end padding comes before clip and background, so it leaves a 6dp gap
     * outside the pill. The last padding sits inside the background.
     */
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val cat = items[index] as HomeCategory
        val isSel = cat.id == vm.selectedCatId
        Text(
            text = cat.name,
            color = if (isSel) colors.tvFocusText else colors.tvText,
            fontSize = 12.sp,
            fontWeight = if (isSel) FontWeight.Bold else FontWeight.Normal,
            modifier = Modifier
                .padding(end = 6.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(if (isSel) colors.tvFocus else Color(0x14FFFFFF))
                .clickable { vm.selectCategory(cat.id) }
                .padding(horizontal = 12.dp, vertical = 6.dp),
        )
    }
}
