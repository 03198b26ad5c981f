/*
 * Closed set of authentication states: Success carries the user id, Error carries a message, and
 * Initial and Loading print as their names.
 */
package viewmodel

sealed class AuthState {
    data object Initial : AuthState() {
        override fun toString() = "Initial"
    }

    data object Loading : AuthState() {
        override fun toString() = "Loading"
    }

    data class Success(val userId: String) : AuthState()
    data class Error(val message: String) : AuthState()
}
