/*
 * Backs TwitchUserSettingsRepository with the generated twitchUserSettingsQueries.
 * affiliatePartner goes to the database through the toLong helper and comes back through
 * toBoolean. Token and user id pass through unchanged.
 */
package data.repositories

import com.lorritor.Database
import model.TwitchUserSettingsModel
import unnamed.toBoolean
import unnamed.toLong

class TwitchUserSettingsRepositoryImpl(
    private val database: Database,
) : TwitchUserSettingsRepository {

    override fun upsert(settings: TwitchUserSettingsData.Insert) {
        database.twitchUserSettingsQueries.upsert(
            access_token = settings.accessToken,
            user_id = settings.userId,
        )
    }

    /**
     * A null affiliatePartner stays null instead of being converted, and it reaches the query
     * as-is along with the other fields.
     */
    override fun update(settings: TwitchUserSettingsData.Update) {
        database.twitchUserSettingsQueries.update(
            access_token = settings.accessToken,
            user_id = settings.userId,
            affiliate_partner = settings.affiliatePartner?.toLong(),
        )
    }

    override fun select(): TwitchUserSettingsModel? {
        // executeAsOneOrNull gives null when there is no row and throws if the query returns more
        // than one.
        return database.twitchUserSettingsQueries
            .select()
            .executeAsOneOrNull()?.let {
                TwitchUserSettingsModel(
                    accessToken = it.access_token,
                    userId = it.user_id,
                    affiliatePartner = it.affiliate_partner?.toBoolean(),
                )
            }
    }

    override fun delete() {
        database.twitchUserSettingsQueries.delete()
    }
}
