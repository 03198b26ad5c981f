package ui.components.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Placeholder volume icon: one solid speaker shape.
 */
val VolumeUp: ImageVector = ImageVector.Builder(
    name = "VolumeUp",
    defaultWidth = 24.dp,
    defaultHeight = 24.dp,
    viewportWidth = 24f,
    viewportHeight = 24f
).path(fill = SolidColor(Color.Black)) {
    moveTo(3f, 9f)
    lineTo(7f, 9f)
    lineTo(12f, 4f)
    lineTo(12f, 20f)
    lineTo(7f, 15f)
    lineTo(3f, 15f)
    close()
}.build()
