/*
 * Contract for validating an access token, finding its user ID, and ending sessions.
 */
package service

interface AuthService {
    fun isUserSessionValid(accessToken: String): Boolean

    fun getUserIdFromAccessToken(accessToken: String): String

    fun invalidateSession()
}
