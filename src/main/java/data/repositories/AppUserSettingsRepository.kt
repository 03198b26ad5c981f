/*
 * Contract for writing, reading and removing app settings keyed by AppUserSettingType, with
 * nullable string values.
 */
package data.repositories

import app.cash.sqldelight.db.QueryResult
import data.AppUserSettingType

interface AppUserSettingsRepository {
    fun upsert(type: AppUserSettingType, value: String?): QueryResult<Long>
    fun get(type: AppUserSettingType): String?
    fun delete(type: AppUserSettingType): QueryResult<Long>
}
