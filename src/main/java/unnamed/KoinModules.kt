/*
 * Declares the Koin dependency graph as five modules, each bound to one named scope: main
 * (database and auth), repositories, view models, Twitch client pieces, and the disruptor engine.
 * Definitions reach across scopes with getScope on a fixed scope id, so every scope they name must
 * already be open under that id when something is first resolved. Scoped definitions give one
 * instance per open scope, and factories give a new instance on each request. The private helpers
 * at the end read stored settings to fill in the Twitch credential, the logged-in user and the
 * client id.
 */
package unnamed

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver

import com.github.philippheuer.credentialmanager.domain.OAuth2Credential
import com.github.twitch4j.TwitchClient
import com.github.twitch4j.TwitchClientBuilder
import com.github.twitch4j.auth.providers.TwitchIdentityProvider
import com.github.twitch4j.chat.TwitchChat
import com.github.twitch4j.common.util.ThreadUtils
import com.lorritor.Database

import consumers.FollowSubscribeStatus

import data.AppUserSettingType
import data.LRUCache
import data.repositories.AppUserSettingsRepository
import data.repositories.AppUserSettingsRepositoryImpl
import data.repositories.ChatCommandGlobalUserCooldownRepository
import data.repositories.ChatCommandGlobalUserCooldownRepositoryImpl
import data.repositories.ChatCommandSettingsRepository
import data.repositories.ChatCommandSettingsRepositoryImpl
import data.repositories.ChatCommandUserCooldownRepository
import data.repositories.ChatCommandUserCooldownRepositoryImpl
import data.repositories.CheerTriggerConfigRepository
import data.repositories.CheerTriggerConfigRepositoryImpl
import data.repositories.DisruptedChannelRewardRepository
import data.repositories.DisruptedChannelRewardRepositoryImpl
import data.repositories.DisruptedChatCommandRepository
import data.repositories.DisruptedChatCommandRepositoryImpl
import data.repositories.DisruptedTriggerRepository
import data.repositories.DisruptedTriggerRepositoryImpl
import data.repositories.DisruptorActivationRepository
import data.repositories.DisruptorActivationRepositoryImpl
import data.repositories.TwitchUserSettingsRepository
import data.repositories.TwitchUserSettingsRepositoryImpl

import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.flow.MutableSharedFlow

import model.DisruptorActivationModel
import model.LoggedInUser

import orchestrator.DisruptorEngine
import orchestrator.DisruptorHandler
import orchestrator.DisruptorRunner

import org.koin.core.component.getScopeId
import org.koin.core.component.getScopeName
import org.koin.dsl.module

import service.AuthService
import service.AuthServiceImpl
import service.ChannelDetailsService
import service.ChannelDetailsServiceImpl
import service.TwitchChatMessageSender
import service.TwitchClientInitService
import service.TwitchCustomRewardsService

import twitch.TwitchTokenValidator

import viewmodel.AppInitViewModel
import viewmodel.AuthViewModel
import viewmodel.ChannelSupportActionsViewModel
import viewmodel.ChatCommandsViewModel
import viewmodel.CustomRewardsViewModel
import viewmodel.FirstScreenViewModel
import viewmodel.HistoryViewModel
import viewmodel.OnboardingViewModel
import viewmodel.SettingsViewModel
import viewmodel.TwitchSetupViewModel

val mainModule = module {
    scope(MainScope.getScopeName()) {
        // One Database per main scope. Resolving it opens a SQLite file named db under the
        // database location, runs the schema creation on that driver and then wraps the driver.
        // Every repository below shares this one instance.
        scoped {
            val driver: SqlDriver = JdbcSqliteDriver("jdbc:sqlite:${getDbLocation()}/db")
            Database.Schema.create(driver)
            Database(driver)
        }

        // A new AuthService is built on each request, from the stored Twitch user settings
        // repository and an object resolved from the Twitch scope, so each service gets whatever
        // that scope hands out at that moment.
        factory<AuthService> {
            AuthServiceImpl(
                getScope(RepositoryScope.getScopeId()).get<TwitchUserSettingsRepository>(),
                getScope(TwitchScope.getScopeId()).get()
            )
        }

    }
}

