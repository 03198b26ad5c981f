/*
 * Reusable Compose Desktop widgets: a gradient-bordered image, a popup dropdown with tooltips and
 * disabled rows, a range-checked integer text field, a hand-drawn scrollbar modifier, a window
 * minimum-size helper and a column with a scrollbar. Most functions are independent. The one chain
 * is that verticalScrollWithScrollbar resolves a ScrollBarConfig into plain arguments and passes
 * them to scrollbar before adding verticalScroll. Both then read the same ScrollState: one to
 * scroll, the other to place the thumb. dropdownSelector and scrollableColumn pair a ScrollState
 * with the desktop VerticalScrollbar in the same way.
 */
package ui.components

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.Image
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Popup
import data.AdvancedDropdownMenuItem
import java.awt.Dimension
import kotlin.math.max
import ui.theme.secondaryContainerLight
import unnamed.FieldsConstraints

@Composable
fun ImageWithBorder(
    resourcePath: String,
    description: String
) {
    // The 3dp border uses a linear gradient from the top-left corner toward Offset.Infinite, so
    // the colour runs diagonally across the image.
    Image(
        painterResource(resourcePath),
        modifier = Modifier.border(
            BorderStroke(
                3.dp,
                Brush.linearGradient(
                    0.0f to Color.Magenta, 500.0f to Color.Cyan, start = Offset.Zero, end = Offset.Infinite
                )
            )
        ),
        contentDescription = description
    )
}

