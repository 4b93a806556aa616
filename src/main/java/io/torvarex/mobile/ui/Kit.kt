package io.torvarex.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import io.torvarex.mobile.AppModel
import io.torvarex.mobile.Level
import io.torvarex.mobile.Phase
import io.torvarex.mobile.R

// The app's own small UI kit, drawn from the cfx palette, CfxFonts and the T styles.

/** Button looks. */
enum class Kind { PRIMARY, SECONDARY, GHOST, TEXT, TEXT_DIM, WARN_TEXT, DANGER }

private val Middle = Alignment.CenterVertically

private fun gap(n: Int) = Arrangement.spacedBy(n.dp)

// A text style in the given face; colour and size as asked.
private fun face(color: Color, size: Int, weight: FontWeight, family: FontFamily = CfxFonts.ui) =
    TextStyle(color = color, fontSize = size.sp, fontWeight = weight, fontFamily = family)

@Composable
fun CfxButton(
    text: String, variant: Kind = Kind.PRIMARY, modifier: Modifier = Modifier, enabled: Boolean = true, busy: Boolean = false,
    full: Boolean = false, leadingIcon: Int? = null, iconSize: Dp = 18.dp, contentColor: Color? = null, onClick: () -> Unit,
) {
    val c = cfx
    val (bg, fg) = when (variant) {
        Kind.PRIMARY -> c.ember to c.emberFg
        Kind.SECONDARY -> c.surfaceRaised to c.text
        Kind.GHOST -> Color.Transparent to c.text1
        Kind.TEXT -> Color.Transparent to c.ember
        Kind.TEXT_DIM -> Color.Transparent to c.text3
        Kind.WARN_TEXT -> Color.Transparent to c.warn
        Kind.DANGER -> c.danger to c.emberFg
    }
    val edge = if (variant == Kind.SECONDARY || variant == Kind.GHOST) c.lineStrong else Color.Transparent
    val color = contentColor ?: fg
    Row(
        modifier.then(if (full) Modifier.fillMaxWidth() else Modifier).heightIn(min = 44.dp)
            .alpha(if (enabled) 1f else 0.45f).background(bg).border(1.dp, edge)
            // Busy keeps the look but takes no taps.
            .clickable(enabled = enabled && !busy, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally), Middle,
    ) {
        if (busy) Spinner(16.dp, color) else leadingIcon?.let { Ic(it, iconSize, color) }
        Text(text, style = face(color, 15, FontWeight.SemiBold).copy(lineHeight = 20.sp))
    }
}

@Composable
fun IconBtn(icon: Int, label: String, contentColor: Color = cfx.text2, size: Dp = 22.dp, onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(painterResource(icon), contentDescription = label, modifier = Modifier.size(size), tint = contentColor)
    }
}

@Composable
fun Ic(icon: Int, size: Dp = 20.dp, tint: Color = cfx.text2) {
    Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(size), tint = tint)
}