val repositoryModule = module {
    scope(RepositoryScope.getScopeName()) {
        // Each repository is scoped, so there is one instance per repository scope, and all of
        // them sit on the main scope's single Database.
        scoped<DisruptedChannelRewardRepository> {
            DisruptedChannelRewardRepositoryImpl(getScope(MainScope.getScopeId()).get())
        }

        scoped<CheerTriggerConfigRepository> {
            CheerTriggerConfigRepositoryImpl(getScope(MainScope.getScopeId()).get<Database>())
        }

        scoped<DisruptedTriggerRepository> {
            // Resolves the cheer trigger config repository from this same scope, so it reuses that
            // scoped instance rather than building a second one.
            DisruptedTriggerRepositoryImpl(
                getScope(MainScope.getScopeId()).get<Database>(), getScope(
                    RepositoryScope.getScopeId()
                ).get<CheerTriggerConfigRepository>()
            )
        }

        scoped<DisruptorActivationRepository> {
            DisruptorActivationRepositoryImpl(
                getScope(
                    MainScope.getScopeId()
                ).get<Database>()
            )
        }

        scoped<AppUserSettingsRepository> {
            AppUserSettingsRepositoryImpl(
                getScope(
                    MainScope.getScopeId()
                ).get<Database>()
            )
        }

        scoped<TwitchUserSettingsRepository> {
            TwitchUserSettingsRepositoryImpl(
                getScope(
                    MainScope.getScopeId()
                ).get<Database>()
            )
        }

        scoped<ChatCommandSettingsRepository> {
            ChatCommandSettingsRepositoryImpl(
                getScope(
                    MainScope.getScopeId()
                ).get<Database>()
            )
        }

        scoped<DisruptedChatCommandRepository> {
            DisruptedChatCommandRepositoryImpl(
                getScope(
                    MainScope.getScopeId()
                ).get<Database>()
            )
        }

        scoped<ChatCommandUserCooldownRepository> {
            ChatCommandUserCooldownRepositoryImpl(
                getScope(
                    MainScope.getScopeId()
                ).get<Database>()
            )
        }

        scoped<ChatCommandGlobalUserCooldownRepository> {
            ChatCommandGlobalUserCooldownRepositoryImpl(
                getScope(
                    MainScope.getScopeId()
                ).get<Database>()
            )
        }
    }
}

val viewModelModule = module {
    scope(ViewModelScope.getScopeName()) {
        // Scoped view models live as long as the view model scope and keep their state across
        // lookups; the factory ones below are built fresh each time a screen asks for one.
        scoped {
            CustomRewardsViewModel(getScope(TwitchScope.getScopeId()).get(), getScope(RepositoryScope.getScopeId()).get())
        }

        factory {
            ChannelSupportActionsViewModel(getScope(RepositoryScope.getScopeId()).get<DisruptedTriggerRepository>(), getScope(RepositoryScope.getScopeId()).get<CheerTriggerConfigRepository>())
        }

        factory {
            FirstScreenViewModel(getScope(MainScope.getScopeId()).get<AuthService>(), getScope(RepositoryScope.getScopeId()).get<AppUserSettingsRepository>(), getScope(RepositoryScope.getScopeId()).get<TwitchUserSettingsRepository>())
        }

        factory {
            // The second argument comes from the disruptor scope, so that scope must be open
            // before a history screen is requested.
            HistoryViewModel(getScope(RepositoryScope.getScopeId()).get<DisruptorActivationRepository>(), getScope(DisruptorScope.getScopeId()).get())
        }

        factory {
            ChatCommandsViewModel(getScope(RepositoryScope.getScopeId()).get<DisruptedChatCommandRepository>(), getScope(RepositoryScope.getScopeId()).get<ChatCommandUserCooldownRepository>())
        }

        factory {
            SettingsViewModel(getScope(RepositoryScope.getScopeId()).get<ChatCommandSettingsRepository>(), getScope(RepositoryScope.getScopeId()).get<ChatCommandGlobalUserCooldownRepository>(),  getScope(MainScope.getScopeId()).get<AuthService>(), getScope(RepositoryScope.getScopeId()).get<AppUserSettingsRepository>())
        }

        scoped {
            AuthViewModel(getScope(MainScope.getScopeId()).get<AuthService>(), getScope(RepositoryScope.getScopeId()).get<TwitchUserSettingsRepository>(), getScope(RepositoryScope.getScopeId()).get<AppUserSettingsRepository>())
        }

        scoped {
            AppInitViewModel(getScope(TwitchScope.getScopeId()).get<TwitchClientInitService>(), getScope(RepositoryScope.getScopeId()).get<TwitchUserSettingsRepository>(), getScope(TwitchScope.getScopeId()).get())
        }

        scoped {
            OnboardingViewModel(getScope(RepositoryScope.getScopeId()).get())
        }

        factory {
            TwitchSetupViewModel(getScope(RepositoryScope.getScopeId()).get<AppUserSettingsRepository>(),getScope(RepositoryScope.getScopeId()).get<TwitchUserSettingsRepository>())
        }
    }
}

