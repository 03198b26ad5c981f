/*
 * Reads and writes a single TwitchUserSettings row, always addressed as id 1, through a SQLDelight
 * driver. select builds a Query that maps that row either through a caller's lambda or into
 * TwitchUserSettings. upsert, update and delete each run one statement and then notify listeners
 * of the TwitchUserSettings table, so live select queries re-run after any write.
 */
package com.lorritor

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class TwitchUserSettingsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position in SELECT order; the first three are asserted non-null, while
   * affiliate_partner stays nullable.
   */
  public fun <T : Any> select(mapper: (
    id: Long,
    access_token: String,
    user_id: String,
    affiliate_partner: Long?,
  ) -> T): Query<T> = Query(-16952844, arrayOf("TwitchUserSettings"), driver, "TwitchUserSettings.sq", "select", "SELECT TwitchUserSettings.id, TwitchUserSettings.access_token, TwitchUserSettings.user_id, TwitchUserSettings.affiliate_partner FROM TwitchUserSettings WHERE id = 1") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)
    )
  }

  public fun select(): Query<TwitchUserSettings> = select { id, access_token, user_id, affiliate_partner ->
    TwitchUserSettings(
      id,
      access_token,
      user_id,
      affiliate_partner
    )
  }

  /**
   * A fresh insert leaves affiliate_partner out of the column list, but the conflict branch resets
   * it to 0.
   */
  public fun upsert(access_token: String, user_id: String): QueryResult<Long> {
    val result = driver.execute(50673191, """
        |INSERT INTO
        |TwitchUserSettings(id, access_token, user_id)
        |VALUES
        |(1, ?, ?)
        |ON CONFLICT (id) DO
        |UPDATE SET
        |access_token = ?,
        |user_id = ?,
        |affiliate_partner = 0
        """.trimMargin(), 4) {
          // Four placeholders need four bindings: the same token and user id fill VALUES and then
          // UPDATE SET.
          var parameterIndex = 0
          bindString(parameterIndex++, access_token)
          bindString(parameterIndex++, user_id)
          bindString(parameterIndex++, access_token)
          bindString(parameterIndex++, user_id)
        }
    // Notifying under the table name makes select queries registered on TwitchUserSettings
    // refresh.
    notifyQueries(50673191) { emit ->
      emit("TwitchUserSettings")
    }
    return result
  }

  public fun update(
    access_token: String?,
    user_id: String?,
    affiliate_partner: Long?,
  ): QueryResult<Long> {
    // COALESCE keeps the stored value for each null argument, so update(null, null, 1) changes
    // only affiliate_partner to 1.
    val result = driver.execute(50222529, """
        |UPDATE TwitchUserSettings
        |SET
        |access_token = COALESCE(?, access_token),
        |user_id = COALESCE(?, user_id),
        |affiliate_partner = COALESCE(?, affiliate_partner)
        |WHERE id = 1
        """.trimMargin(), 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, access_token)
          bindString(parameterIndex++, user_id)
          bindLong(parameterIndex++, affiliate_partner)
        }
    notifyQueries(50222529) { emit ->
      emit("TwitchUserSettings")
    }
    return result
  }

  public fun delete(): QueryResult<Long> {
    // No placeholders, so no binder is passed.
    val result = driver.execute(-446389597, """DELETE FROM TwitchUserSettings WHERE id = 1""", 0)
    notifyQueries(-446389597) { emit ->
      emit("TwitchUserSettings")
    }
    return result
  }
}
