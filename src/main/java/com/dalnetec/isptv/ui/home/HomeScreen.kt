/*
 * Builds the home screen. It creates the HomeViewModel from the App's repositories and session
 * store plus the device's low-RAM flag, and follows its navigation events. Once after login, it
 * shows the tutorial if the session store still flags it as pending. It then picks the TV or
 * mobile layout by device type and draws the shared overlays above either one. In the TV layout,
 * the sidebar lists categories and the session user, and a header row holds section and action
 * chips. The channel column sits beside a preview panel that reads vm.previewUrl,
 * vm.focusedChannel and vm.epg, while two focus requesters link the first channel and the selected
 * category for D-pad moves.
 */
package com.dalnetec.isptv.ui.home

import android.app.ActivityManager
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.dalnetec.isptv.App
import com.dalnetec.isptv.R
import com.dalnetec.isptv.core.DeviceType
import com.dalnetec.isptv.data.home.HomeCategory
import com.dalnetec.isptv.data.home.LiveChannel
import com.dalnetec.isptv.data.panel.BrandingConfig
import com.dalnetec.isptv.ui.details.NovaDark
import com.dalnetec.isptv.ui.navigation.Routes
import com.dalnetec.isptv.ui.theme.LocalBranding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first

/** Home: canales en vivo con su EPG y la vista previa; celular o TV según [deviceType]. */
@Composable
fun HomeScreen(deviceType: DeviceType, nav: NavController) {
    val context = LocalContext.current
    // The application context is cast to App, so the repositories and session store below come
    // from that single application object.
    val app = context.applicationContext as App
    // viewModel() calls this factory only when no HomeViewModel exists yet for the current owner.
    // The repositories and the lowRam flag are therefore captured once per ViewModel, not on every
    // recomposition.
    val vm: HomeViewModel = viewModel(factory = viewModelFactory {
        initializer {
            // The low-RAM flag is read from ActivityManager when the ViewModel is created and is
            // passed as the last constructor argument.
            val lowRam = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isLowRamDevice
            HomeViewModel(app.homeRepository, app.brandingRepository, app.sessionStore, app.tmdbRepository, app.contentRepository, lowRam)
        }
    })
    // Keyed on vm, so one collector runs per ViewModel instance and is cancelled when HomeScreen
    // leaves composition.
    LaunchedEffect(vm) {
        vm.nav.collect { dest ->
            when (dest) {
                // Popping HOME inclusively removes the ended session's home from the back stack,
                // so Back from login does not return to it.
                HomeNav.ToLogin -> nav.navigate(Routes.LOGIN) { popUpTo(Routes.HOME) { inclusive = true } }
            }
        }
    }
    // Tutorial pendiente tras el login: se muestra una sola vez y se borra la marca.
    LaunchedEffect(vm) {
        // first() reads a single value of the flag and stops. The flag is cleared before anything
        // is shown, so later launches read false. The flag is cleared even when no tutorial is
        // available, so it will not appear on a later visit either.
        if (app.sessionStore.pendingTutorial.first()) {
            app.sessionStore.setPendingTutorial(false)
            if (vm.tutorialAvailable) vm.showTutorial = true
        }
    }
    // Branding supplied through LocalBranding takes precedence; the ViewModel's config is used
    // only when none is provided.
    val cfg = LocalBranding.current ?: vm.cfg
    // HomeColors is rebuilt only when cfg changes, not on every recomposition.
    val colors = remember(cfg) { HomeColors.from(cfg) }
    Box(Modifier.fillMaxSize().background(NovaDark)) {
        if (deviceType == DeviceType.TV) TvHomeContent(vm, cfg, colors, nav) else MobileHomeContent(vm, cfg, colors, nav)
        // Drawn after the layout inside the same Box, so the overlays sit above both the TV and
        // the mobile content.
        HomeOverlays(vm, colors)
    }
}

