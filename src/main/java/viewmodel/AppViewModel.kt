/*
 * Base view model that holds the logged-in user, fetched from the Twitch Koin scope once at
 * construction; instances created earlier keep that user if it is re-declared later.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import model.LoggedInUser
import org.koin.core.component.getScopeId
import org.koin.core.scope.get
import org.koin.java.KoinJavaComponent
import unnamed.TwitchScope

/**
 * Base view model that exposes the logged-in user
 */
abstract class AppViewModel(
    private val user: LoggedInUser = KoinJavaComponent.getKoin()
        .getScope(TwitchScope.getScopeId())
        .get(LoggedInUser::class.java)
) : ViewModel() {
    val userId: String get() = user.userId
    fun isAffiliateOrPartner(): Boolean = user.affiliatePartner
}