val twitchModule = module {
    scope(TwitchScope.getScopeName()) {
        // Built anew for each request, as is the AuthService that holds one, so that it reads the
        // client id stored by then: Twitch setup stores it after the app has started.
        factory<TwitchIdentityProvider> {
            // The second argument is the client secret, left null, and the redirect points at port
            // 9999 on this machine.
            TwitchIdentityProvider(
                getTwitchClientId(getScope(RepositoryScope.getScopeId()).get<AppUserSettingsRepository>()),
                null,
                "http://localhost:9999"
            )
        }

        scoped<ScheduledThreadPoolExecutor> {
            // Resolving this, directly or through the TwitchClient, builds a token validator over
            // a freshly built identity provider and starts the periodic check; the pool gets one
            // thread per available processor.
            val tokenValidator = TwitchTokenValidator(getScope(TwitchScope.getScopeId()).get<TwitchIdentityProvider>())
            val threadPool = ThreadUtils.getDefaultScheduledThreadPoolExecutor(
                "twitch4j",
                Runtime.getRuntime().availableProcessors()
            )
            // Re-validate the stored credential right away and then every hour
            threadPool.scheduleAtFixedRate(
                {
                    // The credential is looked up on each run, but because it is scoped the same
                    // OAuth2Credential instance comes back every time. The schedule has no initial
                    // delay and a period of 3600 seconds.
                    tokenValidator.validateCredential(
                        get<OAuth2Credential>()
                    )
                },
                0, Duration.ofHours(1).toSeconds(), TimeUnit.SECONDS
            )
            threadPool
        }

        scoped {
            // The access token and user id are read from stored settings once, when this scope
            // first builds the credential. If no Twitch user settings are stored, select() returns
            // null and the !! in the helpers throws, so this must not be resolved before those
            // settings are saved.
            OAuth2Credential("twitch",
                getLatestToken(getScope(RepositoryScope.getScopeId()).get<TwitchUserSettingsRepository>()),
                null,
                getUserId(getScope(RepositoryScope.getScopeId()).get<TwitchUserSettingsRepository>()),
                null,
               null,
                null
            )
        }

        scoped {
            // Affiliate or partner status falls back to false when the stored value is null, and
            // it is read once per Twitch scope like the credential.
            LoggedInUser(getUserId(getScope(RepositoryScope.getScopeId()).get<TwitchUserSettingsRepository>()), getAffiliatePartner(getScope(RepositoryScope.getScopeId()).get<TwitchUserSettingsRepository>()))
        }

        scoped<TwitchClient> {
            // The one scoped credential serves as both the Helix default token and the chat
            // account, and the client reuses the scoped thread pool, so building the client also
            // starts token validation.
            TwitchClientBuilder.builder()
                .withEnableEventSocket(true)
                .withEnableHelix(true)
                .withDefaultAuthToken(getScope(TwitchScope.getScopeId()).get<OAuth2Credential>())
                .withEnableChat(true)
                .withChatAccount(getScope(TwitchScope.getScopeId()).get<OAuth2Credential>())
                .withClientId(getTwitchClientId(getScope(RepositoryScope.getScopeId()).get<AppUserSettingsRepository>()))
                .withScheduledThreadPoolExecutor(getScope(TwitchScope.getScopeId()).get())
                .build()
        }

        scoped {
            TwitchCustomRewardsService(getScope(TwitchScope.getScopeId()).get<TwitchClient>(), getScope(TwitchScope.getScopeId()).get())
        }

        scoped {
            TwitchChatMessageSender(getScope(TwitchScope.getScopeId()).get<TwitchChat>(), getScope(TwitchScope.getScopeId()).get())
        }

        scoped {
            // Resolving this pulls in the DisruptorEngine, so the disruptor scope must be open as
            // well. It also gets the single shared LRU cache defined at the end of this scope.
            TwitchClientInitService(
                getScope(TwitchScope.getScopeId()).get<LoggedInUser>(),
                getScope(TwitchScope.getScopeId()).get<TwitchClient>(),
                getScope(DisruptorScope.getScopeId()).get<DisruptorEngine>(),
                getScope(RepositoryScope.getScopeId()).get<DisruptedChannelRewardRepository>(),
                getScope(RepositoryScope.getScopeId()).get<DisruptedTriggerRepository>(),
                getScope(RepositoryScope.getScopeId()).get<DisruptedChatCommandRepository>(),
                getScope(TwitchScope.getScopeId()).get<LRUCache<String, FollowSubscribeStatus>>(),
                getScope(TwitchScope.getScopeId()).get<OAuth2Credential>(),
                getScope(RepositoryScope.getScopeId()).get<ChatCommandGlobalUserCooldownRepository>(),
                getScope(RepositoryScope.getScopeId()).get<ChatCommandUserCooldownRepository>(),
                getScope(RepositoryScope.getScopeId()).get<ChatCommandSettingsRepository>(),
            )
        }

        scoped<ChannelDetailsService> {
            // Takes the scoped TwitchClient plus a second object resolved by inferred type from
            // this scope.
            ChannelDetailsServiceImpl(getScope(TwitchScope.getScopeId()).get<TwitchClient>(), getScope(TwitchScope.getScopeId()).get())
        }

        // One cache of at most 1000 entries, typed Any to Any, is shared; Koin matches definitions
        // by class only, so TwitchClientInitService's LRUCache<String, FollowSubscribeStatus> is
        // this same instance.
        scoped {
            LRUCache<Any, Any>(1000)
        }
    }
}

