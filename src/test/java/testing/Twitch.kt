/*
 * Connects the tests to one `TwitchStandIn`, started on first use and reused afterwards, with
 * every request sent through a newly built HttpClient. `control` posts to its control port to
 * script users and events. `authorize` and `issueToken` run the token flow against it to obtain an
 * access token. `initApp` combines these with the repositories and the Init view model to leave
 * the app logged in, with its EventSub subscriptions made.
 */
package testing

import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import stubs.twitch.TwitchStandIn

/**
 * One Twitch stand-in for the whole test run, on the folder whose trust store the build gives the
 * test JVM.
 */
object Twitch {
    /**
     * Null until the first `standIn` call, and again after `stop`.
     */
    private var running: TwitchStandIn? = null

    /**
     * A new instance starts only while `running` is null, so later calls across tests return the
     * same one.
     */
    fun standIn(): TwitchStandIn = running ?: TwitchStandIn(File("target/twitch-stand-in")).start().also { running = it }

    fun stop() {
        running?.stop()
        running = null
    }

    // Built once the stand-in has written the trust store: the JVM's default SSL context reads it
    // then, and only once. A new one for each call, so that no call reaches, over a kept-alive
    // connection, a callback server that an earlier test has stopped and that is still shutting down.
    private val http: HttpClient get() = run {
        standIn()
        // Redirects are never followed, so `authorize` reads the redirect response itself and its
        // Location header.
        HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build()
    }

    fun get(url: String): HttpResponse<String> =
        http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString())

    fun post(url: String): HttpResponse<String> =
        http.send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString())

    /** Sends a control call to the stand-in, e.g. control("events/follow?user_id=5"). */
    fun control(path: String): HttpResponse<String> = post("http://127.0.0.1:${standIn().controlPort}/control/$path")

    /** What a browser gets back from authorize: the redirect with the token in its fragment. */
    fun authorize(clientId: String): URI {
        val scope = URLEncoder.encode("chat:read chat:edit channel:read:redemptions channel:manage:redemptions", Charsets.UTF_8)
        val response = get(
            "https://id.twitch.tv/oauth2/authorize?response_type=token&client_id=$clientId" +
                "&redirect_uri=http://localhost:9999&scope=$scope&state=test"
        )
        // `orElseThrow` fails the call if authorize answered without a Location header.
        return URI.create(response.headers().firstValue("Location").orElseThrow())
    }

    fun issueToken(clientId: String): String =
        authorize(clientId).rawFragment.split('&').first { it.startsWith("access_token=") }.substringAfter('=')
}

/**
 * Logs the app in to the stand-in and runs Init as the Init screen does, for a channel that is
 * affiliate unless told otherwise; returns the client Init built, for the test to close.
 */
fun initApp(affiliate: Boolean = true): com.github.twitch4j.TwitchClient {
    val standIn = Twitch.standIn()
    // An empty type leaves the broadcaster without affiliate status.
    Twitch.control("broadcaster?type=${if (affiliate) "affiliate" else ""}")
    get<data.repositories.AppUserSettingsRepository>(unnamed.RepositoryScope)
        .upsert(data.AppUserSettingType.TWITCH_CLIENT_ID, "client-1")
    // Stores the issued token under the broadcaster's id, as login would.
    get<data.repositories.TwitchUserSettingsRepository>(unnamed.RepositoryScope).upsert(
        data.repositories.TwitchUserSettingsData.Insert(Twitch.issueToken("client-1"), standIn.broadcaster.id)
    )
    val init = get<viewmodel.AppInitViewModel>(unnamed.ViewModelScope)
    // Init must succeed, and then the five EventSub subscriptions must exist, before events sent
    // by a test can reach the consumers.
    eventually { init.uiState.value == viewmodel.AppInitUiState.Success }
    eventually { standIn.subscriptions.size == 5 }
    // Returns the TwitchClient held in TwitchScope, for the caller to close.
    return get(unnamed.TwitchScope)
}
