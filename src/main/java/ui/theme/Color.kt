package ui.theme

import androidx.compose.ui.graphics.Color

// A plain light scheme: purple primaries and containers strong enough to mark a selected control,
// a greyed secondary, white surfaces and a red error.
val primaryLight = Color(0xFF6750A4)
val onPrimaryLight = Color(0xFFFFFFFF)
val primaryContainerLight = Color(0xFF7F67BE)
val secondaryLight = Color(0xFF625B71)
val onSecondaryLight = Color(0xFFFFFFFF)
val secondaryContainerLight = Color(0xFF6A4FB5)
val errorLight = Color(0xFFB3261E)
val onErrorLight = Color(0xFFFFFFFF)
val onBackgroundLight = Color(0xFF1D1B20)
val onSurfaceLight = Color(0xFF1D1B20)
val surfaceContainerLowestLight = Color(0xFFFFFFFF)
