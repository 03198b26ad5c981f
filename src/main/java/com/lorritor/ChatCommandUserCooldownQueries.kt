/*
 * Runs SQL against the per-user command cooldown table: one reactive read of a cooldown time by
 * command and user, an upsert, and a per-command delete. Both writes call notifyQueries with the
 * table name. That reaches the listeners GetCommandCooldownQuery registers on the driver under the
 * same name, so live queries re-run after each write.
 */
package com.lorritor

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class ChatCommandUserCooldownQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Yields only cooldown_until. The !! throws if the stored value is null, and a command and user
   * pair with no row gives an empty result.
   */
  public fun getCommandCooldown(command_id: Long, user_id: String): Query<String> =
      GetCommandCooldownQuery(command_id, user_id) { cursor ->
    cursor.getString(0)!!
  }

  public fun upsert(
    command_id: Long,
    user_id: String,
    channel_id: String,
    cooldown_until: String,
  ): QueryResult<Long> {
    // There are five placeholders but four arguments, because cooldown_until fills both the VALUES
    // slot and the SET slot. On a (command_id, user_id) clash only cooldown_until changes, so
    // upsert(7, "a", "y", t) over a row with channel "x" keeps "x".
    val result = driver.execute(608770813,
        """
    |INSERT INTO
    |ChatCommandUserCooldown(command_id, user_id, channel_id, cooldown_until)
    |VALUES
    |(?, ?, ?, ?)
    |ON CONFLICT (command_id, user_id) DO UPDATE
    |SET cooldown_until = ?
    """.trimMargin(), 5) {
          var parameterIndex = 0
          bindLong(parameterIndex++, command_id)
          bindString(parameterIndex++, user_id)
          bindString(parameterIndex++, channel_id)
          bindString(parameterIndex++, cooldown_until)
          bindString(parameterIndex++, cooldown_until)
        }
    notifyQueries(608770813) { emit ->
      emit("ChatCommandUserCooldown")
    }
    return result
  }

  public fun deleteCommandCooldowns(command_id: Long): QueryResult<Long> {
    // Matches on command_id alone, so the rows for every user and every channel of that command
    // are removed.
    val result = driver.execute(-80616202, """DELETE FROM ChatCommandUserCooldown WHERE command_id = ?""", 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, command_id)
        }
    notifyQueries(-80616202) { emit ->
      emit("ChatCommandUserCooldown")
    }
    return result
  }

  private inner class GetCommandCooldownQuery<out T : Any>(
    public val command_id: Long,
    public val user_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ChatCommandUserCooldown", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ChatCommandUserCooldown", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(197811822,
        """SELECT cooldown_until FROM ChatCommandUserCooldown WHERE command_id = ? AND user_id = ?""",
        mapper, 2) {
      var parameterIndex = 0
      bindLong(parameterIndex++, command_id)
      bindString(parameterIndex++, user_id)
    }

    override fun toString(): String = "ChatCommandUserCooldown.sq:getCommandCooldown"
  }
}
