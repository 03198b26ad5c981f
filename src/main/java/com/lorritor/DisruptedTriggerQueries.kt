/*
 * Wraps SQL on the DisruptedTrigger table behind a SqlDriver, turning each read into a Query and
 * each write into a direct driver call. Reads bind their arguments and map cursor rows by column
 * position, either through a caller's mapper or into DisruptedTrigger. After each write runs,
 * notifyQueries emits the table name "DisruptedTrigger". Both query classes listen on that same
 * name, so an observed selectEnabled or selectAll refreshes after any insert, update, delete or
 * enable.
 */
package com.lorritor

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class DisruptedTriggerQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position 0 to 5 in the SELECT's order, so editing that column list means
   * editing these indices. Each !! throws if the driver returns null for a column.
   */
  public fun <T : Any> selectEnabled(
    trigger_type: String,
    channel_id: String,
    mapper: (
      id: Long,
      channel_id: String,
      trigger_type: String,
      disruptor_type: String,
      duration: Long,
      enabled: Long,
    ) -> T,
  ): Query<T> = SelectEnabledQuery(trigger_type, channel_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!
    )
  }

  /**
   * ::DisruptedTrigger fits as the mapper because its constructor takes the same six values in the
   * same order.
   */
  public fun selectEnabled(trigger_type: String, channel_id: String): Query<DisruptedTrigger> =
      selectEnabled(trigger_type, channel_id, ::DisruptedTrigger)

  /**
   * Maps rows the same way as selectEnabled but filters only on channel_id, so disabled triggers
   * are returned too.
   */
  public fun <T : Any> selectAll(channel_id: String, mapper: (
      id: Long,
      channel_id: String,
      trigger_type: String,
      disruptor_type: String,
      duration: Long,
      enabled: Long,
    ) -> T): Query<T> = SelectAllQuery(channel_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!
    )
  }

  public fun selectAll(channel_id: String): Query<DisruptedTrigger> = selectAll(channel_id,
      ::DisruptedTrigger)

  /**
   * SQLite's last_insert_rowid reports the latest insert on the current connection. It gives the
   * id of a row from insert only when read on that connection before another insert.
   */
  public fun lastInsertedRowId(): ExecutableQuery<Long> = Query(-934731028, driver,
      "DisruptedTrigger.sq", "lastInsertedRowId", "SELECT last_insert_rowid()") { cursor ->
    cursor.getLong(0)!!
  }

  public fun insert(
    trigger_type: String,
    channel_id: String,
    disruptor_type: String,
    duration: Long,
    enabled: Long,
  ): QueryResult<Long> {
    // Placeholders bind by zero-based index in the column list's order, so trigger_type takes
    // index 0 although channel_id comes first in the data class.
    val result = driver.execute(-243871660, """
        |INSERT INTO
        |DisruptedTrigger(trigger_type, channel_id, disruptor_type, duration, enabled)
        |VALUES
        |(?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, trigger_type)
          bindString(1, channel_id)
          bindString(2, disruptor_type)
          bindLong(3, duration)
          bindLong(4, enabled)
        }
    // Runs after execute, so listeners re-query only once the row is written.
    notifyQueries(-243871660) { emit ->
      emit("DisruptedTrigger")
    }
    return result
  }

  /**
   * channel_id is not among the columns set, so an update keeps a trigger in its channel. If no
   * row has this id, nothing changes.
   */
  public fun update(
    trigger_type: String,
    disruptor_type: String,
    duration: Long,
    enabled: Long,
    id: Long,
  ): QueryResult<Long> {
    val result = driver.execute(101074532, """
        |UPDATE DisruptedTrigger
        |SET trigger_type = ?,
        |    disruptor_type = ?,
        |    duration = ?,
        |    enabled = ?
        |WHERE id = ?
        """.trimMargin(), 5) {
          bindString(0, trigger_type)
          bindString(1, disruptor_type)
          bindLong(2, duration)
          bindLong(3, enabled)
          bindLong(4, id)
        }
    notifyQueries(101074532) { emit ->
      emit("DisruptedTrigger")
    }
    return result
  }

  public fun delete(id: Long): QueryResult<Long> {
    val result = driver.execute(-395537594, """DELETE FROM DisruptedTrigger WHERE id = ?""", 1) {
          bindLong(0, id)
        }
    notifyQueries(-395537594) { emit ->
      emit("DisruptedTrigger")
    }
    return result
  }

  /**
   * selectEnabled matches only enabled = 1. For example, a value of 2 hides the row from
   * selectEnabled but leaves it in selectAll.
   */
  public fun enable(enabled: Long, id: Long): QueryResult<Long> {
    val result = driver.execute(-358927586, """
        |UPDATE DisruptedTrigger
        |SET enabled = ?
        |WHERE id = ?
        """.trimMargin(), 2) {
          bindLong(0, enabled)
          bindLong(1, id)
        }
    notifyQueries(-358927586) { emit ->
      emit("DisruptedTrigger")
    }
    return result
  }

  /**
   * Keeps its bound arguments, so every execute, including re-runs after a change notification,
   * uses the same trigger_type and channel_id.
   */
  private inner class SelectEnabledQuery<out T : Any>(
    public val trigger_type: String,
    public val channel_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering under the table name ties this query to the notifyQueries calls in the write
     * methods.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("DisruptedTrigger", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DisruptedTrigger", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-184149846, """
    |SELECT DisruptedTrigger.id, DisruptedTrigger.channel_id, DisruptedTrigger.trigger_type, DisruptedTrigger.disruptor_type, DisruptedTrigger.duration, DisruptedTrigger.enabled FROM DisruptedTrigger
    |WHERE trigger_type = ?
    |AND channel_id = ?
    |AND enabled = 1
    """.trimMargin(), mapper, 2) {
      bindString(0, trigger_type)
      bindString(1, channel_id)
    }

    override fun toString(): String = "DisruptedTrigger.sq:selectEnabled"
  }

  private inner class SelectAllQuery<out T : Any>(
    public val channel_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DisruptedTrigger", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DisruptedTrigger", listener = listener)
    }

    /**
     * The count passed after mapper must equal the number of placeholders, here one.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(572597130, """SELECT DisruptedTrigger.id, DisruptedTrigger.channel_id, DisruptedTrigger.trigger_type, DisruptedTrigger.disruptor_type, DisruptedTrigger.duration, DisruptedTrigger.enabled FROM DisruptedTrigger WHERE channel_id = ?""", mapper, 1) {
      bindString(0, channel_id)
    }

    override fun toString(): String = "DisruptedTrigger.sq:selectAll"
  }
}
