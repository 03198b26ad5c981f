/*
 * Provides helpers that start and stop the app's Koin container, fetch instances from its scopes,
 * and poll for conditions. `startApp` must run before `get` or `storeSession`, since both read
 * from the scopes it creates. `stopApp` ends each test so the next `startApp` begins with a new
 * container and an empty database file.
 */
package testing

import java.nio.file.Files
import org.koin.core.component.getScopeId
import org.koin.core.component.getScopeName
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent
import unnamed.DisruptorScope
import unnamed.MainScope
import unnamed.RepositoryScope
import unnamed.TwitchScope
import unnamed.ViewModelScope
import unnamed.dbLocation
import unnamed.disruptorModule
import unnamed.mainModule
import unnamed.repositoryModule
import unnamed.twitchModule
import unnamed.viewModelModule

/**
 * Starts Koin with the app's modules and scopes as MainScreen does, on a fresh database under
 * $APPDATA (set by the build for tests).
 */
fun startApp() {
    // The folder is kept and only the db file deleted, so every start builds the schema from
    // scratch.
    Files.createDirectories(dbLocation)
    Files.deleteIfExists(dbLocation.resolve("db"))
    startKoin {
        modules(mainModule, repositoryModule, viewModelModule, twitchModule, disruptorModule)
    }
    // Each scope is created under the id and name taken from its own object, which is how `get`
    // finds it again through `getScopeId`.
    listOf(MainScope, RepositoryScope, ViewModelScope, TwitchScope, DisruptorScope).forEach {
        KoinJavaComponent.getKoin().createScope(it.getScopeId(), it.getScopeName())
    }
}

/** Also forgets the Twitch client's circuit breakers, which a fresh start of the app doesn't share. */
fun stopApp() {
    stopKoin()
    com.netflix.hystrix.Hystrix.reset()
}

/** An instance from one of the app's scopes, e.g. `get<AppUserSettingsRepository>(RepositoryScope)`. */
inline fun <reified T : Any> get(scope: Any): T =
    KoinJavaComponent.getKoin().getScope(scope.getScopeId()).get()

/** Waits up to timeoutMs for check to hold, failing the test otherwise. */
fun eventually(timeoutMs: Long = 15_000, check: () -> Boolean) {
    // The check runs at least once and is then polled every 50 ms, so the 15-second default allows
    // about 300 tries.
    val end = System.currentTimeMillis() + timeoutMs
    while (!check()) {
        if (System.currentTimeMillis() > end) throw AssertionError("Condition not met within $timeoutMs ms")
        Thread.sleep(50)
    }
}

/** Stores a session for the channel, as login and Init leave it, without talking to Twitch. */
fun storeSession(channelId: String, affiliate: Boolean) {
    val settings = get<data.repositories.TwitchUserSettingsRepository>(RepositoryScope)
    settings.upsert(data.repositories.TwitchUserSettingsData.Insert("token", channelId))
    // `update` sets the affiliate flag on the row that `upsert` has just written.
    settings.update(data.repositories.TwitchUserSettingsData.Update(affiliatePartner = affiliate))
}
