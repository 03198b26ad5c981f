/*
 * Reads, writes and deletes CheerTriggerConfig rows, keyed by trigger_id, through a SqlDriver.
 * select returns a lazy SelectQuery whose SQL runs only when it is executed, with each cursor row
 * passed to a mapper. upsert and delete run at once, then notify listeners on the
 * CheerTriggerConfig table so that live selects run again.
 */
package com.lorritor

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class CheerTriggerConfigQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns 0 and 1 are asserted non-null, and columns 2 and 3 may be null.
   */
  fun <T : Any> select(trigger_id: Long, mapper: (
    trigger_id: Long,
    cost: Long,
    min_cost: Long?,
    max_cost: Long?,
  ) -> T): Query<T> = SelectQuery(trigger_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2),
      cursor.getLong(3)
    )
  }

  /**
   * Builds each row with the CheerTriggerConfig constructor as the mapper.
   */
  fun select(trigger_id: Long): Query<CheerTriggerConfig> = select(trigger_id, ::CheerTriggerConfig)

  fun upsert(
    trigger_id: Long?,
    cost: Long,
    min_cost: Long?,
    max_cost: Long?,
  ): QueryResult<Long> {
    // A new trigger_id inserts a row, and an existing one overwrites its three other columns. So
    // the seven parameters are the four insert values followed by the three update values again.
    val result = driver.execute(-1709923981, """
    |INSERT INTO
    |CheerTriggerConfig(trigger_id, cost, min_cost, max_cost)
    |VALUES
    |(?, ?, ?, ?)
    |ON CONFLICT (trigger_id) DO
    |UPDATE SET
    |cost = ?,
    |min_cost = ?,
    |max_cost = ?
    """.trimMargin(), 7) {
      var parameterIndex = 0
      bindLong(parameterIndex++, trigger_id)
      bindLong(parameterIndex++, cost)
      bindLong(parameterIndex++, min_cost)
      bindLong(parameterIndex++, max_cost)
      bindLong(parameterIndex++, cost)
      bindLong(parameterIndex++, min_cost)
      bindLong(parameterIndex++, max_cost)
    }
    // This comes after the write, so listeners re-read the new state.
    notifyQueries(-1709923981) { emit ->
      emit("CheerTriggerConfig")
    }
    return result
  }

  fun delete(trigger_id: Long): QueryResult<Long> {
    val result = driver.execute(2087980527, """DELETE FROM CheerTriggerConfig WHERE trigger_id = ?""",
        1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, trigger_id)
    }
    notifyQueries(2087980527) { emit ->
      emit("CheerTriggerConfig")
    }
    return result
  }

  /**
   * Listeners subscribe to the whole table, so any upsert or delete notifies them, whichever
   * trigger_id they select.
   */
  private inner class SelectQuery<out T : Any>(
    val trigger_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Query.Listener) {
      driver.addListener("CheerTriggerConfig", listener = listener)
    }

    public override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CheerTriggerConfig", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1777550016, """SELECT CheerTriggerConfig.trigger_id, CheerTriggerConfig.cost, CheerTriggerConfig.min_cost, CheerTriggerConfig.max_cost FROM CheerTriggerConfig WHERE trigger_id = ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, trigger_id)
    }

    public override fun toString(): String = "CheerTriggerConfig.sq:select"
  }
}