// Top bar: back or close, then the title (or the wordmark), then the trailing actions.
@Composable
fun AppBar(
    title: String = "", onBack: (() -> Unit)? = null, closeIcon: Boolean = false, brand: Boolean = false,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    val c = cfx
    Row(
        Modifier.fillMaxWidth().background(c.ground).windowInsetsPadding(WindowInsets.statusBars).height(56.dp)
            .padding(start = if (onBack != null) 4.dp else 20.dp, end = 8.dp),
        gap(6), Middle,
    ) {
        if (onBack != null) {
            IconBtn(if (closeIcon) R.drawable.ic_x else R.drawable.ic_arrow_left, if (closeIcon) "Close" else "Back", c.text, onClick = onBack)
        }
        Row(Modifier.weight(1f), gap(8), Middle) {
            if (brand) {
                Ic(R.drawable.cfx_mark, 24.dp, c.ember)
                Text("Torvarex", style = face(c.text, 17, FontWeight.SemiBold, CfxFonts.brand).copy(letterSpacing = 0.08.em))
            } else {
                Text(title, style = T.head(), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        trailing()
    }
}

// The server this phone sends to, with a dot that lights while capturing.
@Composable
fun EnvChip(model: AppModel) {
    val c = cfx
    val dot = when (model.phase) {
        Phase.CAPTURING -> c.ok
        Phase.STARTING -> c.warn
        Phase.IDLE -> c.text4
    }
    Row(Modifier.border(1.dp, c.line, CircleShape).padding(horizontal = 10.dp, vertical = 5.dp), gap(6), Middle) {
        Box(Modifier.size(7.dp).background(dot, CircleShape))
        Text(
            model.pairingHost, Modifier.widthIn(max = 140.dp), style = T.mono(11.sp).copy(color = c.text2, lineHeight = 14.sp),
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

// Bottom tab bar. A locked tab carries a "Soon" mark but can still be opened; a live one a dot.
@Composable
internal fun Tabs(tabs: List<TabSpec>, selected: String, onSelect: (String) -> Unit) {
    val c = cfx
    Column(Modifier.fillMaxWidth().background(c.surfaceSolid).windowInsetsPadding(WindowInsets.navigationBars)) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.line))
        Row(Modifier.fillMaxWidth().height(62.dp)) {
            tabs.forEach { t ->
                val on = t.key == selected
                val tint = if (on) c.ember else c.text3
                Column(
                    Modifier.weight(1f).fillMaxHeight().selectable(on, role = Role.Tab) { onSelect(t.key) },
                    Arrangement.Center, Alignment.CenterHorizontally,
                ) {
                    Box {
                        Ic(t.icon, 22.dp, tint)
                        if (t.live) Box(Modifier.align(Alignment.TopEnd).offset(3.dp, (-2).dp).size(7.dp).background(c.ok, CircleShape))
                    }
                    Text(t.label, style = face(tint, 11, FontWeight.Medium))
                    if (t.locked) Text("Soon", style = face(c.text4, 9, FontWeight.Bold))
                }
            }
        }
    }
}

// Scrolling padded body of a tab or push; the key gives each its own scroll position.
@Composable
fun Content(key: String, content: @Composable ColumnScope.() -> Unit) {
    androidx.compose.runtime.key(key) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), gap(16), content = content)
    }
}

// A pill at the bottom of the screen, lifted above the tab bar when there is one.
@Composable
fun Toast(message: String, icon: Int, avoidTabs: Boolean) {
    val c = cfx
    val pill = RoundedCornerShape(50)
    Box(
        Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.navigationBars)
            .padding(start = 20.dp, end = 20.dp, bottom = if (avoidTabs) 84.dp else 28.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Row(
            Modifier.background(c.surfaceRaised, pill).border(1.dp, c.lineStrong, pill).padding(horizontal = 16.dp, vertical = 10.dp),
            gap(10), Middle,
        ) {
            Ic(icon, 18.dp, c.ember)
            Text(message, style = T.body().copy(color = c.text))
        }
    }
}

// A full screen: bar, scrolling body, dock. It takes every touch, so nothing under it is reached.
@Composable
fun Solo(topBar: @Composable () -> Unit, bottomBar: @Composable () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().background(cfx.ground).pointerInput(Unit) {}) {
        topBar()
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp), gap(16), content = content)
        bottomBar()
    }
}

// The bottom strip holding a screen's main buttons.
@Composable
fun Dock(content: @Composable ColumnScope.() -> Unit) {
    val c = cfx
    Column(Modifier.fillMaxWidth().background(c.ground).windowInsetsPadding(WindowInsets.navigationBars)) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.line))
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), gap(10), content = content)
    }
}

@Composable
fun Authz() {
    Row(Modifier, gap(10), Middle) {
        Ic(R.drawable.ic_shield_check, 18.dp, cfx.text3)
        Text("Only capture apps you own or are authorized to test.", style = T.hint())
    }
}

