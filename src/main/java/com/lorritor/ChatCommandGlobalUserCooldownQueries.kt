/*
 * Stores one cooldown per user, keyed by user_id, and reads or clears it by channel. upsert writes
 * a user's cooldown_until together with the channel it applies to. getUserCooldown looks it up for
 * a user and channel pair, and deleteAllCooldowns clears the rows of one channel. Both writes emit
 * the table name "ChatCommandGlobalUserCooldown", which is the name GetUserCooldownQuery listens
 * on, so observed lookups are notified after each change.
 */
package com.lorritor

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class ChatCommandGlobalUserCooldownQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns only the cooldown_until text, asserted non-null. A user with no row for this channel
   * yields no rows. For example, a user's row set from channel A and later upserted from channel B
   * no longer matches a lookup with channel A.
   */
  public fun getUserCooldown(user_id: String, channel_id: String): Query<String> = GetUserCooldownQuery(user_id, channel_id) { cursor ->
    cursor.getString(0)!!
  }

  public fun upsert(
    user_id: String,
    channel_id: String,
    cooldown_until: String,
  ): QueryResult<Long> {
    // The conflict target is user_id alone. A user who already has a row gets both its
    // channel_id and its cooldown_until replaced, so the row belongs to the channel that wrote it
    // last.
    val result = driver.execute(523558656, """
        |INSERT INTO
        |ChatCommandGlobalUserCooldown(user_id, channel_id, cooldown_until)
        |VALUES
        |(?, ?, ?)
        |ON CONFLICT (user_id) DO UPDATE
        |SET channel_id = ?, cooldown_until = ?
        |WHERE user_id = ?
        """.trimMargin(), 6) {
          // The six bindings follow placeholder order: three insert values, then the two update
          // values, then the WHERE user_id.
          var parameterIndex = 0
          bindString(parameterIndex++, user_id)
          bindString(parameterIndex++, channel_id)
          bindString(parameterIndex++, cooldown_until)
          bindString(parameterIndex++, channel_id)
          bindString(parameterIndex++, cooldown_until)
          bindString(parameterIndex++, user_id)
        }
    notifyQueries(523558656) { emit ->
      emit("ChatCommandGlobalUserCooldown")
    }
    return result
  }

  /**
   * Only rows whose channel_id matches are removed. A user whose row was last written by another
   * channel keeps that cooldown.
   */
  public fun deleteAllCooldowns(channel_id: String): QueryResult<Long> {
    val result = driver.execute(-2015029405, """DELETE FROM ChatCommandGlobalUserCooldown WHERE channel_id = ?""",
        1) {
      var parameterIndex = 0
      bindString(parameterIndex++, channel_id)
    }
    notifyQueries(-2015029405) { emit ->
      emit("ChatCommandGlobalUserCooldown")
    }
    return result
  }

  /**
   * Holds the user and channel pair that is bound on every execution. Listeners are registered per
   * table, so any write to the table notifies this query, not only writes for this user.
   */
  private inner class GetUserCooldownQuery<out T : Any>(
    public val user_id: String,
    public val channel_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ChatCommandGlobalUserCooldown", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ChatCommandGlobalUserCooldown", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1206574053, """
        |SELECT cooldown_until
        |FROM ChatCommandGlobalUserCooldown
        |WHERE user_id = ? AND channel_id = ?
        """.trimMargin(), mapper, 2) {
      var parameterIndex = 0
      bindString(parameterIndex++, user_id)
      bindString(parameterIndex++, channel_id)
    }

    override fun toString(): String = "ChatCommandGlobalUserCooldown.sq:getUserCooldown"
  }
}