val disruptorModule = module {
    scope(DisruptorScope.getScopeName()) {
        scoped {
            // Takes the activation repository plus two more objects resolved by inferred type from
            // this disruptor scope.
            DisruptorEngine(getScope(RepositoryScope.getScopeId()).get<DisruptorActivationRepository>(),
                getScope(DisruptorScope.getScopeId()).get(),
            getScope(DisruptorScope.getScopeId()).get())
        }

        scoped {
            // Built with default settings: no replay and no extra buffer. An emit with no
            // collector is dropped; otherwise it suspends until every collector has taken the
            // value. There is one flow per disruptor scope, shared by everything that resolves it
            // here.
            MutableSharedFlow<DisruptorActivationModel>()
        }

        scoped {
            // Its single argument is resolved by inferred type from this disruptor scope, so it
            // shares scoped instances with the engine.
            DisruptorHandler(getScope(DisruptorScope.getScopeId()).get())
        }

        scoped {
            DisruptorRunner(getScope(RepositoryScope.getScopeId()).get<AppUserSettingsRepository>())
        }
    }
}

/**
 * The SQLite file named db is created inside this directory when the main scope builds its
 * Database.
 */
private fun getDbLocation(): Path = dbLocation

private fun getLatestToken(twitchUserSettingsRepository: TwitchUserSettingsRepository): String {
    // Reads the stored row on every call and throws NullPointerException when none is stored.
    return twitchUserSettingsRepository.select()!!.accessToken
}

private fun getUserId(twitchUserSettingsRepository: TwitchUserSettingsRepository): String {
    // Like the token helper, this reads the stored row on every call and throws when no row
    // exists.
    return twitchUserSettingsRepository.select()!!.userId
}

private fun getAffiliatePartner(twitchUserSettingsRepository: TwitchUserSettingsRepository): Boolean {
    // A stored row with a null affiliate flag yields false; a missing row still throws.
    return twitchUserSettingsRepository.select()!!.affiliatePartner ?: false
}

private fun getTwitchClientId(appUserSettingsRepository: AppUserSettingsRepository): String {
    // Returns an empty string rather than null when no client id is stored, so the identity
    // provider and TwitchClient can still be built before Twitch setup saves one.
    return appUserSettingsRepository.get(AppUserSettingType.TWITCH_CLIENT_ID) ?: ""
}