// A bottom sheet over a scrim; a tap on the scrim closes it.
@Composable
fun Sheet(
    title: @Composable () -> Unit, onClose: () -> Unit, grab: Boolean,
    actions: (@Composable ColumnScope.() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit,
) {
    val c = cfx
    Box(
        Modifier.fillMaxSize().background(c.scrim).pointerInput(onClose) { detectTapGestures { onClose() } }
            .windowInsetsPadding(WindowInsets.statusBars).padding(top = 48.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Taps on the sheet itself stay there.
        Column(
            Modifier.fillMaxWidth().background(c.surfaceSolid).pointerInput(Unit) { detectTapGestures { } }
                .windowInsetsPadding(WindowInsets.navigationBars),
        ) {
            if (grab) {
                Box(Modifier.align(Alignment.CenterHorizontally).padding(top = 8.dp).size(36.dp, 4.dp).background(c.lineStrong, CircleShape))
            }
            Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 6.dp), verticalAlignment = Middle) {
                Box(Modifier.weight(1f)) { title() }
                IconBtn(R.drawable.ic_x, "Close", onClick = onClose)
            }
            Column(
                Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(start = 20.dp, end = 20.dp, bottom = 12.dp),
                gap(14), content = content,
            )
            if (actions != null) {
                Column(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 16.dp), gap(10), content = actions)
            }
        }
    }
}

@Composable
fun SheetTitle(text: String) {
    Text(text, style = T.head())
}

// A centred card over a scrim: title, body, then the actions at the end. Plain Text in the body
// takes the body style.
@Composable
fun CfxDialog(title: String, onClose: () -> Unit, actions: @Composable RowScope.() -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val c = cfx
    Box(
        Modifier.fillMaxSize().background(c.scrim).pointerInput(onClose) { detectTapGestures { onClose() } }.padding(28.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.widthIn(max = 420.dp).fillMaxWidth().background(c.surfaceSolid).border(1.dp, c.line)
                .pointerInput(Unit) { detectTapGestures { } }.padding(start = 20.dp, end = 12.dp, top = 20.dp, bottom = 8.dp),
            gap(12),
        ) {
            Text(title, Modifier.padding(end = 8.dp), style = T.head())
            Column(Modifier.padding(end = 8.dp), gap(10)) {
                ProvideTextStyle(T.body()) { content() }
            }
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(4.dp, Alignment.End), content = actions)
        }
    }
}

// Segmented choice; options are (key, label).
@Composable
fun Seg(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    val c = cfx
    Row(Modifier.fillMaxWidth().background(c.surfaceInput).border(1.dp, c.line).padding(3.dp)) {
        options.forEach { (key, label) ->
            val on = key == selected
            Box(
                Modifier.weight(1f).background(if (on) c.surfaceRaised else Color.Transparent)
                    .selectable(on, role = Role.Tab) { onSelect(key) }.padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(label, style = T.rowSub().copy(color = if (on) c.text else c.text2, fontWeight = FontWeight.Medium), maxLines = 1)
            }
        }
    }
}

@Composable
fun SearchBox(value: String, onChange: (String) -> Unit, hint: String) {
    Entry(value, onChange, hint, leading = { Ic(R.drawable.ic_magnifying_glass, 18.dp, cfx.text3) })
}

// A bordered list; while loading, its placeholder rows are one "Loading" node to accessibility.
@Composable
fun CfxList(modifier: Modifier = Modifier, loading: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier.fillMaxWidth().background(cfx.surface).border(1.dp, cfx.line)
            .then(if (loading) Modifier.clearAndSetSemantics { contentDescription = "Loading" } else Modifier),
        content = content,
    )
}

@Composable
fun CfxRow(
    title: String, sub: String? = null, mono: Boolean = false, leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null, onClick: (() -> Unit)? = null,
) {
    Row(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        gap(12), Middle,
    ) {
        leading?.invoke()
        Column(Modifier.weight(1f), gap(2)) {
            Text(title, style = if (mono) T.mono(14.sp).copy(color = cfx.text) else T.rowTitle())
            if (sub != null) Text(sub, style = T.rowSub())
        }
        trailing?.invoke()
    }
}

@Composable
fun Empty(icon: Int, title: String, sub: String) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 28.dp), gap(6), Alignment.CenterHorizontally) {
        Ic(icon, 28.dp, cfx.text4)
        Text(title, style = T.rowTitle(), textAlign = TextAlign.Center)
        Text(sub, style = T.hint(), textAlign = TextAlign.Center)
    }
}

@Composable
fun AppBadge(initials: String) {
    val c = cfx
    Box(Modifier.size(40.dp).background(c.emberWash).border(1.dp, c.emberLine), contentAlignment = Alignment.Center) {
        Text(initials, style = face(c.ember, 14, FontWeight.SemiBold, CfxFonts.head))
    }
}

