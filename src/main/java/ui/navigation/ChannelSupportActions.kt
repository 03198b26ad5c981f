package ui.navigation

import kotlinx.serialization.Serializable

/**
 * Serializable so the navigation library can encode this destination as a type-safe route.
 */
@Serializable
data object ChannelSupportActions : Route