/** Home de TV: barra lateral de categorías, cabecera con secciones y acciones, filas de canales y vista previa. */
@Composable
private fun TvHomeContent(vm: HomeViewModel, cfg: BrandingConfig, colors: HomeColors, nav: NavController) {
    // La vista previa corre sin tocar el control: la pantalla no se apaga mientras Home esté visible.
    val view = LocalView.current
    // Keyed on the view, so the flag is set again if the hosting view changes. The returned
    // disposer runs when the effect leaves composition.
    DisposableEffect(view) {
        view.keepScreenOn = true
        KeepScreenOnDisposer(view)
    }
    // Passed to every category item, and requested when focus leaves the channel list to the left.
    val selectedCatFocus = remember { FocusRequester() }
    val firstChannelFocus = remember { FocusRequester() }
    // El foco inicial va al primer canal, una sola vez (después lo mueve el usuario).
    var focusedOnce by remember { mutableStateOf(false) }
    // The key is a Boolean, so this reruns only when the list flips between empty and non-empty.
    // requestFocus throws if the requester is not attached yet; runCatching turns that into
    // focusedOnce staying false, so the next flip tries again. For example, channels load, the
    // request succeeds and focusedOnce becomes true; a later empty-to-filled reload then leaves
    // focus where the user put it.
    LaunchedEffect(vm.channels.isNotEmpty()) {
        if (!focusedOnce && vm.channels.isNotEmpty()) focusedOnce = runCatching { firstChannelFocus.requestFocus() }.isSuccess
    }
    Row(Modifier.fillMaxSize()) {
        Column(Modifier.width(190.dp).fillMaxHeight().background(colors.sidebarBg).padding(8.dp)) {
            // The logo height is half of homeLogoH, clamped to 28–56 dp, or 40 dp when homeLogoH
            // is null or not positive. For example, 150 gives 75 and is clamped to 56; 70 gives
            // 35; 40 gives 20 and is raised to 28.
            val logoH = (cfg.homeLogoH?.takeIf { it > 0 }?.let { (it / 2).coerceIn(28, 56) } ?: 40).dp
            // A blank logo URL falls back to the bundled drawable at the same height.
            if (cfg.logoMenu.isNotBlank()) {
                AsyncImage(model = cfg.logoMenu, contentDescription = null, contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxWidth().height(logoH))
            } else {
                Image(painter = painterResource(R.drawable.logologin), contentDescription = null, contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxWidth().height(logoH))
            }
            Spacer(Modifier.height(10.dp))
            val cats = vm.categories
            // weight(1f) gives the category list all the height left between the logo and the
            // account chip, which keeps the chip pinned to the bottom.
            LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                // Each row is keyed by its category id. Lazy lists require keys to be unique, so
                // two categories with the same id cannot be shown together.
                items(cats.size, key = ItemKeyAt({ (it as HomeCategory).id }, cats), contentType = ItemContentTypeAt(NullContentType, cats)) { i ->
                    CategoryItemContent(cats, vm, colors, selectedCatFocus).invoke(this, i)
                }
            }
            // La cuenta de la sesión, al pie: abre el panel con sus datos.
            val user by (LocalContext.current.applicationContext as App).sessionStore.user.collectAsState("")
            // The initial value "" hides the chip until the user flow emits a non-blank name.
            // Tapping the chip only sets vm.showAccount.
            if (user.isNotBlank()) TvChip(user, Icons.Default.AccountCircle, colors) { vm.showAccount = true }
        }
        // Takes all the width left after the 190 dp sidebar.
        Column(Modifier.weight(1f).fillMaxHeight()) {
            TvHeader(vm, cfg, colors, nav)
            Row(Modifier.fillMaxSize()) {
                val channels = vm.channels
                LazyColumn(
                    Modifier.weight(1f).fillMaxHeight().padding(horizontal = 8.dp)
                        // Volver a la izquierda desde los canales lleva a la categoría elegida.
                        .focusProperties {
                            // focusGroup makes the whole list one focus group, so onExit fires
                            // when focus leaves it. On a Left move, if the selected category
                            // accepts focus, the default move is cancelled and focus lands there
                            // instead of on the nearest item. If the request fails or throws, the
                            // normal focus search proceeds.
                            onExit = {
                                if (requestedFocusDirection == FocusDirection.Left &&
                                    runCatching { selectedCatFocus.requestFocus() }.getOrDefault(false)) cancelFocusChange()
                            }
                        }
                        .focusGroup(),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Rows are keyed by channel id. Every row gets firstChannelFocus, which is
                    // used for the one-time initial focus above.
                    items(channels.size, key = IndexedItemKey({ _, ch -> (ch as LiveChannel).id }, channels), contentType = IndexedNullContentType(channels)) { i ->
                        ChannelItemContent(channels, firstChannelFocus, vm, colors, nav).invoke(this, i)
                    }
                }
                // The preview has a fixed width of 320 dp; the channel list takes the rest of the
                // row.
                TvPreview(vm, cfg, colors, Modifier.width(320.dp).fillMaxHeight().padding(end = 12.dp))
            }
        }
    }
}