// Label/value rows; marked values are set in mono, toned ones in their colour.
@Composable
fun Facts(rows: List<Pair<String, String>>, marked: Set<String> = emptySet(), tone: Map<String, Color> = emptyMap()) {
    val c = cfx
    Column(Modifier.fillMaxWidth().background(c.surface).border(1.dp, c.line).padding(horizontal = 14.dp, vertical = 6.dp)) {
        rows.forEach { (label, value) ->
            Row(Modifier.padding(vertical = 6.dp), gap(12)) {
                Text(label, Modifier.width(96.dp), style = T.rowSub())
                val style = if (label in marked) T.mono() else T.body()
                Text(value, Modifier.weight(1f), style = style.copy(color = tone[label] ?: c.text1))
            }
        }
    }
}

@Composable
fun Banner(level: Level, title: String, body: String, action: String? = null, onAction: () -> Unit = {}) {
    val c = cfx
    val (hi, wash) = when (level) {
        Level.OK -> c.okHi to c.okWash
        Level.WARN -> c.warnHi to c.warnWash
        Level.DANGER -> c.dangerHi to c.dangerWash
        Level.INFO -> c.infoHi to c.infoWash
    }
    val icon = when (level) {
        Level.OK -> R.drawable.ic_check_circle
        Level.WARN -> R.drawable.ic_warning
        Level.DANGER -> R.drawable.ic_warning_circle
        Level.INFO -> R.drawable.ic_info
    }
    Row(Modifier.fillMaxWidth().background(wash).border(1.dp, hi.copy(alpha = 0.25f)).padding(14.dp), gap(12)) {
        Ic(icon, 20.dp, hi)
        Column(Modifier.weight(1f), gap(4)) {
            Text(title, style = T.rowTitle().copy(color = hi, fontWeight = FontWeight.SemiBold))
            Text(body, style = T.hint().copy(color = c.text2))
            if (action != null) {
                Text(
                    action, Modifier.clickable(role = Role.Button, onClick = onAction).padding(vertical = 4.dp),
                    style = T.rowSub().copy(color = hi, fontWeight = FontWeight.SemiBold),
                )
            }
        }
    }
}

// 2xx ok, 3xx info, 4xx warn, 5xx danger; no response is dim.
@Composable
fun statusColor(status: Int?): Color {
    val c = cfx
    return when (status) {
        null -> c.text4
        in 200..299 -> c.ok
        in 300..399 -> c.info
        in 400..499 -> c.warn
        in 500..599 -> c.danger
        else -> c.text2
    }
}

@Composable
fun Field(label: String, input: @Composable () -> Unit, error: String? = null) {
    Column(verticalArrangement = gap(6)) {
        Text(label, style = T.rowSub().copy(color = cfx.text2, fontWeight = FontWeight.Medium))
        input()
        if (error != null) Text(error, style = T.hint().copy(color = cfx.danger))
    }
}

@Composable
fun CfxInput(value: String, onChange: (String) -> Unit, mono: Boolean = false, hint: String = "", error: Boolean = false) {
    Entry(value, onChange, hint, mono = mono, bad = error)
}

@Composable
fun InputBox(
    value: String, onChange: (String) -> Unit, hint: String, invalid: Boolean = false, enabled: Boolean = true, concealed: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default, keyboardActions: KeyboardActions = KeyboardActions.Default,
    trailing: (@Composable () -> Unit)? = null,
) {
    Entry(value, onChange, hint, false, invalid, enabled, concealed, keyboardOptions, keyboardActions, trailing = trailing)
}

