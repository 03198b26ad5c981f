/*
 * Manages one broadcaster's channel point custom rewards through the Twitch Helix client: it
 * checks whether the account may have rewards, lists them, and creates, updates, toggles or
 * deletes them. Every call uses the injected credential's user id as the broadcaster id, so one
 * instance serves exactly one channel. The query, create and update methods wrap the request in
 * Either.catch and turn failures into a left value. Toggle and delete let exceptions from
 * execute() reach the caller. Create and update share getPrompt for the reward text, but they
 * build the limit settings differently.
 */
package service

import arrow.core.Either
import arrow.core.flatMap
import arrow.core.left
import arrow.core.right
import com.github.philippheuer.credentialmanager.domain.OAuth2Credential
import com.github.twitch4j.TwitchClient
import com.github.twitch4j.common.exception.NotFoundException
import com.github.twitch4j.helix.domain.CustomReward
import io.github.oshai.kotlinlogging.KotlinLogging
import java.net.ConnectException
import model.DisruptorType
import org.apache.commons.lang3.exception.ContextedRuntimeException

/**
 * The credential supplies both the access token sent on some requests and the user id used as
 * broadcaster id.
 */
class TwitchCustomRewardsService(
    private val twitchClient: TwitchClient,
    private val oAuth2Credential: OAuth2Credential,
) : CustomRewardsService {
    private val logger = KotlinLogging.logger {}

    /**
     * getUsers with null id and login lists asks for the user behind the token; the result is true
     * only when the first returned user is a partner or affiliate, and an empty list yields false.
     */
    override fun isUserEligibleForCustomRewards(userId: String): Either<Throwable, Boolean> {
        return Either.catch {
            twitchClient.helix.getUsers(oAuth2Credential.accessToken, null, null).execute()
        }
            .mapLeft { throwable ->
                logger.error(throwable) { "Could not check if the user is eligible for custom rewards." }
                // Every failure, not only network ones, is replaced by this ConnectException; the
                // original throwable survives only in the log.
                ConnectException("Could not connect to Twitch API")
            }.flatMap { users ->
                (
                    users.users.firstOrNull()?.broadcasterType == "partner" ||
                        users.users.firstOrNull()?.broadcasterType == "affiliate"
                ).right()
            }
    }

    /**
     * The ids list is passed through unchanged; each reward found is returned, and the response
     * wrapper is unwrapped in the final flatMap.
     */
    override fun getChannelRewards(ids: List<String>?): Either<Throwable, List<CustomReward>> {
        return Either.catch {
            twitchClient.helix.getCustomRewards(null, oAuth2Credential.userId, ids, false).execute()
        }
            .mapLeft {
                // When the cause is NotFoundException, the original throwable is kept so callers
                // can tell unknown reward ids apart from connection trouble; every other error
                // becomes a ConnectException.
                if (it.cause is NotFoundException) {
                    logger.error(it) { "The provided user rewards do not exists : $ids" }
                    it
                } else {
                    logger.error(it) { "Could not retrieve the user's custom rewards : $ids" }
                    ConnectException("Could not connect to Twitch API")
                }
            }
            .flatMap { it.rewards.right() }
    }

    /**
     * Success yields the first reward in the response, or null if the response lists none.
     * Failures are mapped to a ChannelRewardError rather than a Throwable.
     */
    override fun createChannelCustomReward(twitchChannelRewardToCreate: TwitchChannelRewardToCreate): Either<ChannelRewardError, CustomReward?> {
        return Either.catch {
            twitchClient.helix.createCustomReward(
                oAuth2Credential.accessToken,
                oAuth2Credential.userId,
                CustomReward()
                    .toBuilder()
                    .title(twitchChannelRewardToCreate.base.name)
                    .cost(twitchChannelRewardToCreate.base.cost)
                    .prompt(getPrompt(twitchChannelRewardToCreate.base.disruptorType, twitchChannelRewardToCreate.base.duration))
                    .backgroundColor("#392e5c")
                    .let { builder ->
                        if (twitchChannelRewardToCreate.base.hasLimits) {
                            // The cooldown is given in minutes and sent in seconds, with a default
                            // of one minute when unset; for example, minBetweenRedemptions 5 gives
                            // 300 seconds.
                            builder.globalCooldownSetting(
                                CustomReward.GlobalCooldownSetting().toBuilder()
                                    .globalCooldownSeconds(
                                        60 * (twitchChannelRewardToCreate.base.minBetweenRedemptions ?: 1),
                                    )
                                    .isEnabled(true)
                                    .build(),
                            )
                                .also { builder ->
                                    twitchChannelRewardToCreate.base.maxRedemptionsPerStream?.let {
                                        // A per-stream cap is set and enabled only when a value is
                                        // present; when it is null, the builder default is left
                                        // untouched.
                                        builder.maxPerStreamSetting(
                                            CustomReward.MaxPerStreamSetting().toBuilder()
                                                .maxPerStream(it)
                                                .isEnabled(true)
                                                .build(),
                                        )
                                    }
                                }
                                .also { builder ->
                                    twitchChannelRewardToCreate.base.maxRedemptionPerUserPerStream?.let {
                                        builder.maxPerUserPerStreamSetting(
                                            CustomReward.MaxPerUserPerStreamSetting().toBuilder()
                                                .maxPerUserPerStream(it)
                                                .isEnabled(true)
                                                .build(),
                                        )
                                    }
                                }
                        } else {
                            // Without limits, none of the three limit settings is set on the
                            // request.
                            builder
                        }
                    }
                    .shouldRedemptionsSkipRequestQueue(true)
                    .isEnabled(true)
                    .isInStock(true)
                    .isPaused(false)
                    .isUserInputRequired(false)
                    .build(),
            ).execute()
                .rewards
                .firstOrNull()
        }
            .fold(
                {
                    // The Twitch error code is read from the "errorMessage" context value, and
                    // only when the cause is a ContextedRuntimeException. A missing cause or
                    // unmatched code ends as UnknownError.
                    logger.error(it) { "An error occurred when trying to create reward" }
                    val errorMessage = (it.cause as? ContextedRuntimeException)?.getFirstContextValue("errorMessage")
                    logger.error(it) { "Error is $errorMessage" }
                    when (errorMessage) {
                        "CREATE_CUSTOM_REWARD_DUPLICATE_REWARD" -> ChannelRewardError.DuplicateChannelReward
                        "CREATE_CUSTOM_REWARD_TOO_MANY_REWARDS" -> ChannelRewardError.TooManyChannelRewards
                        else -> ChannelRewardError.UnknownError
                    }.left()
                },
                { rewards -> rewards.right() },
            )
    }

    /**
     * Unlike creation, all three limit settings are always sent, so previously set limits can be
     * switched off. Each one is enabled only when its value is above zero and hasLimits holds, and
     * a null value is sent as 0. For example, minBetweenRedemptions 2 with hasLimits true sends
     * 120 seconds enabled; with hasLimits false it sends 120 seconds disabled. Here an unset
     * cooldown becomes 0 rather than the one minute used on creation.
     */
    override fun updateChannelCustomReward(twitchChannelRewardToUpdate: TwitchChannelRewardToUpdate): Either<ChannelRewardError, CustomReward?> {
        return Either.catch {
            twitchClient.helix.updateCustomReward(
                null,
                oAuth2Credential.userId,
                twitchChannelRewardToUpdate.id,
                CustomReward()
                    .toBuilder()
                    .isEnabled(twitchChannelRewardToUpdate.enabled)
                    .title(twitchChannelRewardToUpdate.base.name)
                    .cost(twitchChannelRewardToUpdate.base.cost)
                    .prompt(getPrompt(twitchChannelRewardToUpdate.base.disruptorType, twitchChannelRewardToUpdate.base.duration))
                    .globalCooldownSetting(
                        CustomReward.GlobalCooldownSetting().toBuilder()
                            .globalCooldownSeconds((twitchChannelRewardToUpdate.base.minBetweenRedemptions ?: 0) * 60)
                            .isEnabled((twitchChannelRewardToUpdate.base.minBetweenRedemptions ?: 0) > 0 && twitchChannelRewardToUpdate.base.hasLimits)
                            .build(),
                    )
                    .maxPerStreamSetting(
                        CustomReward.MaxPerStreamSetting().toBuilder()
                            .maxPerStream(twitchChannelRewardToUpdate.base.maxRedemptionsPerStream ?: 0)
                            .isEnabled((twitchChannelRewardToUpdate.base.maxRedemptionsPerStream ?: 0) > 0 && twitchChannelRewardToUpdate.base.hasLimits)
                            .build(),
                    )
                    .maxPerUserPerStreamSetting(
                        CustomReward.MaxPerUserPerStreamSetting().toBuilder()
                            .maxPerUserPerStream(twitchChannelRewardToUpdate.base.maxRedemptionPerUserPerStream ?: 0)
                            .isEnabled((twitchChannelRewardToUpdate.base.maxRedemptionPerUserPerStream ?: 0) > 0 && twitchChannelRewardToUpdate.base.hasLimits)
                            .build(),
                    )
                    .build(),
            ).execute().rewards.firstOrNull()
        }
            .fold(
                {
                    logger.error(it) { "An error occurred when trying to update reward" }
                    // Same extraction and mapping as on creation.
                    val errorMessage = (it.cause as? ContextedRuntimeException)?.getFirstContextValue("errorMessage")
                    logger.error(it) { "Error is $errorMessage" }
                    // The matched codes carry the CREATE_ prefix, so any update error code not
                    // equal to one of them maps to UnknownError.
                    when (errorMessage) {
                        "CREATE_CUSTOM_REWARD_DUPLICATE_REWARD" -> ChannelRewardError.DuplicateChannelReward
                        "CREATE_CUSTOM_REWARD_TOO_MANY_REWARDS" -> ChannelRewardError.TooManyChannelRewards
                        else -> ChannelRewardError.UnknownError
                    }.left()
                },
                { rewards -> rewards.right() },
            )
    }

    /**
     * The request body sets only isEnabled, so the reward's other fields are not included in this
     * update. No Either wrapping is used, so any exception from execute() propagates.
     */
    override fun toggleChannelCustomReward(
        id: String,
        enabled: Boolean,
    ) {
        twitchClient.helix.updateCustomReward(
            null,
            oAuth2Credential.userId,
            id,
            CustomReward()
                .toBuilder()
                .isEnabled(enabled)
                .build(),
        )
            .execute()
    }

    /**
     * Deletion returns nothing, and exceptions from execute() go straight to the caller.
     */
    override fun deleteChannelCustomReward(id: String) {
        twitchClient.helix.deleteCustomReward(
            null,
            oAuth2Credential.userId,
            id,
        )
            .execute()
    }

    /**
     * Joins the disruptor description with the duration; a type described as "Mute" with duration
     * 30 gives "Mute for 30 seconds.". The duration is not checked for range.
     */
    private fun getPrompt(
        disruptorType: DisruptorType,
        duration: Int,
    ): String = "${disruptorType.description} for $duration seconds."
}