/** Cabecera de TV: las mismas secciones y acciones que la del celular, con foco visible. */
@Composable
private fun TvHeader(vm: HomeViewModel, cfg: BrandingConfig, c: HomeColors, nav: NavController) {
    // Optional chips appear only when their config flag is on, and the tutorial chip only when vm
    // reports one. The spacer item separates the labelled sections from the icon-only actions.
    LazyRow(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        item { TvChip("Guía TV", Icons.Default.LiveTv, c) { nav.navigate("timegrid") } }
        if (cfg.moviesEnabled) item { TvChip("Películas", Icons.Default.Movie, c) { nav.navigate(Routes.grid("movies")) } }
        if (cfg.seriesEnabled) item { TvChip("Series", Icons.Default.Tv, c) { nav.navigate(Routes.grid("series")) } }
        if (cfg.sportsEnabled) item { TvChip("Deportes", Icons.Default.SportsSoccer, c) { nav.navigate("sports") } }
        if (vm.tutorialAvailable) item { TvChip("Tutorial", Icons.Default.PlayCircle, c) { vm.showTutorial = true } }
        item { Spacer(Modifier.width(16.dp)) }
        // With text = false, only the icon is drawn, and the label remains its content
        // description.
        item { TvChip("Buscar", Icons.Default.Search, c, text = false) { nav.navigate("search") } }
        item { TvChip("Mis Favoritos", Icons.Default.Star, c, text = false) { nav.navigate("mylist") } }
        item { TvChip("Mi Cuenta", Icons.Default.Person, c, text = false) { nav.navigate("settings") } }
        item { TvChip("Actualizar", Icons.Default.Refresh, c, text = false, onClick = vm::startUpdate) }
        // This opens a confirmation by setting showLogoutConfirm instead of logging out directly.
        // The red tint applies only while the chip is unfocused.
        if (cfg.logoutEnabled) item { TvChip("Cerrar sesión", Icons.AutoMirrored.Filled.Logout, c, text = false, tint = Color(0xFFFF6B6B)) { vm.showLogoutConfirm = true } }
    }
}

/**
 * A focusable pill whose focus state is kept locally. When focused, the background switches to
 * tvFocus and the icon and text switch to tvFocusText. The tint parameter affects only the
 * unfocused icon, and the unfocused text is always white.
 */
@Composable
private fun TvChip(label: String, icon: ImageVector, c: HomeColors, text: Boolean = true, tint: Color = c.tvHeader, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    // Padding and clip come before the background, so the rounded highlight is inset from its
    // neighbours. onFocusChanged is placed before clickable so that it observes the focus of the
    // focusable node that clickable creates.
    Row(
        Modifier.padding(end = 6.dp).clip(RoundedCornerShape(18.dp))
            .background(if (focused) c.tvFocus else Color(0x1FFFFFFF))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = if (text) 12.dp else 8.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = label, modifier = Modifier.size(18.dp), tint = if (focused) c.tvFocusText else tint)
        if (text) {
            Spacer(Modifier.width(6.dp))
            Text(label, color = if (focused) c.tvFocusText else Color.White, fontSize = 13.sp)
        }
    }
}

/** Vista previa de TV: el canal con foco en el minirreproductor, con su programa actual y el siguiente. */
@Composable
private fun TvPreview(vm: HomeViewModel, cfg: BrandingConfig, c: HomeColors, modifier: Modifier) {
    // The mini player is always drawn, even with no focused channel. The early returns below only
    // skip the text.
    Column(modifier) {
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(8.dp))) {
            MiniPlayer(vm.previewUrl, cfg.playerBg, Modifier.fillMaxSize(), cfg.offlineImage)
        }
        val ch = vm.focusedChannel ?: return@Column
        // The guide entry is looked up by channel id; null means there is no guide entry for this
        // channel.
        val epg = vm.epg[ch.id]
        Spacer(Modifier.height(10.dp))
        Text(ch.name, color = c.tvHeader, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A missing entry or a blank title hides every guide line, including the time and the
        // description.
        if (epg == null || epg.title.isBlank()) return@Column
        // The formatter uses the device locale and is created anew on each composition.
        val hhmm = SimpleDateFormat("HH:mm", Locale.getDefault())
        Text(epg.title, color = c.tvText, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // start and stop are in seconds and are multiplied by 1000 to make millisecond Dates. The
        // time range is shown only when stop is after start.
        if (epg.stop > epg.start) {
            Text("${hhmm.format(Date(epg.start * 1000))} - ${hhmm.format(Date(epg.stop * 1000))}", color = c.sidebarText, fontSize = 12.sp)
        }
        if (epg.desc.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            // The description is dimmed to 75 % alpha and cut at four lines.
            Text(epg.desc, color = c.tvText.copy(alpha = 0.75f), fontSize = 12.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
        }
    }
}
