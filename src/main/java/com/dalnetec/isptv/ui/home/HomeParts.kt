/*
 * Holds shared pieces of the Home screen. It defines the navigation, session-end and update-row
 * types, and small builders for category and channel actions. It also has the channel rows for
 * phone and TV and the TV sidebar category item. A TV channel row sends each focus change through
 * ChannelFocusAction to handleChannelFocus. That function stores the row's focus flag, tells the
 * view model which channel is focused and scrolls the row into view. Channel texts read the view
 * model's epg map, and TV rows also read its art map.
 */
package com.dalnetec.isptv.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.dalnetec.isptv.data.home.HomeCategory
import com.dalnetec.isptv.data.home.LiveChannel
import com.dalnetec.isptv.ui.navigation.Routes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The only navigation target defined here is the login screen.
 */
sealed interface HomeNav { data object ToLogin : HomeNav }

/** Por qué terminó la sesión dentro del Home. */
enum class SessionEndReason { DEACTIVATED, DEMO_EXPIRED }

/**
 * LOADING shows a spinner, DONE shows the count and ERROR shows an error label in the update
 * dialog.
 */
enum class UpdateRowState { LOADING, DONE, ERROR }

/** Una fila del diálogo de actualización: su estado y cuántos elementos trajo. */
data class UpdateRow(val state: UpdateRowState = UpdateRowState.LOADING, val count: Int = 0)

/** Foco en una categoría de TV: cambio diferido (el D-pad puede estar solo pasando). */
internal fun focusCategoryAction(vm: HomeViewModel, category: HomeCategory): () -> Unit = { vm.onCategoryFocused(category.id) }

/** OK o pulsación larga sobre una categoría: la abre ya, sin esperar. */
internal fun openCategoryAction(vm: HomeViewModel, category: HomeCategory): () -> Unit = { vm.selectCategory(category.id) }

/**
 * The route uses selectedCatId as it is at click time, since the lambda reads it only when
 * invoked.
 */
internal fun openChannelAction(navController: NavController, channel: LiveChannel, vm: HomeViewModel): () -> Unit =
    { navController.navigate(Routes.player("live", channel.id, vm.selectedCatId)) }

/** Fila de canal con foco: arma la vista previa y la trae a la vista. */
@Suppress("UNCHECKED_CAST")
internal fun handleChannelFocus(
    model: HomeViewModel,
    channel: LiveChannel,
    scope: CoroutineScope,
    state: MutableState<*>,
    requester: BringIntoViewRequester,
    focusState: FocusState,
): Any? {
    (state as MutableState<Boolean>).value = focusState.isFocused
    // The state must hold a Boolean, because the unchecked cast above writes one. When focus is
    // lost, only the flag is cleared and null is returned.
    if (!focusState.isFocused) return null
    // Skipped when this channel is already the focused one, so regaining focus does not rebuild
    // its preview.
    if (model.focusedChannel?.id != channel.id) model.onChannelFocused(channel)
    // Scrolls the row into view in the row's coroutine scope and returns that job.
    return scope.launch { requester.bringIntoView() }
}

@Composable
internal fun logoutIcon() {
    Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Cerrar sesión", tint = Color(0xFFFF6B6B))
}

/** Canal de la lista del celular: primer toque lo enfoca (vista previa), el segundo lo abre. */
@Composable
internal fun LazyItemScope.channelItem(items: List<LiveChannel>, vm: HomeViewModel, navController: NavController, colors: HomeColors, index: Int) {
    // index must be within items.
    val ch = items[index]
    // This row is the current one when its id equals the view model's focused channel id; it then
    // gets the focus colors.
    val current = vm.focusedChannel?.id == ch.id
    // Rebuilt only when current, the channel or the view model changes, so the click handler
    // always matches whether the row is current.
    val onClick = remember(current, ch, vm) { MobileHomeChannelClick(current, navController, ch, vm) }
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
            .background(if (current) colors.tvFocus else Color(0x14FFFFFF))
            .clickable(onClick = onClick).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChannelLogo(ch, 40.dp)
        Spacer(Modifier.width(10.dp))
        ChannelTexts(ch, vm, if (current) colors.tvFocusText else colors.tvText)
    }
}

