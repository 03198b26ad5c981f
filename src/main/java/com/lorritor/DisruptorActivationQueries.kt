package com.lorritor

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class DisruptorActivationQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Rows come oldest first, in id order.
   */
  public fun selectAll(channelId: String): Query<DisruptorActivation> = SelectAllQuery(channelId) { cursor ->
    DisruptorActivation(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)
    )
  }

  public fun insert(
    channel_id: String,
    activation_id: String,
    user_id: String,
    username: String,
    disruptor_type: String,
    trigger_type: String,
    status: String,
    requested_at: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1989543215, """
        |INSERT INTO
        |DisruptorActivation(channel_id, activation_id, user_id, username, disruptor_type, trigger_type, status, requested_at)
        |VALUES
        |(?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          var parameterIndex = 0
          bindString(parameterIndex++, channel_id)
          bindString(parameterIndex++, activation_id)
          bindString(parameterIndex++, user_id)
          bindString(parameterIndex++, username)
          bindString(parameterIndex++, disruptor_type)
          bindString(parameterIndex++, trigger_type)
          bindString(parameterIndex++, status)
          bindString(parameterIndex++, requested_at)
        }
    notifyQueries(-1989543215) { emit ->
      emit("DisruptorActivation")
    }
    return result
  }

  public fun updateTriggeredAt(
    triggered_at: String,
    status: String,
    activation_id: String,
  ): QueryResult<Long> {
    val result = driver.execute(1290460627, """
        |UPDATE DisruptorActivation
        |SET triggered_at = ?,
        |    status = ?
        |WHERE activation_id = ?
        """.trimMargin(), 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, triggered_at)
          bindString(parameterIndex++, status)
          bindString(parameterIndex++, activation_id)
        }
    notifyQueries(1290460627) { emit ->
      emit("DisruptorActivation")
    }
    return result
  }

  private inner class SelectAllQuery<out T : Any>(
    public val channelId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DisruptorActivation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DisruptorActivation", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-602707919, """SELECT DisruptorActivation.id, DisruptorActivation.channel_id, DisruptorActivation.activation_id, DisruptorActivation.user_id, DisruptorActivation.username, DisruptorActivation.disruptor_type, DisruptorActivation.trigger_type, DisruptorActivation.status, DisruptorActivation.requested_at, DisruptorActivation.triggered_at FROM DisruptorActivation WHERE channel_id = ? ORDER BY id ASC""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, channelId)
    }

    override fun toString(): String = "DisruptorActivation.sq:selectAll"
  }
}
