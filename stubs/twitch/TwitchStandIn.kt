/*
 * Stand-in for the Twitch servers that twitch4j talks to, which can't be reached from these
 * machines: id.twitch.tv (OAuth2 authorize, validate, revoke), api.twitch.tv/helix (users, custom
 * rewards, EventSub subscriptions, followers, subscriptions), the EventSub WebSocket
 * (eventsub.wss.twitch.tv/ws) and IRC over WebSocket (irc-ws.chat.twitch.tv). One process serves
 * them all with TLS on one port; the app's JVM reaches it through a hosts file and trusts its
 * self-signed certificate through a trust store, both written to the folder it is given.
 *
 * It keeps real state for one broadcaster: issued tokens, rewards, followers, subscribers, EventSub
 * subscriptions and the chat lines received. A plain-HTTP control API on loopback lets a tester
 * change that state, send follow / subscribe / cheer / redemption / chat events and read the chat
 * lines; see README.md. Not part of the app: it lives with the tests.
 */
package stubs.twitch

import com.fasterxml.jackson.databind.ObjectMapper
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.network.tls.certificates.buildKeyStore
import io.ktor.network.tls.certificates.saveToFile
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.connector
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.sslConnector
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.io.File
import java.net.URLEncoder
import java.security.KeyStore
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TwitchStandIn(
    private val folder: File,
    private val tlsPort: Int = 443,
    val controlPort: Int = 8765,
) {
    data class Token(val clientId: String, val scopes: List<String>)

    data class Viewer(val id: String, val login: String)

    private val json = ObjectMapper()

    val broadcaster = Viewer("100200300", "streamer")

    @Volatile
    var broadcasterType = ""
    val tokens = ConcurrentHashMap<String, Token>()
    val rewards: MutableMap<String, MutableMap<String, Any?>> = java.util.Collections.synchronizedMap(LinkedHashMap())
    val followers = ConcurrentHashMap<String, Viewer>()
    val subscribers = ConcurrentHashMap<String, Viewer>()
    val subscriptions = CopyOnWriteArrayList<Map<String, Any?>>()
    private val subscriptionTokens = ConcurrentHashMap<String, String>()
    val chatLines = CopyOnWriteArrayList<Map<String, String>>()
    private val sockets = ConcurrentHashMap<String, DefaultWebSocketServerSession>()

    private var server: EmbeddedServer<NettyApplicationEngine, NettyApplicationEngine.Configuration>? = null

    fun start(): TwitchStandIn {
        val keyStore = keyStore()
        server = embeddedServer(Netty, configure = {
            sslConnector(keyStore, ALIAS, { PASSWORD.toCharArray() }, { PASSWORD.toCharArray() }) {
                port = tlsPort
            }
            connector {
                host = "127.0.0.1"
                port = controlPort
            }
            enableHttp2 = false
        }) {
            install(WebSockets)
            routing {
                oauth()
                helix()
                eventSub()
                irc()
                control()
            }
        }.start(wait = false)
        return this
    }

    fun stop() {
        server?.stop(100, 1000)
        server = null
    }

    /** Forgets everything but the certificate, as if freshly started. */
    fun reset() {
        broadcasterType = ""
        tokens.clear()
        subscriptionTokens.clear()
        rewards.clear()
        followers.clear()
        subscribers.clear()
        subscriptions.clear()
        chatLines.clear()
    }

    /**
     * The key pair is made once per folder, so a JVM that already trusts it keeps working across
     * restarts of the stand-in; the trust store holds its certificate only.
     */
    private fun keyStore(): KeyStore {
        folder.mkdirs()
        val keyStoreFile = File(folder, "keystore.jks")
        if (keyStoreFile.exists()) {
            return KeyStore.getInstance("JKS").apply { keyStoreFile.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        }
        val keyStore = buildKeyStore {
            certificate(ALIAS) {
                password = PASSWORD
                daysValid = 3650
                domains = HOSTS
            }
        }
        keyStore.saveToFile(keyStoreFile, PASSWORD)
        KeyStore.getInstance("JKS").apply {
            load(null, null)
            setCertificateEntry(ALIAS, keyStore.getCertificate(ALIAS))
        }.saveToFile(File(folder, "truststore.jks"), PASSWORD)
        return keyStore
    }

    // id.twitch.tv
    private fun Route.oauth() {
        get("/oauth2/authorize") {
            val query = call.request.queryParameters
            val clientId = query["client_id"]
            val redirectUri = query["redirect_uri"]
            // Any client_id and redirect_uri are accepted and no login takes place, unlike Twitch,
            // which checks the redirect URI against the registered application and signs the user
            // in first.
            if (query["response_type"] != "token" || clientId.isNullOrBlank() || redirectUri.isNullOrBlank()) {
                return@get call.error(HttpStatusCode.BadRequest, "missing client_id, redirect_uri or response_type=token")
            }
            val scopes = query["scope"].orEmpty().split(' ', '+').filter { it.isNotBlank() }
            val token = UUID.randomUUID().toString().replace("-", "").take(30)
            tokens[token] = Token(clientId, scopes)
            val fragment = "access_token=$token&scope=${encode(scopes.joinToString(" "))}&state=${encode(query["state"].orEmpty())}&token_type=bearer"
            // Without force_verify the redirect is immediate; Twitch skips its consent page only
            // when the user has already authorized that client for these scopes.
            if (query["force_verify"] != "true") return@get call.respondRedirect("$redirectUri#$fragment")
            // force_verify: Twitch shows its consent page and waits for the user, as here.
            val page = "<html><body><p>${escape(clientId)} asks for: ${escape(scopes.joinToString(" "))}</p>" +
                "<a href=\"${escape("$redirectUri#$fragment")}\">Authorize</a></body></html>"
            call.respondText(page, ContentType.Text.Html)
        }
        get("/oauth2/validate") {
            val header = call.request.headers["Authorization"].orEmpty()
            val token = header.substringAfter(' ', "")
            val info = tokens[token] ?: return@get call.error(HttpStatusCode.Unauthorized, "invalid access token")
            // The answer always names the broadcaster and a fixed expires_in of 5,000,000 seconds,
            // and tokens here never expire; Twitch reports the token's own user and the time it
            // really has left.
            call.respondJson(
                mapOf(
                    "client_id" to info.clientId, "login" to broadcaster.login, "scopes" to info.scopes,
                    "user_id" to broadcaster.id, "expires_in" to 5_000_000,
                )
            )
        }
        post("/oauth2/revoke") {
            val query = call.request.queryParameters
            val info = tokens[query["token"].orEmpty()]
            if (info == null || info.clientId != query["client_id"]) {
                return@post call.error(HttpStatusCode.BadRequest, "Invalid token")
            }
            tokens.remove(query["token"])
            // Subscriptions made with a revoked token end, and their socket is told so.
            subscriptions.filter { subscriptionTokens[it["id"]] == query["token"] }.forEach { subscription ->
                subscriptions.remove(subscription)
                val revoked = subscription + ("status" to "authorization_revoked")
                sockets[(subscription["transport"] as Map<*, *>)["session_id"]]
                    ?.send(envelope("revocation", mapOf("subscription" to revoked), revoked))
            }
            call.respondText("", status = HttpStatusCode.OK)
        }
    }

    // api.twitch.tv/helix
    private fun Route.helix() {
        get("/helix/users") {
            call.user() ?: return@get
            val query = call.request.queryParameters
            val ids = query.getAll("id").orEmpty()
            val logins = query.getAll("login").orEmpty()
            // An id or login other than the broadcaster's gives no entry, whereas Twitch would
            // look up any user.
            val matches = (ids.isEmpty() && logins.isEmpty()) || broadcaster.id in ids || broadcaster.login in logins
            call.respondJson(mapOf("data" to if (matches) listOf(user()) else emptyList()))
        }
        get("/helix/channel_points/custom_rewards") {
            if (!call.rewardsAllowed()) return@get
            val ids = call.request.queryParameters.getAll("id").orEmpty()
            val found = synchronized(rewards) { rewards.values.filter { ids.isEmpty() || it["id"] in ids } }
            if (ids.isNotEmpty() && found.isEmpty()) {
                return@get call.error(HttpStatusCode.NotFound, "No custom rewards with the specified IDs were found")
            }
            call.respondJson(mapOf("data" to found))
        }
        post("/helix/channel_points/custom_rewards") {
            if (!call.rewardsAllowed()) return@post
            val body = call.receiveMap()
            val title = body["title"] as? String
            val cost = (body["cost"] as? Number)?.toInt()
            if (title.isNullOrBlank() || cost == null || cost < 1) {
                return@post call.error(HttpStatusCode.BadRequest, "title and a cost of at least 1 are required")
            }
            val reward = synchronized(rewards) {
                when {
                    rewards.values.any { (it["title"] as String).equals(title, ignoreCase = true) } -> null
                    rewards.size >= 50 -> emptyMap()
                    else -> newReward(body).also { rewards[it["id"] as String] = it }
                }
            }
            when {
                reward == null -> call.error(HttpStatusCode.BadRequest, "CREATE_CUSTOM_REWARD_DUPLICATE_REWARD")
                reward.isEmpty() -> call.error(HttpStatusCode.BadRequest, "CREATE_CUSTOM_REWARD_TOO_MANY_REWARDS")
                else -> call.respondJson(mapOf("data" to listOf(reward)))
            }
        }
        patch("/helix/channel_points/custom_rewards") {
            if (!call.rewardsAllowed()) return@patch
            val id = call.request.queryParameters["id"].orEmpty()
            val body = call.receiveMap()
            val result = synchronized(rewards) {
                // Any client may edit or delete any reward, whereas Twitch lets only the client id
                // that created a reward change it.
                val reward = rewards[id] ?: return@synchronized HttpStatusCode.NotFound
                val title = body["title"] as? String
                if (title != null && rewards.values.any { it !== reward && (it["title"] as String).equals(title, ignoreCase = true) }) {
                    return@synchronized HttpStatusCode.BadRequest
                }
                applyRewardFields(reward, body)
                HttpStatusCode.OK
            }
            when (result) {
                HttpStatusCode.NotFound -> call.error(result, "Custom reward not found")
                HttpStatusCode.BadRequest -> call.error(result, "CREATE_CUSTOM_REWARD_DUPLICATE_REWARD")
                else -> call.respondJson(mapOf("data" to listOf(rewards[id])))
            }
        }
        delete("/helix/channel_points/custom_rewards") {
            if (!call.rewardsAllowed()) return@delete
            if (rewards.remove(call.request.queryParameters["id"].orEmpty()) == null) {
                return@delete call.error(HttpStatusCode.NotFound, "Custom reward not found")
            }
            call.respondText("", status = HttpStatusCode.NoContent)
        }
        post("/helix/eventsub/subscriptions") {
            val token = call.request.headers["Authorization"].orEmpty().removePrefix("Bearer ")
            call.user() ?: return@post
            val body = call.receiveMap()
            val type = body["type"] as? String
            val version = body["version"] as? String
            val condition = body["condition"] as? Map<*, *>
            val sessionId = (body["transport"] as? Map<*, *>)?.get("session_id") as? String
            // Only the type and version are checked, not the condition's fields or the token's
            // scopes; Twitch rejects a condition that does not fit the type and refuses a token
            // that lacks the needed scope.
            if (type == null || version == null || condition == null || SUBSCRIPTION_TYPES[type] != version) {
                return@post call.error(HttpStatusCode.BadRequest, "unknown subscription type or version: $type $version")
            }
            if (sessionId == null || !sockets.containsKey(sessionId)) {
                return@post call.error(HttpStatusCode.BadRequest, "websocket transport session does not exist or has already disconnected")
            }
            if (subscriptions.any { it["type"] == type && it["condition"] == condition && (it["transport"] as Map<*, *>)["session_id"] == sessionId }) {
                return@post call.error(HttpStatusCode.Conflict, "subscription already exists")
            }
            val subscription = mapOf(
                "id" to UUID.randomUUID().toString(), "status" to "enabled", "type" to type, "version" to version,
                "condition" to condition, "created_at" to Instant.now().toString(), "cost" to 0,
                "transport" to mapOf("method" to "websocket", "session_id" to sessionId, "connected_at" to Instant.now().toString()),
            )
            subscriptions += subscription
            subscriptionTokens[subscription["id"] as String] = token
            // cost is always 0 and there is no cap on subscriptions per session, unlike Twitch's
            // WebSocket limits.
            call.respondJson(
                mapOf("data" to listOf(subscription), "total" to subscriptions.size, "total_cost" to 0, "max_total_cost" to 10),
                HttpStatusCode.Accepted,
            )
        }
        get("/helix/channels/followers") {
            if (!call.ownChannel()) return@get
            val userId = call.request.queryParameters["user_id"]
            // followed_at is the time of the query, and every match comes in one page with empty
            // pagination, whereas Twitch keeps the real follow time and pages with first and
            // after.
            val found = followers.values.filter { userId == null || it.id == userId }.map {
                mapOf("user_id" to it.id, "user_login" to it.login, "user_name" to it.login, "followed_at" to Instant.now().toString())
            }
            call.respondJson(mapOf("data" to found, "total" to found.size, "pagination" to emptyMap<String, String>()))
        }
        get("/helix/subscriptions") {
            if (!call.ownChannel()) return@get
            val userIds = call.request.queryParameters.getAll("user_id").orEmpty()
            // Without user_id nothing is returned, whereas Twitch then lists all of the
            // broadcaster's subscribers; every entry here is a tier 1000 subscription and never a
            // gift.
            val found = subscribers.values.filter { it.id in userIds }.map {
                mapOf(
                    "broadcaster_id" to broadcaster.id, "broadcaster_login" to broadcaster.login, "broadcaster_name" to broadcaster.login,
                    "is_gift" to false, "tier" to "1000", "plan_name" to "Subscription", "user_id" to it.id,
                    "user_login" to it.login, "user_name" to it.login,
                )
            }
            call.respondJson(mapOf("data" to found))
        }
    }

    // eventsub.wss.twitch.tv/ws: a welcome with the session id, keepalives, then notifications.
    private fun Route.eventSub() {
        webSocket("/ws") {
            val sessionId = UUID.randomUUID().toString()
            sockets[sessionId] = this
            send(
                envelope(
                    "session_welcome",
                    mapOf(
                        "session" to mapOf(
                            "id" to sessionId, "status" to "connected", "connected_at" to Instant.now().toString(),
                            "keepalive_timeout_seconds" to KEEPALIVE_SECONDS, "reconnect_url" to null,
                        )
                    ),
                )
            )
            val keepalive = launch {
                while (true) {
                    // A keepalive goes out every half timeout (10 × 500 ms = 5 s), even while
                    // notifications flow, whereas Twitch sends one only after a quiet spell; nor
                    // does anything close a session that never subscribes, as Twitch does about
                    // ten seconds after the welcome.
                    delay(KEEPALIVE_SECONDS * 500L)
                    send(envelope("session_keepalive", emptyMap<String, Any>()))
                }
            }
            try {
                // Incoming frames are read and dropped; Twitch closes the connection with code
                // 4001 when a client sends it messages.
                for (frame in incoming) {
                    // Clients may not send anything but control frames.
                }
            } finally {
                keepalive.cancel()
                sockets.remove(sessionId)
                subscriptions.removeIf { (it["transport"] as Map<*, *>)["session_id"] == sessionId }
            }
        }
    }

    private suspend fun DefaultWebSocketServerSession.send(message: Map<String, Any?>) =
        outgoing.send(Frame.Text(json.writeValueAsString(message)))

    private fun envelope(type: String, payload: Map<String, Any?>, subscription: Map<String, Any?>? = null) = mapOf(
        "metadata" to listOfNotNull(
            "message_id" to UUID.randomUUID().toString(),
            "message_type" to type,
            "message_timestamp" to Instant.now().toString(),
            subscription?.let { "subscription_type" to it["type"] },
            subscription?.let { "subscription_version" to it["version"] },
        ).toMap(),
        "payload" to payload,
    )

    /**
     * Sends the event to every subscription of that type for this broadcaster, and returns how many
     * got it.
     */
    private suspend fun notify(type: String, event: Map<String, Any?>): Int {
        val targets = subscriptions.filter {
            it["type"] == type && (it["condition"] as Map<*, *>)["broadcaster_user_id"] == broadcaster.id
        }
        return targets.count { subscription ->
            val socket = sockets[(subscription["transport"] as Map<*, *>)["session_id"]] ?: return@count false
            socket.send(envelope("notification", mapOf("subscription" to subscription, "event" to event), subscription))
            true
        }
    }

    // irc-ws.chat.twitch.tv: enough IRC for a client to log in, join and send PRIVMSG.
    private fun Route.irc() {
        webSocket("/") {
            var nick: String? = null
            var token: String? = null
            suspend fun reply(vararg lines: String) = outgoing.send(Frame.Text(lines.joinToString("") { "$it\r\n" }))
            for (frame in incoming) {
                if (frame !is Frame.Text) continue
                for (line in frame.readText().split("\r\n", "\n").filter { it.isNotBlank() }) {
                    val command = line.substringBefore(' ').uppercase()
                    val rest = line.substringAfter(' ', "")
                    // CAP REQ is acknowledged for any capability, where Twitch answers NAK to
                    // unknown ones; JOIN gets no NAMES (353/366) reply and always carries the
                    // broadcaster's room-id, whatever the channel; PRIVMSG is only recorded in
                    // chatLines and never relayed to other connections.
                    when (command) {
                        "CAP" -> if (rest.startsWith("REQ")) reply(":tmi.twitch.tv CAP * ACK :${rest.substringAfter(':')}")
                        "PASS" -> token = rest.removePrefix("oauth:")
                        "NICK" -> {
                            nick = rest.trim().lowercase()
                            if (nick!!.startsWith("justinfan") || (tokens.containsKey(token) && nick == broadcaster.login)) {
                                // Only 001 and 376 are sent, and GLOBALUSERSTATE goes out even
                                // without the tags capability; Twitch sends the whole 001 to 004
                                // and MOTD block, and tagged lines only to clients that requested
                                // tags.
                                reply(
                                    ":tmi.twitch.tv 001 $nick :Welcome, GLHF!",
                                    ":tmi.twitch.tv 376 $nick :>",
                                    "@badges=;color=;display-name=$nick;user-id=${broadcaster.id} :tmi.twitch.tv GLOBALUSERSTATE",
                                )
                            } else {
                                reply(":tmi.twitch.tv NOTICE * :Login authentication failed")
                                close()
                            }
                        }
                        "JOIN" -> rest.split(',').map { it.trim() }.forEach { channel ->
                            reply(
                                ":$nick!$nick@$nick.tmi.twitch.tv JOIN $channel",
                                "@emote-only=0;followers-only=-1;r9k=0;room-id=${broadcaster.id};slow=0;subs-only=0 :tmi.twitch.tv ROOMSTATE $channel",
                            )
                        }
                        "PRIVMSG" -> chatLines += mapOf(
                            "channel" to rest.substringBefore(' ').removePrefix("#"),
                            "text" to rest.substringAfter(" :"),
                        )
                        "PING" -> reply("PONG :tmi.twitch.tv")
                    }
                }
            }
        }
    }

    // Plain HTTP on loopback, for the tester.
    private fun Route.control() {
        post("/control/broadcaster") {
            broadcasterType = call.request.queryParameters["type"].orEmpty()
            call.respondJson(user())
        }
        post("/control/followers") {
            val viewer = call.viewer() ?: return@post
            followers[viewer.id] = viewer
            call.respondJson(followers.values.map { it.id })
        }
        post("/control/subscribers") {
            val viewer = call.viewer() ?: return@post
            subscribers[viewer.id] = viewer
            call.respondJson(subscribers.values.map { it.id })
        }
        post("/control/events/{type}") {
            val viewer = call.viewer() ?: return@post
            val query = call.request.queryParameters
            val base = mapOf(
                "broadcaster_user_id" to broadcaster.id, "broadcaster_user_login" to broadcaster.login,
                "broadcaster_user_name" to broadcaster.login,
            )
            val user = mapOf("user_id" to viewer.id, "user_login" to viewer.login, "user_name" to viewer.login)
            val (type, event) = when (call.parameters["type"]) {
                "follow" -> "channel.follow" to base + user + ("followed_at" to Instant.now().toString())
                "subscribe" -> "channel.subscribe" to base + user + mapOf("tier" to (query["tier"] ?: "1000"), "is_gift" to false)
                "cheer" -> {
                    val bits = query["bits"]?.toIntOrNull() ?: return@post call.error(HttpStatusCode.BadRequest, "bits needed")
                    "channel.cheer" to base + user + mapOf("is_anonymous" to false, "message" to "Cheer$bits", "bits" to bits)
                }
                "redemption" -> {
                    val reward = rewards[query["reward_id"].orEmpty()]
                        ?: return@post call.error(HttpStatusCode.NotFound, "no reward ${query["reward_id"]}")
                    "channel.channel_points_custom_reward_redemption.add" to base + user + mapOf(
                        "id" to UUID.randomUUID().toString(), "user_input" to "", "status" to "unfulfilled",
                        "reward" to mapOf("id" to reward["id"], "title" to reward["title"], "cost" to reward["cost"], "prompt" to reward["prompt"]),
                        "redeemed_at" to Instant.now().toString(),
                    )
                }
                "chat" -> {
                    val text = query["text"] ?: return@post call.error(HttpStatusCode.BadRequest, "text needed")
                    "channel.chat.message" to base + mapOf(
                        "chatter_user_id" to viewer.id, "chatter_user_login" to viewer.login, "chatter_user_name" to viewer.login,
                        "message_id" to UUID.randomUUID().toString(),
                        "message" to mapOf("text" to text, "fragments" to listOf(mapOf("type" to "text", "text" to text))),
                        "color" to "", "badges" to emptyList<Any>(), "message_type" to "text",
                    )
                }
                else -> return@post call.error(HttpStatusCode.NotFound, "unknown event ${call.parameters["type"]}")
            }
            call.respondJson(mapOf("type" to type, "delivered" to notify(type, event)))
        }
        get("/control/chat") { call.respondJson(chatLines.toList()) }
        get("/control/subscriptions") { call.respondJson(subscriptions.toList()) }
        get("/control/rewards") { call.respondJson(synchronized(rewards) { rewards.values.toList() }) }
    }

    private fun user() = mapOf(
        "id" to broadcaster.id, "login" to broadcaster.login, "display_name" to broadcaster.login, "type" to "",
        "broadcaster_type" to broadcasterType, "description" to "", "profile_image_url" to "", "offline_image_url" to "",
        "view_count" to 0, "created_at" to "2020-01-01T00:00:00Z",
    )

    private fun newReward(body: Map<String, Any?>): MutableMap<String, Any?> = mutableMapOf<String, Any?>(
        "broadcaster_id" to broadcaster.id, "broadcaster_login" to broadcaster.login, "broadcaster_name" to broadcaster.login,
        "id" to UUID.randomUUID().toString(), "title" to null, "prompt" to "", "cost" to null, "image" to null,
        "default_image" to mapOf("url_1x" to "", "url_2x" to "", "url_4x" to ""), "background_color" to "#9147FF",
        "is_enabled" to true, "is_user_input_required" to false,
        "max_per_stream_setting" to mapOf("is_enabled" to false, "max_per_stream" to 0),
        "max_per_user_per_stream_setting" to mapOf("is_enabled" to false, "max_per_user_per_stream" to 0),
        "global_cooldown_setting" to mapOf("is_enabled" to false, "global_cooldown_seconds" to 0),
        "is_paused" to false, "is_in_stock" to true, "should_redemptions_skip_request_queue" to false,
        "redemptions_redeemed_current_stream" to null, "cooldown_expires_at" to null,
    ).also { applyRewardFields(it, body) }

    /** Requests carry the three limit settings flat; responses nest them. */
    private fun applyRewardFields(reward: MutableMap<String, Any?>, body: Map<String, Any?>) {
        listOf(
            "title", "prompt", "cost", "background_color", "is_enabled", "is_user_input_required", "is_paused",
            "should_redemptions_skip_request_queue",
        ).filter { body.containsKey(it) }.forEach { reward[it] = body[it] }
        fun setting(name: String, enabledKey: String, valueKey: String) {
            val current = reward[name] as Map<*, *>
            reward[name] = mapOf(
                "is_enabled" to (body[enabledKey] ?: current["is_enabled"]),
                valueKey to (body[valueKey] ?: current[valueKey]),
            )
        }
        setting("max_per_stream_setting", "is_max_per_stream_enabled", "max_per_stream")
        setting("max_per_user_per_stream_setting", "is_max_per_user_per_stream_enabled", "max_per_user_per_stream")
        setting("global_cooldown_setting", "is_global_cooldown_enabled", "global_cooldown_seconds")
    }

    /** The token of a helix request, checked against its Client-Id; answers 401 itself if bad. */
    private suspend fun ApplicationCall.user(): Token? {
        val token = tokens[request.headers["Authorization"].orEmpty().removePrefix("Bearer ")]
        // Scopes are never checked on helix calls; Twitch answers 401 when the token lacks the
        // scope an endpoint needs.
        if (token == null || token.clientId != request.headers["Client-Id"]) {
            error(HttpStatusCode.Unauthorized, "Invalid OAuth token")
            return null
        }
        return token
    }

    private suspend fun ApplicationCall.ownChannel(): Boolean {
        user() ?: return false
        if (request.queryParameters["broadcaster_id"] != broadcaster.id) {
            error(HttpStatusCode.Forbidden, "broadcaster_id must match the user in the OAuth token")
            return false
        }
        return true
    }

    private suspend fun ApplicationCall.rewardsAllowed(): Boolean {
        if (!ownChannel()) return false
        if (broadcasterType != "affiliate" && broadcasterType != "partner") {
            error(HttpStatusCode.Forbidden, "The broadcaster must have partner or affiliate status.")
            return false
        }
        return true
    }

    private suspend fun ApplicationCall.viewer(): Viewer? {
        val id = request.queryParameters["user_id"]
        if (id.isNullOrBlank()) {
            error(HttpStatusCode.BadRequest, "user_id needed")
            return null
        }
        return Viewer(id, request.queryParameters["user_login"] ?: "viewer$id")
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun ApplicationCall.receiveMap(): Map<String, Any?> =
        json.readValue(receiveText(), Map::class.java) as Map<String, Any?>

    private suspend fun ApplicationCall.respondJson(body: Any?, status: HttpStatusCode = HttpStatusCode.OK) =
        respondText(json.writeValueAsString(body), ContentType.Application.Json, status)

    private suspend fun ApplicationCall.error(status: HttpStatusCode, message: String) =
        respondJson(mapOf("error" to status.description, "status" to status.value, "message" to message), status)

    private fun encode(value: String) = URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")

    private fun escape(value: String) = value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")

    companion object {
        const val PASSWORD = "changeit"
        private const val ALIAS = "twitch"
        private const val KEEPALIVE_SECONDS = 10
        val HOSTS = listOf("id.twitch.tv", "api.twitch.tv", "eventsub.wss.twitch.tv", "irc-ws.chat.twitch.tv")

        /** The EventSub types served, with their version. */
        private val SUBSCRIPTION_TYPES = mapOf(
            "channel.cheer" to "1",
            "channel.subscribe" to "1",
            "channel.follow" to "2",
            "channel.chat.message" to "1",
            "channel.channel_points_custom_reward_redemption.add" to "1",
        )

        /** Usage: TwitchStandIn [folder] [tls port] [control port]; runs until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = TwitchStandIn(
                File(args.getOrElse(0) { "target/twitch-stand-in" }),
                args.getOrNull(1)?.toInt() ?: 443,
                args.getOrNull(2)?.toInt() ?: 8765,
            ).start()
            println("Twitch stand-in: TLS on ${standIn.tlsPort}, control on 127.0.0.1:${standIn.controlPort}, trust store in ${standIn.folder}")
            Thread.currentThread().join()
        }
    }
}