@Composable
private fun ChannelLogo(ch: LiveChannel, size: androidx.compose.ui.unit.Dp) {
    AsyncImage(model = ch.logo, contentDescription = null, contentScale = ContentScale.Fit,
        modifier = Modifier.size(size).clip(RoundedCornerShape(6.dp)).background(Color(0x22FFFFFF)))
}

@Composable
private fun ChannelTexts(ch: LiveChannel, vm: HomeViewModel, color: Color) {
    Column {
        Text(ch.name, color = color, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A missing entry or one that is not loaded shows the loading text. A loaded entry with a
        // blank title shows "no information", and otherwise the current title shows.
        val epg = vm.epg[ch.id]
        val now = when {
            epg == null || !epg.loaded -> "Cargando guía..."
            epg.title.isBlank() -> "Sin información de programación"
            else -> epg.title
        }
        Text(now, color = color.copy(alpha = 0.75f), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The "Después" line appears only when a next program is known.
        if (epg != null && epg.next.isNotBlank()) {
            Text("Después: ${epg.next}", color = color.copy(alpha = 0.55f), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Categoría de la barra lateral de TV. */
@Composable
internal fun CategoryItem(
    category: HomeCategory,
    selected: Boolean,
    c: HomeColors,
    focusRequester: FocusRequester?,
    onFocused: () -> Unit,
    onOpen: () -> Unit,
) {
    val focused = remember { mutableStateOf(false) }
    // Focus wins over selection; a selected but unfocused item gets a 25% tint of the focus color.
    val bg = when { focused.value -> c.sidebarFocus; selected -> c.sidebarFocus.copy(alpha = 0.25f); else -> Color.Transparent }
    // onFocused runs every time the item gains focus, not only the first time. Both a click and a
    // long click call onOpen.
    Text(
        category.name,
        color = if (focused.value) c.sidebarFocusText else if (selected) c.tvText else c.sidebarText,
        fontSize = 14.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        maxLines = 1, overflow = TextOverflow.Ellipsis,
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .clip(RoundedCornerShape(8.dp)).background(bg)
            .onFocusChanged { focused.value = it.isFocused; if (it.isFocused) onFocused() }
            .combinedClickable(onClick = onOpen, onLongClick = onOpen)
            .padding(horizontal = 14.dp, vertical = 9.dp),
    )
}

/** Fila de canal de TV: logo, nombre, programa actual y siguiente, y el arte TMDB del programa. */
@Composable
internal fun ChannelRow(
    ch: LiveChannel,
    vm: HomeViewModel,
    c: HomeColors,
    onClick: () -> Unit,
    focusRequester: FocusRequester?,
) {
    val focused = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val bring = remember { BringIntoViewRequester() }
    // Remembered per view model and channel; it captures this row's scope, focus flag and
    // bring-into-view requester.
    val onFocus = remember(vm, ch) { ChannelFocusAction(vm, ch, scope, focused, bring) }
    val active = focused.value
    // A thin border marks the view model's focused channel while the row itself lacks focus, for
    // example after focus moves to the sidebar.
    Row(
        Modifier.fillMaxWidth().height(64.dp)
            .bringIntoViewRequester(bring)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .clip(RoundedCornerShape(8.dp))
            .background(if (active) c.tvFocus else Color(0x0FFFFFFF))
            .then(if (vm.focusedChannel?.id == ch.id && !active) Modifier.border(1.dp, c.tvHeader, RoundedCornerShape(8.dp)) else Modifier)
            .onFocusChanged { onFocus(it) }
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        ChannelLogo(ch, 44.dp)
        Spacer(Modifier.width(12.dp))
        Box(Modifier.weight(1f)) { ChannelTexts(ch, vm, if (active) c.tvFocusText else c.tvText) }
        // The art thumbnail appears only when there is an entry for this channel; the backdrop is
        // used, or the poster when the backdrop is blank.
        vm.art[ch.id]?.let { art ->
            AsyncImage(model = art.backdrop.ifBlank { art.poster }, contentDescription = art.title, contentScale = ContentScale.Crop,
                modifier = Modifier.size(86.dp, 48.dp).clip(RoundedCornerShape(6.dp)))
        }
    }
}
