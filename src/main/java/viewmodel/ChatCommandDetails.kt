/*
 * Form data for one chat command, which defaults to an empty form.
 */
package viewmodel

/**
 * Numeric values stay as typed strings, and disruptorType starts as a placeholder label rather
 * than a real type.
 */
data class ChatCommandDetails(
    val id: String = "",
    val name: String = "",
    val nameError: String? = null,
    val disruptorType: String = "Select \u2b9f",
    val duration: String = "",
    val cooldown: String? = null,
    val userCooldown: String? = null,
    val enabled: Boolean = true,
    val followersRestricted: Boolean = false,
    val subscribersRestricted: Boolean = false,
    val summary: String = "",
    val hasLimits: Boolean = false
)
