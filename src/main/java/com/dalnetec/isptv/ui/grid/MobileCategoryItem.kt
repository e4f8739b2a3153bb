/*
 * Draws one category as a rounded, clickable chip in a lazy list. Index i picks the category from
 * items, and it counts as selected when its id equals vm.selectedCatId. Selection switches text
 * color, font weight and background together. A click runs a MobileCategoryClick built from the
 * view model and that category.
 */
package com.dalnetec.isptv.ui.grid

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnetec.isptv.data.home.HomeCategory
import com.dalnetec.isptv.ui.details.NovaDark

internal class MobileCategoryItem(
    private val items: List<HomeCategory>,
    private val vm: GridViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val cat = items[i]
        val sel = cat.id == vm.selectedCatId
        Text(
            text = cat.name,
            color = if (sel) NovaDark else Color.White,
            fontSize = 13.sp,
            fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier =
                Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (sel) Color(0xFF00A8E1) else Color(0xFF1A2130))
                    .clickable(onClick = remember(vm, cat) { MobileCategoryClick(vm, cat) })
                    .padding(horizontal = 14.dp, vertical = 8.dp),
        )
    }
}
