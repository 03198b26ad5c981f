/*
 * Implements the settings contract over the SQLDelight database, using each setting type's
 * constant name as the row key for the generated queries.
 */
package data.repositories

import app.cash.sqldelight.db.QueryResult
import com.lorritor.Database
import data.AppUserSettingType

class AppUserSettingsRepositoryImpl(
    val database: Database
): AppUserSettingsRepository {
    override fun upsert(type: AppUserSettingType, value: String?): QueryResult<Long> {
        return database.appUserSettingsQueries.upsert(type.name, value)
    }

    override fun get(type: AppUserSettingType): String? {
        // Returns null both when no row matches and when the stored value is null;
        // executeAsOneOrNull throws if more than one row matches.
        return database.appUserSettingsQueries.select(type.name).executeAsOneOrNull()?.value_
    }

    override fun delete(type: AppUserSettingType): QueryResult<Long> {
        return database.appUserSettingsQueries.delete(type.name)
    }

}
