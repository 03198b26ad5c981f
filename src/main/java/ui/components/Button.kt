/*
 * Provides composable buttons for a top app bar, a settings sidebar and a floating action, plus a
 * private helper that builds their gradient border. The top bar and sidebar buttons each remember
 * their own MutableInteractionSource and read hover or focus state from it, so their styling is
 * recomputed whenever that interaction state changes. Which button looks selected is decided by
 * the caller: the top bar button compares its label with currentButtonPressed, and the sidebar
 * button uses its enabled flag.
 */
package ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.ButtonElevation
import androidx.compose.material.ExtendedFloatingActionButton
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun topAppBarOutlinedButton(
    label: String,
    modifier: Modifier = Modifier,
    currentButtonPressed: String = "",
    onClick: () -> Unit
) {
    // The same source is passed to OutlinedButton below, which is what makes isHovered track the
    // pointer; a separate source would never report hover.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered: Boolean by interactionSource.collectIsHoveredAsState()

    // Selection outranks hover: if label and currentButtonPressed are both "Home", the border is
    // 4.25 dp even while hovered, a hovered unselected button gets 2 dp, and any other button has
    // no border.
    val buttonBorder: BorderStroke? = if (label == currentButtonPressed) {
        createGradientBorderStroke(4.25f)
    } else if (isHovered) {
        createGradientBorderStroke(2f)
    } else {
        null
    }

    val shape = RoundedCornerShape(100.dp)

    // A transparent background leaves the border as the only visual change between states.
    val buttonColors: ButtonColors = ButtonDefaults.buttonColors(backgroundColor = Color.Transparent)

    OutlinedButton(
        onClick = { onClick() },
        interactionSource = interactionSource,
        border = buttonBorder,
        shape = shape,
        colors = buttonColors,
        modifier = modifier
    ) {
        // TODO: get rid of hard-coded color.
        Text(label, color = Color.Black)
    }
}

@Composable
fun SettingSideBarOutlinedButton(
    title: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = false,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused: Boolean by interactionSource.collectIsFocusedAsState()

    // Here enabled acts as a selected flag, so a focused or enabled button gets 5 dp elevation,
    // while null elevation is passed otherwise.
    val elevation: ButtonElevation? =
        if (isFocused || enabled) {
            ButtonDefaults.elevation(
                defaultElevation = 5.dp
            )
        } else {
            null
        }

    // Uses the same condition as the elevation above, so the raised state and the white background
    // always appear together.
    val buttonColors: ButtonColors =
        if (isFocused || enabled) {
            ButtonDefaults.textButtonColors(backgroundColor = Color.White)
        } else {
            ButtonDefaults.textButtonColors(backgroundColor = Color.Transparent)
        }

    // The button takes 80% of the maximum width its parent allows.
    TextButton(
        onClick = onClick,
        interactionSource = interactionSource,
        elevation = elevation,
        colors = buttonColors,
        modifier = modifier.fillMaxWidth(0.8f)
    ) {
        Text(title, textAlign = TextAlign.Center)
    }
}

@Composable
fun floatingActionButton(label: String, onClick: () -> Unit){
    Column {
        // The Box fills the available space so BottomEnd alignment puts the button in the parent's
        // bottom-right corner, inset by 8 dp; the "FAB" test tag lets UI tests find it.
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            // TODO: get rid of hard-coded color.
            ExtendedFloatingActionButton(
                text = { Text(label) },
                onClick = onClick,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp)
                    .testTag("FAB"),
                backgroundColor = Color(0x00, 0xFF, 0x87)
            )
        }
    }
}

/**
 * The width is read as dp, and the gradient runs from the top-left origin to Offset.Infinite,
 * which the brush resolves to the far corner of the drawn area.
 */
private fun createGradientBorderStroke(width: Float) : BorderStroke {
    return BorderStroke(
        width = width.dp,
        brush = Brush.linearGradient(
            0.0f to Color(0xFF00FF87),
            500.0f to Color(0xFF9D00FF),
            start = Offset(0.0f, 0.0f),
            end = Offset.Infinite
        )
    )
}
