/*
 * Draws the login screen: a rotating full-screen background, a darkening gradient, a login card
 * with manual, activation-code and demo options, and modal dialogs driven by the view model.
 * LoginScreen reads branding from LoginViewModel and decides the layout. LoginBackground picks the
 * image list, cycles through it, and reports the current backdrop through a callback. That
 * callback feeds tmdbFocus, which decides whether a poster cover or a front logo is drawn beside
 * the card. The card's fields write back into vm.user and vm.pass. Navigation and dialogs are
 * driven only by vm.nav and vm.dialog.
 */
package com.dalnetec.isptv.ui.login

import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.dalnetec.isptv.App
import com.dalnetec.isptv.R
import com.dalnetec.isptv.core.DeviceType
import com.dalnetec.isptv.core.deviceId
import com.dalnetec.isptv.core.deviceModel
import com.dalnetec.isptv.data.panel.BrandingConfig
import com.dalnetec.isptv.data.tmdb.TmdbBackdrop
import com.dalnetec.isptv.ui.navigation.Routes
import kotlinx.coroutines.delay

/**
 * Entry composable for the login route; the deviceType argument alone decides between the TV
 * layout and the phone layout.
 */
@Composable
fun LoginScreen(deviceType: DeviceType, navController: NavController) {
    val context = LocalContext.current
    // The application object supplies every repository and the session store the view model needs,
    // so the context must belong to an App instance.
    val app = context.applicationContext as App
    // The factory runs only when no LoginViewModel exists yet for this owner, so recompositions
    // reuse the same instance and its state.
    val vm: LoginViewModel = viewModel(
        factory = viewModelFactory {
            initializer { LoginViewModel(app.brandingRepository, app.authRepository, app.sessionStore, context.deviceId(), deviceModel(), app.homeRepository, app.contentRepository) }
        },
    )
    // Keyed on vm, so collection starts once per view model and is not restarted on recomposition.
    LaunchedEffect(vm) {
        // Navigating home pops the login route inclusively, so pressing back from home does not
        // return to this screen.
        vm.nav.collect { dest ->
            when (dest) {
                is LoginNav.Home -> navController.navigate(Routes.HOME) { popUpTo(Routes.LOGIN) { inclusive = true } }
            }
        }
    }

    // All branding decisions below read this single config snapshot; colors are rebuilt only when
    // cfg changes.
    val cfg = vm.cfg
    val colors = remember(cfg) { LoginColors.from(cfg) }
    val isTv = deviceType == DeviceType.TV
    val position = cfg.loginPosition
    // Backdrops are fetched only when dynamic backgrounds are on and the panel supplied no fixed
    // login images; configured images always win.
    val dynamicOn = cfg.dynamicBg && cfg.loginBgImages.isEmpty()
    // Keyed on dynamicOn, so the fetch reruns only when that flag flips; while it is off the list
    // stays empty.
    val tmdbItems by produceState<List<TmdbBackdrop>>(initialValue = emptyList(), dynamicOn) {
        if (dynamicOn) value = app.tmdbRepository.loginBackdrops()
    }
    // Holds the backdrop currently on screen, as reported by LoginBackground; it is null whenever
    // the background is not built from backdrops.
    var tmdbFocus by remember { mutableStateOf<TmdbBackdrop?>(null) }
    val focusedTmdb = tmdbFocus
    // Only a non-null backdrop allows the side cover, so showCover below can never be true while
    // focusedTmdb is null.
    val hasBackdrops = focusedTmdb != null
    // Tarjeta + posición: SOLO en TV. En celular la tarjeta siempre centrada.
    val boxPosition = if (isTv) position else "center"

    // The gradient is keyed on the raw position, and its darker end sits on the card's side. For
    // example, "left" starts at alpha CC and fades to 33, so text over the card keeps contrast
    // while the opposite side shows more image.
    val gradient = when (position) {
        "center" -> listOf(Color(0x66000000), Color(0x66000000))
        "left" -> listOf(Color(0xCC000000), Color(0x33000000))
        else -> listOf(Color(0x33000000), Color(0xCC000000))
    }

    // On TV the card has a fixed width. On a phone it takes 88% of the screen width, capped at
    // 360dp: a 400dp screen gives 352dp, and a 480dp screen gives 422dp, capped to 360dp.
    val boxWidth = if (isTv) 260.dp else (LocalConfiguration.current.screenWidthDp.dp * 0.88f).coerceAtMost(360.dp)
    // The cover needs a free side, so it never shows when the card is centered, on phones, when
    // disabled, or before any backdrop is focused.
    val showCover = isTv && cfg.loginCoverEnabled && boxPosition != "center" && hasBackdrops

    // The black base shows through whenever LoginBackground finds no image to draw.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The lambda receives each backdrop the rotation lands on, which recomposes the cover and
        // the front logo.
        LoginBackground(cfg, tmdbItems) { tmdbFocus = it }
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(gradient)))

        // Children are placed left to right. The card sits between an optional left filler and an
        // optional right filler, and each filler is either the cover or a weighted spacer that
        // pushes the card to one side.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = if (isTv) 60.dp else 16.dp, vertical = 24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Lado izquierdo
            when {
                // When centered, showCover is false and the spacer branch is skipped, so nothing
                // sits to the left of the card.
                boxPosition == "right" || boxPosition == "center" -> {
                    // The non-null assertion holds because showCover already required
                    // hasBackdrops.
                    if (showCover) TmdbCover(focusedTmdb!!, Modifier.weight(1f))
                    else if (boxPosition != "center") Spacer(Modifier.weight(1f))
                }
            }
            // When centered, this wrapper takes all remaining width and centers the card in it.
            // Otherwise it wraps the card and the weighted filler takes the rest.
            Box(Modifier.then(if (boxPosition == "center") Modifier.weight(1f) else Modifier), contentAlignment = Alignment.Center) {
                Box(Modifier.align(Alignment.Center)) {
                    LoginBox(vm, cfg, colors, isTv, boxWidth)
                }
            }
            // Lado derecho
            when {
                // Mirror of the left-side logic: with the card on the left, the filler goes after
                // it.
                boxPosition == "left" -> {
                    if (showCover) TmdbCover(focusedTmdb!!, Modifier.weight(1f))
                    else Spacer(Modifier.weight(1f))
                }
            }
        }

        // Logo frontal de la película SOLO cuando NO hay portada (la portada ya lo muestra)
        val frontLogo = focusedTmdb?.logo
        // Appears only on TV with the cover disabled, and only if the focused backdrop has a
        // non-blank logo; in every other case the logo is either shown by the cover or absent.
        if (isTv && !cfg.loginCoverEnabled && !frontLogo.isNullOrBlank()) {
            // The logo goes to the bottom corner opposite the card. A card on the left puts it
            // bottom-right, a card on the right puts it bottom-left, and anything else centers it.
            val al = when (position) {
                "left" -> Alignment.BottomEnd
                "right" -> Alignment.BottomStart
                else -> Alignment.BottomCenter
            }
            AsyncImage(
                model = frontLogo,
                contentDescription = null,
                modifier = Modifier.align(al).padding(48.dp).size(320.dp, 130.dp),
                contentScale = ContentScale.Fit,
            )
        }
    }

    // Dialogs are composed after the main content, each as its own window, so they overlay
    // everything above.
    LoginDialogs(vm)
}

