/*
 * Screen state: the Client ID text and an optional validation message.
 */
package viewmodel

data class TwitchSetupUiState(
    val clientId : String = "",
    val error : String? = null
)
