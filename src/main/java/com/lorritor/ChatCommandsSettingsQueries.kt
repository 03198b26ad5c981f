/*
 * Reads and writes the per-channel command settings row. select builds a listener-backed query
 * whose cursor columns feed either a caller's mapper or the ChatCommandSettings constructor.
 * upsertCooldownDuration and update write the row and then emit the table name through
 * notifyQueries, which re-runs any SelectQuery listening under that name. The two writers treat
 * nulls differently: the upsert stores them, while update keeps the old column value.
 */
package com.lorritor

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class ChatCommandsSettingsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The SELECT's column order fixes cursor indexes 0 to 3. Only channel_id is asserted non-null;
   * the other three pass through as nulls.
   */
  public fun <T : Any> select(
    channel_id: String,
    mapper: (
      channel_id: String,
      global_cooldown_duration: Long?,
      global_cooldown_per_user_duration: Long?,
      global_cooldown_until: String?,
    ) -> T,
  ): Query<T> = SelectQuery(channel_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getString(3)
    )
  }

  /**
   * Convenience overload that maps each row straight into ChatCommandSettings.
   */
  public fun select(channel_id: String): Query<ChatCommandSettings> = select(channel_id) { channel_id_,
      global_cooldown_duration, global_cooldown_per_user_duration, global_cooldown_until ->
    ChatCommandSettings(
      channel_id_,
      global_cooldown_duration,
      global_cooldown_per_user_duration,
      global_cooldown_until
    )
  }

  public fun upsertCooldownDuration(
    channel_id: String,
    global_cooldown_duration: Long?,
    global_cooldown_per_user_duration: Long?,
  ): QueryResult<Long> {
    // Both durations are bound twice, once for VALUES and once for SET. global_cooldown_until is
    // never written here, so an existing value survives the upsert, while null durations do
    // overwrite the stored ones.
    val result = driver.execute(-1712285848,
        """
    |INSERT INTO
    |ChatCommandSettings(channel_id, global_cooldown_duration, global_cooldown_per_user_duration)
    |VALUES
    |(?, ?, ?)
    |ON CONFLICT (channel_id) DO
    |UPDATE SET
    |global_cooldown_duration = ?,
    |global_cooldown_per_user_duration = ?
    """.trimMargin(), 5) {
          var parameterIndex = 0
          bindString(parameterIndex++, channel_id)
          bindLong(parameterIndex++, global_cooldown_duration)
          bindLong(parameterIndex++, global_cooldown_per_user_duration)
          bindLong(parameterIndex++, global_cooldown_duration)
          bindLong(parameterIndex++, global_cooldown_per_user_duration)
        }
    notifyQueries(-1712285848) { emit ->
      emit("ChatCommandSettings")
    }
    return result
  }

  public fun update(
    global_cooldown_duration: Long?,
    global_cooldown_per_user_duration: Long?,
    global_cooldown_until: String?,
    channel_id: String,
  ): QueryResult<Long> {
    // COALESCE turns a null argument into "leave unchanged", so update(null, 30, null, "c") alters
    // only the per-user duration. A channel with no row still has none afterwards, since UPDATE
    // inserts nothing.
    val result = driver.execute(-806762813,
        """
    |UPDATE ChatCommandSettings
    |SET
    |global_cooldown_duration = COALESCE(?, global_cooldown_duration),
    |global_cooldown_per_user_duration = COALESCE(?, global_cooldown_per_user_duration),
    |global_cooldown_until = COALESCE(?, global_cooldown_until)
    |WHERE channel_id = ?
    """.trimMargin(), 4) {
          var parameterIndex = 0
          bindLong(parameterIndex++, global_cooldown_duration)
          bindLong(parameterIndex++, global_cooldown_per_user_duration)
          bindString(parameterIndex++, global_cooldown_until)
          bindString(parameterIndex++, channel_id)
        }
    notifyQueries(-806762813) { emit ->
      emit("ChatCommandSettings")
    }
    return result
  }

  private inner class SelectQuery<out T : Any>(
    public val channel_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers under the table name, so the emits in upsertCooldownDuration and update reach this
     * query.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ChatCommandSettings", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ChatCommandSettings", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-873938186,
        """SELECT ChatCommandSettings.channel_id, ChatCommandSettings.global_cooldown_duration, ChatCommandSettings.global_cooldown_per_user_duration, ChatCommandSettings.global_cooldown_until FROM ChatCommandSettings WHERE channel_id = ?""",
        mapper, 1) {
      bindString(0, channel_id)
    }

    override fun toString(): String = "ChatCommandsSettings.sq:select"
  }
}