/**
 * Chooses which background images to show, rotates through them every nine seconds with a
 * crossfade, and reports the matching backdrop to the caller.
 */
@Composable
private fun LoginBackground(
    cfg: BrandingConfig,
    tmdbItems: List<TmdbBackdrop>,
    onTmdbFocus: (TmdbBackdrop?) -> Unit,
) {
    // True only when the background really is built from backdrops: dynamic mode is on, no fixed
    // images exist, and the fetch returned items.
    val tmdb = cfg.dynamicBg && cfg.loginBgImages.isEmpty() && tmdbItems.isNotEmpty()
    // The image source is chosen by priority: fixed login images first, then backdrop images, then
    // bgStatic, then fondo. A blank value is skipped, and ifBlank { null } makes the list empty
    // when both of the last two are blank.
    val urls = when {
        cfg.loginBgImages.isNotEmpty() -> cfg.loginBgImages
        tmdb -> tmdbItems.map { it.backdrop }
        else -> listOfNotNull(cfg.bgStatic.ifBlank { cfg.fondo.ifBlank { null } })
    }
    // With no image, the caller is told that no backdrop is focused and nothing is drawn, so the
    // black base stays visible.
    if (urls.isEmpty()) { onTmdbFocus(null); return }

    // Keyed on urls, so a new image list restarts the rotation at the first image.
    var index by remember(urls) { mutableIntStateOf(0) }
    // Restarts whenever the list or the backdrop mode changes, and reports the first backdrop
    // right away so the cover appears without waiting for the first tick.
    LaunchedEffect(urls, tmdb) {
        onTmdbFocus(if (tmdb) tmdbItems.getOrNull(0) else null)
        // A single image never rotates; the effect ends after reporting it.
        if (urls.size <= 1) return@LaunchedEffect
        delay(9_000)
        while (true) {
            // The index wraps modulo the list size. With three images it goes 0, 1, 2, 0, and so
            // on.
            index = (index + 1) % urls.size
            // Because the backdrop list and urls come from the same items in the same order, the
            // same index picks the matching backdrop; in other modes the report is null.
            onTmdbFocus(if (tmdb) tmdbItems.getOrNull(index) else null)
            delay(9_000)
        }
    }
    // Each index change crossfades over 1400ms between the old image and the new one.
    Crossfade(targetState = index, animationSpec = tween(1400), label = "kenburns") { i ->
        val scale = remember { Animatable(1f) }
        // Each crossfade child owns its own scale animatable starting at 1, so an incoming image
        // begins its zoom fresh while the outgoing one keeps its own.
        LaunchedEffect(i) { animateBackgroundZoom(scale) }
        // getOrNull guards against an index left over from a longer list during the frame in which
        // urls changes.
        AsyncImage(
            model = urls.getOrNull(i),
            contentDescription = null,
            modifier = Modifier.fillMaxSize().graphicsLayer { scaleX = scale.value; scaleY = scale.value },
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * Side cover for TV: the title art on top, with the poster below it, centered vertically in the
 * weighted column.
 */
@Composable
private fun TmdbCover(tmdb: TmdbBackdrop, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        // The logo image takes priority over the plain title; a backdrop with neither shows only
        // the poster.
        if (tmdb.logo.isNotBlank()) {
            AsyncImage(model = tmdb.logo, contentDescription = null, modifier = Modifier.size(300.dp, 90.dp), contentScale = ContentScale.Fit)
            Spacer(Modifier.height(18.dp))
        } else if (tmdb.title.isNotBlank()) {
            Text(tmdb.title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(18.dp))
        }
        // A blank poster leaves the cover with only the logo or the title.
        if (tmdb.poster.isNotBlank()) {
            AsyncImage(
                model = tmdb.poster,
                contentDescription = null,
                modifier = Modifier.size(250.dp, 375.dp).shadow(24.dp, shape = RoundedCornerShape(14.dp)).clip(RoundedCornerShape(14.dp)),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * Builds the card: a logo, then any mix of manual login, activation code and demo button, each
 * shown by a flag from the view model.
 */
@Composable
private fun LoginBox(vm: LoginViewModel, cfg: BrandingConfig, colors: LoginColors, isTv: Boolean, boxWidth: Dp) {
    // The scroll keeps every section reachable when the enabled sections are taller than the
    // available height. Padding is applied before the scroll, so it stays fixed around the
    // scrolling content.
    Column(
        modifier = Modifier
            .width(boxWidth)
            .clip(if (colors.rounded) RoundedCornerShape(16.dp) else RoundedCornerShape(0.dp))
            .background(colors.bg)
            .padding(horizontal = if (isTv) 20.dp else 22.dp)
            .padding(top = if (isTv) 25.dp else 20.dp, bottom = if (isTv) 40.dp else 20.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // Logo de tamaño FIJO según loginLogoW/loginLogoH.
        val logoUrl = cfg.logoLogin.ifBlank { cfg.logo }
        // Panel sizes are halved into dp and fall back to defaults when they are zero or negative.
        // The width default of 440 gives 220dp; integer division drops odd halves, so 441 also
        // gives 220dp.
        val lw = ((if (cfg.loginLogoW > 0) cfg.loginLogoW else 440) / 2).dp
        // Height is capped at 320 before halving, so the logo is never taller than 160dp. The
        // default of 300 gives 150dp.
        val lh = ((if (cfg.loginLogoH > 0) cfg.loginLogoH else 300).coerceAtMost(320) / 2).dp
        // Keeps 20dp clear on each side of the card. With the 260dp TV card the cap is 220dp, so a
        // panel width of 600 (300dp) is drawn at 220dp.
        val capped = if (lw > boxWidth - 40.dp) boxWidth - 40.dp else lw
        // TV uses the computed fixed size. Phones ignore the panel sizes and use the full card
        // width at 120dp high.
        val logoMod = if (isTv) Modifier.width(capped).height(lh)
        else Modifier.fillMaxWidth().height(120.dp)
        if (logoUrl.isNotBlank()) {
            AsyncImage(model = logoUrl, contentDescription = null, modifier = logoMod, contentScale = ContentScale.Fit)
        } else {
            // The bundled drawable is used only when both the login logo URL and the general logo
            // URL are blank.
            Image(painterResource(R.drawable.logologin), contentDescription = null, modifier = logoMod, contentScale = ContentScale.Fit)
        }

        Spacer(Modifier.height(if (isTv) 2.dp else 14.dp))

        // The three requesters chain focus from user to password to the login button. They are
        // remembered, so they survive recomposition while the manual section is shown.
        if (vm.showManual) {
            val fUser = remember { FocusRequester() }
            val fPass = remember { FocusRequester() }
            val fLogin = remember { FocusRequester() }

            // The user field moves forward to the password field and has no previous target.
            RokuField("Usuario", vm.user, { vm.user = it }, colors, RoundedCornerShape(if (colors.rounded) 8.dp else 0.dp), isTv = isTv, icon = Icons.Default.Person, focusRequester = fUser, nextFocus = fPass)
            Spacer(Modifier.height(if (isTv) 4.dp else 12.dp))
            // The password field links both ways, down to the login button and up to the user
            // field.
            RokuField("Contraseña", vm.pass, { vm.pass = it }, colors, RoundedCornerShape(if (colors.rounded) 8.dp else 0.dp), isPassword = true, isTv = isTv, icon = Icons.Default.Lock, focusRequester = fPass, nextFocus = fLogin, prevFocus = fUser)
            Spacer(Modifier.height(if (isTv) 5.dp else 16.dp))
            // The login button carries fLogin, so Next or Done on the password field lands focus
            // here.
            Button(
                onClick = { vm.onLoginClicked() },
                modifier = Modifier.fillMaxWidth().height(if (isTv) 23.dp else 44.dp).focusRequester(fLogin),
                shape = RoundedCornerShape(if (colors.rounded) 8.dp else 0.dp),
                colors = ButtonDefaults.buttonColors(containerColor = colors.btn, contentColor = colors.btnText),
                contentPadding = PaddingValues(0.dp),
            ) { Text("Iniciar Sesión", fontSize = if (isTv) 11.sp else 14.sp, fontWeight = FontWeight.Bold) }
        }

        // The "o" separator appears only when both the manual form and the code section are
        // visible.
        if (vm.showManual && vm.showCode) {
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                HorizontalDivider(modifier = Modifier.weight(1f), color = colors.text.copy(alpha = .35f))
                Text("  o  ", color = colors.text, fontSize = 12.sp)
                HorizontalDivider(modifier = Modifier.weight(1f), color = colors.text.copy(alpha = .35f))
            }
            Spacer(Modifier.height(16.dp))
        }

        if (vm.showCode) {
            Text("CÓDIGO DE ACTIVACIÓN", color = colors.codeLabel, fontSize = 12.sp, letterSpacing = 1.sp)
            Spacer(Modifier.height(4.dp))
            Text(vm.codeUi.code, color = colors.code, fontSize = 32.sp, fontWeight = FontWeight.Bold, letterSpacing = 4.sp)
            // GENERATING and NORMAL take their colors from branding; SUCCESS and ERROR use fixed
            // green and red regardless of branding.
            val codeColor = when (vm.codeUi.tone) {
                CodeTone.GENERATING -> colors.codeGen
                CodeTone.SUCCESS -> Color(0xFF00FF00)
                CodeTone.ERROR -> Color(0xFFFF5252)
                CodeTone.NORMAL -> colors.codeStatus
            }
            Text(vm.codeUi.status, color = codeColor, fontSize = 13.sp)
            Spacer(Modifier.height(12.dp))
            // Requests a new activation code from the view model; the code text and status above
            // update from vm.codeUi.
            Button(
                onClick = { vm.generateCode() },
                modifier = Modifier.fillMaxWidth().height(40.dp),
                shape = RoundedCornerShape(if (colors.rounded) 8.dp else 0.dp),
                colors = ButtonDefaults.buttonColors(containerColor = colors.regenBtn, contentColor = colors.regenText),
            ) { Text("Regenerar código") }
        }

        if (vm.showDemo) {
            Spacer(Modifier.height(12.dp))
            // While the demo request runs, the label switches to the busy text; the click still
            // goes to onDemoClicked.
            Button(
                onClick = { vm.onDemoClicked() },
                modifier = Modifier.fillMaxWidth().height(44.dp),
                shape = RoundedCornerShape(if (colors.rounded) 8.dp else 0.dp),
                colors = ButtonDefaults.buttonColors(containerColor = colors.demoBtn, contentColor = colors.demoBtnText),
            ) { Text(if (vm.demoButtonBusy) "Verificando..." else "DEMO GRATIS", fontSize = 14.sp, fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * Single labeled input row. On TV it wraps a native EditText so D-pad keys and the system keyboard
 * can be handled directly; on phones it uses BasicTextField. In both cases edits go out through
 * onChange and the displayed text comes from value.
 */
@Composable
private fun RokuField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    colors: LoginColors,
    shape: RoundedCornerShape,
    isPassword: Boolean = false,
    isTv: Boolean = false,
    icon: ImageVector? = null,
    focusRequester: FocusRequester? = null,
    nextFocus: FocusRequester? = null,
    prevFocus: FocusRequester? = null,
) {
    // Local focus flag set by whichever input is active; it recolors the label and the row
    // background.
    var focused by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(label, color = if (focused) colors.labelFocus else colors.text, fontSize = if (isTv) 10.sp else 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = if (isTv) 3.dp else 4.dp))
        // On TV the row is not clipped, so the rounded shape applies only on phones.
        Row(
            modifier = Modifier.fillMaxWidth().height(if (isTv) 20.dp else 40.dp)
                .then(if (isTv) Modifier else Modifier.clip(shape))
                .background(if (focused) colors.inputFocusBg else colors.inputBg)
                .padding(start = if (isTv) 5.dp else 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) {
                Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(12.dp), tint = colors.inputText)
                Spacer(Modifier.width(if (isTv) 3.dp else 8.dp))
            }
            Box(Modifier.weight(1f).padding(end = 6.dp), contentAlignment = Alignment.TopStart) {
                // The AndroidView factory runs once per field instance. Later value changes reach
                // the view only through update below.
                if (isTv) {
                    // TV: EditText nativo con navegación por D-pad.
                    AndroidView(
                        factory = { ctx ->
                            FieldEditText(ctx).apply {
                                // Removing the native background and padding lets the Compose
                                // row's background and padding define the look.
                                background = null
                                setPadding(0, 0, 0, 0)
                                isSingleLine = true
                                gravity = android.view.Gravity.CENTER_VERTICAL
                                textSize = if (isTv) 11f else 15f
                                setTextColor(colors.inputText.toArgb())
                                setHintTextColor(colors.text.toArgb())
                                // Password input masks characters. Plain input turns off
                                // suggestions.
                                inputType = if (isPassword)
                                    android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                                else
                                    android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                                // The password field ends the form with Done, and the user field
                                // offers Next. Both actions are handled the same way below.
                                imeOptions = if (isPassword) android.view.inputmethod.EditorInfo.IME_ACTION_DONE else android.view.inputmethod.EditorInfo.IME_ACTION_NEXT
                                setText(value)
                                setSelection(text?.length ?: 0)
                                var keyboardShown = false
                                // Hides the keyboard and moves focus on, using the linked
                                // requester if there is one, otherwise the focus manager's next
                                // field down. Returning true stops the view's default action
                                // handling.
                                setOnEditorActionListener { v, actionId, _ ->
                                    if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_NEXT ||
                                        actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
                                        (ctx.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                                            .hideSoftInputFromWindow(v.windowToken, 0)
                                        keyboardShown = false
                                        if (nextFocus != null) nextFocus.requestFocus()
                                        else focusManager.moveFocus(androidx.compose.ui.focus.FocusDirection.Down)
                                        true
                                    } else false
                                }
                                // Forwards the edited text to the caller, so the state holder
                                // receives each keystroke typed on TV.
                                addTextChangedListener(object : android.text.TextWatcher {
                                    private var last = value
                                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { last = s?.toString() ?: "" }
                                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                                    override fun afterTextChanged(s: android.text.Editable?) {
                                        val now = s?.toString() ?: return
                                        if (now != value) onChange(now)
                                        else if (now == value && last != value) onChange(now)
                                    }
                                })
                                // Mirrors native focus into the Compose focused flag, so the label
                                // and row colors follow D-pad focus.
                                onFocusChangeListener = View.OnFocusChangeListener { _, has -> focused = has }
                                // Enter=TECLADO, ↓/↑=OTRO campo de TODA la app (nav por posición)
                                isFocusableInTouchMode = true
                                // Enfoca el campo y abre el teclado en pantalla
                                val showKb: (View) -> Unit = { target ->
                                    target.requestFocus()
                                    target.post {
                                        // Runs in a posted block, so the keyboard request comes
                                        // after the focus request has been processed.
                                        val imm = ctx.getSystemService(
                                            android.content.Context.INPUT_METHOD_SERVICE
                                        ) as InputMethodManager
                                        imm.showSoftInput(target, InputMethodManager.SHOW_FORCED)
                                        keyboardShown = true
                                    }
                                }
                                // A tap on the field opens the keyboard as well as focusing it.
                                setOnClickListener { showKb(it) }
                                // Returning true for a handled key consumes both its press and its
                                // release, so the view's default D-pad and Enter handling never
                                // also runs for these keys.
                                setOnKeyListener { v, keyCode, event ->
                                    val isEnter = keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
                                                  keyCode == android.view.KeyEvent.KEYCODE_ENTER ||
                                                  keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER
                                    // Logs every key reaching the field, tagged with its label, to
                                    // trace D-pad focus.
                                    android.util.Log.i("ISPTV_FOCUS", "campo=$label key=$keyCode action=${event.action}")
                                    when {
                                        // Enter-like keys open the keyboard only on press. The
                                        // release is still consumed, so it does not trigger a
                                        // second action.
                                        isEnter -> {
                                            // Mostrar teclado SOLO en ACTION_DOWN
                                            if (event.action == android.view.KeyEvent.ACTION_DOWN) {
                                                showKb(v)
                                            }
                                            true
                                        }
                                        // Moving down first asks the native view tree for an
                                        // EditText below, which may sit elsewhere in the app.
                                        // Failing that it uses the linked requester, with
                                        // runCatching so a failing request does not break key
                                        // handling, and then the focus manager.
                                        keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                                            if (event.action == android.view.KeyEvent.ACTION_DOWN) {
                                                val nextView = v.focusSearch(View.FOCUS_DOWN)
                                                if (nextView is android.widget.EditText && nextView !== v)
                                                    nextView.requestFocus()
                                                else if (nextFocus != null)
                                                    runCatching { nextFocus.requestFocus() }
                                                else
                                                    focusManager.moveFocus(androidx.compose.ui.focus.FocusDirection.Down)
                                            }
                                            true
                                        }
                                        // Same order as moving down: a native EditText above, then
                                        // prevFocus, then Compose focus moving up.
                                        keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP -> {
                                            if (event.action == android.view.KeyEvent.ACTION_DOWN) {
                                                val prevView = v.focusSearch(View.FOCUS_UP)
                                                if (prevView is android.widget.EditText && prevView !== v)
                                                    prevView.requestFocus()
                                                else if (prevFocus != null)
                                                    runCatching { prevFocus.requestFocus() }
                                                else
                                                    focusManager.moveFocus(androidx.compose.ui.focus.FocusDirection.Up)
                                            }
                                            true
                                        }
                                        else -> false
                                    }
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth().then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier),
                        update = { et -> if (et.text.toString() != value) { et.setText(value); et.setSelection(et.text.length) }; et.setTextColor(colors.inputText.toArgb()) },
                    )
                } else {
                    // Celular: BasicTextField (escribe y borra normal)
                    BasicTextField(
                        value = value,
                        onValueChange = onChange,
                        textStyle = TextStyle(color = if (focused) colors.inputFocusText else colors.inputText, fontSize = 15.sp),
                        singleLine = true,
                        cursorBrush = SolidColor(colors.inputFocusText),
                        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
                        keyboardOptions = KeyboardOptions(keyboardType = if (isPassword) KeyboardType.Password else KeyboardType.Text),
                        modifier = Modifier.fillMaxWidth().onFocusChanged { focused = it.isFocused },
                    )
                }
            }
        }
    }
}

/**
 * Shows whichever dialog the view model currently holds; a null dialog shows nothing.
 */
@Composable
private fun LoginDialogs(vm: LoginViewModel) {
    when (val d = vm.dialog) {
        is LoginDialog.Busy -> Dialog(onDismissRequest = {}) {
            CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
        }
        is LoginDialog.Message -> AlertDialog(
            onDismissRequest = { vm.dismissDialog() },
            confirmButton = { TextButton(onClick = { val cb = vm.pendingDialogClick; vm.dismissDialog(); cb?.invoke() }) { Text("OK") } },
            title = { Text(d.title) },
            text = { Text(d.message) },
            containerColor = Color(0xFF10141B),
            titleContentColor = Color.White,
            textContentColor = Color(0xFFB6BFCE),
        )
        is LoginDialog.DemoUsed -> AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text("DEMO YA UTILIZADA") },
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(d.code, color = Color(0xFF5BA0E6), fontSize = 34.sp, fontWeight = FontWeight.Bold, letterSpacing = 4.sp)
                    Spacer(Modifier.height(12.dp))
                    Text(d.message, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(16.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(10.dp))
                        Text("Esperando activación...", fontSize = 13.sp)
                    }
                }
            },
            containerColor = Color(0xFF10141B),
            titleContentColor = Color.White,
            textContentColor = Color(0xFFB6BFCE),
        )
        // No dialog is pending, so nothing is drawn.
        null -> Unit
    }
}