@Composable
fun dropdownSelector(
    label: String, options: List<AdvancedDropdownMenuItem>, initialSelection: String, onOptionSelected: (String) -> Unit
) {
    // rememberSaveable keeps the open or closed state across recreation that restores saved state,
    // while the selected label uses plain remember and starts from initialSelection on first
    // composition only.
    var expanded by rememberSaveable { mutableStateOf(false) }
    val scrollState = rememberScrollState()
    var selectedOption by remember { mutableStateOf(initialSelection) }

    Row(
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label)
        Box {
            OutlinedButton(
                onClick = { expanded = true }, modifier = Modifier.testTag("rewardCreationDropdownButton")
            ) {
                Text(selectedOption)
            }
            if (expanded) {
                // The popup closes through onDismissRequest, for example on a click outside it, or
                // after a row is chosen.
                Popup(
                    alignment = Alignment.TopStart, onDismissRequest = { expanded = false }) {
                    Box(
                        modifier = Modifier.width(200.dp).heightIn(max = 290.dp).border(1.dp, Color.LightGray)
                            .background(Color.White)
                    ) {
                        val itemHeight = 40.dp
                        val listHeight = 290.dp
                        // The scrollbar is decided from an estimate of 40dp per row against the
                        // 290dp height cap. With 7 options that is 280dp and no scrollbar; with 8
                        // it is 320dp and a scrollbar appears.
                        val showScrollbar = options.size * itemHeight > listHeight
                        // The 12dp end padding only exists with the scrollbar, so rows do not sit
                        // under it.
                        Column(
                            modifier = Modifier.verticalScroll(scrollState).padding(
                                end = if (showScrollbar) 12.dp else 0.dp
                            )
                        ) {
                            options.forEach { option ->
                                    TooltipArea(
                                        tooltip = {
                                            if (option.description.isNotEmpty()) {
                                                // A tooltip box is built only for options with a
                                                // non-empty description, so plain options show no
                                                // hover popup.
                                                Box(
                                                    modifier = Modifier.border(
                                                        2.dp,
                                                        secondaryContainerLight,
                                                        RoundedCornerShape(8.dp)
                                                    ).background(Color.LightGray, RoundedCornerShape(8.dp))
                                                        .padding(8.dp)
                                                ) {
                                                    Text(
                                                        buildString {
                                                            // Disabled options get a fixed prefix ahead of their
                                                            // description, telling the user why the row cannot
                                                            // be picked.
                                                            if (!option.enabled) append("[Requires Twitch Affiliate/Partner] - ") // Add disclaimer for disabled options
                                                            append(option.description)
                                                        })
                                                }
                                            }
                                        }) {
                                        // Disabled rows get a greyed background and no clickable
                                        // modifier at all, so clicking them neither selects nor
                                        // closes the popup.
                                        Box(modifier = Modifier.fillMaxWidth()
                                            .background(if (option.enabled) Color.Transparent else Color.LightGray.copy(alpha = 0.5f))
                                            .then(
                                                if (option.enabled) Modifier.clickable {
                                                    // The caller is notified first, then the button
                                                    // label is updated locally and the popup closes.
                                                    onOptionSelected(option.label)
                                                    selectedOption = option.label
                                                    expanded = false
                                                } else Modifier
                                            ).padding(8.dp)) {
                                            Text(
                                                text = option.label,
                                                color = if (option.enabled) Color.Black else Color.Gray
                                            )
                                        }
                                    }
                                // Dividers go only between rows, not after the final one.
                                if (option != options.last()) {
                                    Divider()
                                }
                            }
                        }
                        if (showScrollbar) {
                            VerticalScrollbar(
                                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                                adapter = rememberScrollbarAdapter(scrollState)
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun intInputField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    min: Int = FieldsConstraints.MIN_INT_INPUT_FIELD,
    max: Int,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    placeHolder: String = "",
    mandatory: () -> Boolean = { value.isEmpty() },
) {
    val keyboardOptions =
        KeyboardOptions(keyboardType = KeyboardType.Number)
    // Each edit is parsed as an Int. Text that parses and lies in min..max is passed on unchanged,
    // so with max 100 typing "42" is accepted. Text that parses but falls outside the range, such
    // as "150", is dropped and the field keeps its previous value. Text that does not parse at
    // all, such as an empty string, a lone "-", letters or a number too large for Int, clears the
    // field to "".
    OutlinedTextField(value = value, onValueChange = { newValue ->
        newValue.toIntOrNull()?.let {
            if (it in min..max) {
                onValueChange(newValue)
            }
        } ?: onValueChange("")
    }, modifier = modifier.fillMaxWidth(0.8f), enabled = enabled, label = { Text(label) }, placeholder = {
        Text(placeHolder)
    }, isError = mandatory(), keyboardOptions = keyboardOptions, singleLine = true
    )
}

/**
 * Draws a rounded scrollbar thumb over the content instead of adding a scrollbar component. It is
 * composed so it can hold the animated alpha state.
 */
fun Modifier.scrollbar(
    state: ScrollState,
    direction: Orientation,
    indicatorThickness: Dp = 8.dp,
    indicatorColor: Color = Color.LightGray,
    alpha: Float = if (state.isScrollInProgress) 1f else 1f,
    alphaAnimationSpec: AnimationSpec<Float> = tween(
        if (state.isScrollInProgress) 1 else 2, if (state.isScrollInProgress) 0 else 1
    ),
    padding: PaddingValues = PaddingValues(0.dp),
): Modifier = composed {
    val scrollbarAlpha by animateFloatAsState(
        targetValue = alpha, animationSpec = alphaAnimationSpec
    )
    drawWithContent {
        // The content is drawn first so the thumb paints on top of it.
        drawContent()

        val showScrollBar = state.isScrollInProgress || scrollbarAlpha > 0.0f
        if (showScrollBar) {
            // The four paddings are converted to pixels. Start and end padding are resolved for
            // the current layout direction.
            val (topPadding, bottomPadding, startPadding, endPadding) = listOf(
                padding.calculateTopPadding().toPx(),
                padding.calculateBottomPadding().toPx(),
                padding.calculateStartPadding(layoutDirection).toPx(),
                padding.calculateEndPadding(layoutDirection).toPx()
            )
            val contentOffset = state.value
            val isVertical = direction == Orientation.Vertical
            val viewPortLength = if (isVertical) this.size.height else this.size.width
            val viewPortCrossAxisLength = if (isVertical) this.size.width else this.size.height
            // Content length is the viewport plus the scrollable overflow. It is floored at 0.001
            // so the divisions below never divide by zero.
            val contentLength = max((viewPortLength + state.maxValue), 0.001f)
            // The thumb is the visible fraction of the viewport, shortened by the main-axis
            // padding. Example: a 400px viewport with maxValue 600 gives content 1000 and a thumb
            // of 400/1000*400 = 160px, minus the top and bottom padding.
            val scrollbarLength =
                (viewPortLength / contentLength) * viewPortLength - (if (isVertical) topPadding + bottomPadding else startPadding + endPadding)
            val indicatorThicknessPx = indicatorThickness.toPx()
            // The scroll offset maps proportionally into the viewport. Continuing the example, at
            // offset 600 the thumb starts at 400*600/1000 = 240 plus top padding and ends at 400
            // minus bottom padding, so it stays inside the padded track.
            val scrollOffsetViewPort =
                (viewPortLength) * contentOffset / contentLength // offset inside the viewPort

            val scrollbarSizeWithoutInsets = if (isVertical) {
                Size(indicatorThicknessPx, scrollbarLength)
            } else {
                Size(scrollbarLength, indicatorThicknessPx)
            }
            // A vertical thumb hugs the end edge: the right edge in left-to-right layouts and the
            // start padding in right-to-left ones. A horizontal thumb sits on the bottom edge and
            // is mirrored in right-to-left layouts.
            val scrollbarPositionWithoutInsets = if (isVertical) {
                Offset(
                    if (layoutDirection == LayoutDirection.Ltr) (viewPortCrossAxisLength - indicatorThicknessPx - endPadding) else startPadding,
                    scrollOffsetViewPort + topPadding
                )
            } else {
                Offset(
                    if (layoutDirection == LayoutDirection.Ltr) (scrollOffsetViewPort + startPadding) else ((viewPortLength) - scrollOffsetViewPort - scrollbarLength - endPadding),
                    viewPortCrossAxisLength - indicatorThicknessPx - (bottomPadding)
                )
            }
            // A corner radius of half the thickness gives the thumb fully rounded ends.
            val scrollbarCornerRadius = CornerRadius(indicatorThicknessPx/2, indicatorThicknessPx/2)

            drawRoundRect(
                color = indicatorColor,
                topLeft = scrollbarPositionWithoutInsets,
                size = scrollbarSizeWithoutInsets,
                cornerRadius = scrollbarCornerRadius,
                alpha = scrollbarAlpha
            )
        }
    }
}

@Composable
fun FrameWindowScope.setMinimumSize(width: Dp = Dp.Unspecified, height: Dp = Dp.Unspecified) {
    val density = LocalDensity.current
    // The minimum size is reapplied whenever the density or the limits change, so the Dp limits
    // stay correct on screens with a different scale.
    LaunchedEffect(density, width, height) {
        // AWT takes pixel sizes. Dp.Unspecified has a NaN value, which converts to 0 here, so an
        // unspecified side sets no minimum along that axis.
        window.minimumSize =
            Dimension(density.run { width.toPx().toInt() }, density.run { height.toPx().toInt() })
    }
}

@Composable
fun scrollableColumn(stateVertical: ScrollState = rememberScrollState(0), content: @Composable () -> Unit) {
    // The scrollbar sits in the outer box, overlaying the end edge of the scrolled content rather
    // than taking layout space from it.
    Box(modifier = Modifier.fillMaxSize().padding(5.dp)) {
        // Scrollable Column
        Box(modifier = Modifier.fillMaxSize().verticalScroll(stateVertical)) {
            Column {
                content()
            }
        }

        VerticalScrollbar(
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
            adapter = rememberScrollbarAdapter(stateVertical)
        )
    }
}

fun Modifier.verticalScrollWithScrollbar(
    state: ScrollState,
    enabled: Boolean = true,
    flingBehavior: FlingBehavior? = null,
    reverseScrolling: Boolean = false,
    scrollbarConfig: ScrollBarConfig = ScrollBarConfig(
        padding = PaddingValues(4.dp, 4.dp, 4.dp, 4.dp)
    ),
): Modifier {
    // Builds the scrollbar from a ScrollBarConfig. A null alpha or animation spec in the config
    // falls back to the values computed here.
    val orientation = Orientation.Vertical
    val indicatorThickness = scrollbarConfig.indicatorThickness
    val indicatorColor = scrollbarConfig.indicatorColor
    val alpha = scrollbarConfig.alpha ?: if (state.isScrollInProgress) 1f else 1f
    val alphaAnimationSpec =
        scrollbarConfig.alphaAnimationSpec ?: tween(
            durationMillis = if (state.isScrollInProgress) 1 else 52,
            delayMillis = if (state.isScrollInProgress) 0 else 1
        )
    val padding = scrollbarConfig.padding
    // The scrollbar modifier is applied before verticalScroll, so its drawing sees the viewport
    // size and is not shifted by the scroll offset. Both modifiers share the same state, which
    // keeps the thumb in step with the content.
    return this.scrollbar(
        state,
        orientation,
        indicatorThickness,
        indicatorColor,
        alpha,
        alphaAnimationSpec,
        padding
    )
        .verticalScroll(
            state = state,
            enabled = enabled,
            flingBehavior = flingBehavior,
            reverseScrolling = reverseScrolling
        )
}
