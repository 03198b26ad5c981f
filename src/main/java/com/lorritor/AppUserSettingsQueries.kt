/*
 * Reads, writes and deletes AppUserSettings rows keyed by config_type through the given SqlDriver.
 * Each write runs its SQL and then emits the table name "AppUserSettings". SelectQuery registers
 * its listeners under that same name, so an observed select is notified after every upsert or
 * delete. select only builds a Query, and the SQL runs later, when that Query is executed.
 */
package com.lorritor

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class AppUserSettingsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position in SELECT order. id and config_type are asserted non-null, while
   * value passes through as null when the column is null.
   */
  public fun <T : Any> select(config_type: String, mapper: (
    id: Long,
    config_type: String,
    `value`: String?,
  ) -> T): Query<T> = SelectQuery(config_type) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)
    )
  }

  /**
   * Default mapping that packs each row into AppUserSettings.
   */
  public fun select(config_type: String): Query<AppUserSettings> = select(config_type) { id,
      config_type_, value_ ->
    AppUserSettings(
      id,
      config_type_,
      value_
    )
  }

  public fun upsert(
    config_type: String,
    `value`: String?,
  ): QueryResult<Long> {
    // The value is bound twice, once for the inserted row and once for the update. An existing
    // config_type therefore keeps its id and only its value changes, and a null value is stored as
    // null on both paths.
    val result = driver.execute(-889271421, """
        |INSERT INTO
        |AppUserSettings(config_type, value)
        |VALUES
        |(?, ?)
        |ON CONFLICT (config_type) DO
        |UPDATE SET
        |value = ?
        """.trimMargin(), 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, config_type)
          bindString(parameterIndex++, value)
          bindString(parameterIndex++, value)
        }
    notifyQueries(-889271421) { emit ->
      emit("AppUserSettings")
    }
    return result
  }

  public fun delete(config_type: String): QueryResult<Long> {
    // A config_type with no row deletes nothing, yet listeners are still notified afterwards.
    val result = driver.execute(-1386334209, """DELETE FROM AppUserSettings WHERE config_type = ?""", 1)
        {
          var parameterIndex = 0
          bindString(parameterIndex++, config_type)
        }
    notifyQueries(-1386334209) { emit ->
      emit("AppUserSettings")
    }
    return result
  }

  /**
   * Listeners attach to the whole table, so an upsert or delete of any config_type notifies this
   * query, not only changes to its own key.
   */
  private inner class SelectQuery<out T : Any>(
    public val config_type: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AppUserSettings", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AppUserSettings", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-956897456, """SELECT AppUserSettings.id, AppUserSettings.config_type, AppUserSettings.value FROM AppUserSettings WHERE config_type = ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, config_type)
    }

    override fun toString(): String = "AppUserSettings.sq:select"
  }
}