// The one-line text field behind SearchBox, CfxInput and InputBox; the hint shows while empty.
@Composable
private fun Entry(
    value: String, onChange: (String) -> Unit, hint: String, mono: Boolean = false, bad: Boolean = false, enabled: Boolean = true,
    concealed: Boolean = false, keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default, leading: (@Composable () -> Unit)? = null, trailing: (@Composable () -> Unit)? = null,
) {
    val c = cfx
    val style = if (mono) T.mono(14.sp).copy(color = c.text) else T.body().copy(color = c.text, fontSize = 15.sp)
    BasicTextField(
        value, onChange, Modifier.fillMaxWidth(), enabled = enabled, textStyle = style,
        keyboardOptions = keyboardOptions, keyboardActions = keyboardActions, singleLine = true,
        visualTransformation = if (concealed) PasswordVisualTransformation() else VisualTransformation.None,
        cursorBrush = SolidColor(c.ember),
    ) { inner ->
        Row(
            Modifier.background(c.surfaceInput).border(1.dp, if (bad) c.danger else c.lineStrong).heightIn(min = 48.dp)
                .padding(start = 14.dp, end = if (trailing != null) 4.dp else 14.dp),
            gap(10), Middle,
        ) {
            leading?.invoke()
            Box(Modifier.weight(1f)) {
                if (value.isEmpty()) Text(hint, style = style.copy(color = c.text4))
                inner()
            }
            trailing?.invoke()
        }
    }
}

@Composable
fun Eyebrow(text: String) {
    Text(text, style = T.eyebrow())
}

@Composable
fun Spinner(size: Dp = 20.dp, color: Color = cfx.text2) {
    CircularProgressIndicator(Modifier.size(size), color = color, strokeWidth = 2.dp)
}

// A still placeholder bar.
@Composable
fun Skel(widthFraction: Float, height: Dp) {
    Box(Modifier.fillMaxWidth(widthFraction).height(height).background(cfx.pressed))
}

// A placeholder row; a wide one draws its bars at full length, the others shorter.
@Composable
fun SkelRow(wide: Boolean = false, leading: Dp = 0.dp, titleFraction: Float = 0.6f, subFraction: Float = 0.4f) {
    val k = if (wide) 1f else 0.7f
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp), gap(12), Middle) {
        if (leading > 0.dp) Box(Modifier.size(leading).background(cfx.pressed))
        Column(Modifier.weight(1f), gap(8)) {
            Skel(titleFraction * k, 13.dp)
            Skel(subFraction * k, 10.dp)
        }
    }
}

@Composable
fun Chip(text: String, tone: Tone = Tone.NONE) {
    val c = cfx
    val (fg, wash) = when (tone) {
        Tone.NONE -> c.text2 to c.surface2
        Tone.OK -> c.ok to c.okWash
        Tone.WARN -> c.warn to c.warnWash
        Tone.DANGER -> c.danger to c.dangerWash
        Tone.INFO -> c.info to c.infoWash
        Tone.ACCENT -> c.ember to c.emberWash
    }
    Text(
        text, Modifier.background(wash).border(1.dp, c.line).padding(horizontal = 8.dp, vertical = 2.dp),
        style = face(fg, 11, FontWeight.SemiBold).copy(lineHeight = 16.sp), maxLines = 1,
    )
}

// A row with a switch; the whole row toggles it.
@Composable
fun Toggle(title: String, sub: String?, checked: Boolean, onChange: (Boolean) -> Unit) {
    val c = cfx
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        gap(12), Middle,
    ) {
        Column(Modifier.weight(1f), gap(2)) {
            Text(title, style = T.rowTitle())
            if (sub != null) Text(sub, style = T.rowSub())
        }
        Switch(
            checked, onCheckedChange = null,
            colors = SwitchDefaults.colors(
                checkedThumbColor = c.emberFg, checkedTrackColor = c.ember, checkedBorderColor = c.ember,
                uncheckedThumbColor = c.text3, uncheckedTrackColor = c.surfaceInput, uncheckedBorderColor = c.lineStrong,
            ),
        )
    }
}

// **bold** and `mono` spans; the marks themselves are dropped.
@Composable
fun String.marked(): AnnotatedString {
    val c = cfx
    val src = this
    return buildAnnotatedString {
        var at = 0
        Regex("""\*\*(.+?)\*\*|`(.+?)`""").findAll(src).forEach { m ->
            append(src.substring(at, m.range.first))
            val bold = m.groupValues[1]
            if (bold.isNotEmpty()) {
                withStyle(SpanStyle(color = c.text, fontWeight = FontWeight.SemiBold)) { append(bold) }
            } else {
                withStyle(SpanStyle(color = c.text1, fontFamily = CfxFonts.mono)) { append(m.groupValues[2]) }
            }
            at = m.range.last + 1
        }
        append(src.substring(at))
    }
}
