package com.lorritor

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class DisruptedChannelRewardQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun selectAll(channel_id: String): Query<DisruptedChannelReward> = SelectAllQuery(channel_id) {
      cursor ->
    cursor.toDisruptedChannelReward()
  }

  public fun select(id: String): Query<DisruptedChannelReward> = SelectQuery(id) { cursor ->
    cursor.toDisruptedChannelReward()
  }

  /**
   * The reward id is the primary key, so inserting an id that is already stored replaces its row.
   */
  public fun insert(
    id: String,
    channelId: String,
    disruptorType: String,
    duration: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-1416146590, """
        |INSERT OR REPLACE INTO
        |DisruptedChannelReward(id, channel_id, disruptor_type, duration)
        |VALUES
        |(?, ?, ?, ?)
        """.trimMargin(), 4) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, channelId)
          bindString(parameterIndex++, disruptorType)
          bindLong(parameterIndex++, duration)
        }
    notifyQueries(-1416146590) { emit ->
      emit("DisruptedChannelReward")
    }
    return result
  }

  public fun delete(id: String): QueryResult<Long> {
    val result = driver.execute(-1596286108, """DELETE FROM DisruptedChannelReward WHERE id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
        }
    notifyQueries(-1596286108) { emit ->
      emit("DisruptedChannelReward")
    }
    return result
  }

  private fun SqlCursor.toDisruptedChannelReward(): DisruptedChannelReward = DisruptedChannelReward(
    getString(0)!!,
    getString(1)!!,
    getString(2)!!,
    getLong(3)!!
  )

  private inner class SelectAllQuery<out T : Any>(
    public val channel_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DisruptedChannelReward", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DisruptedChannelReward", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1312871374, """SELECT DisruptedChannelReward.id, DisruptedChannelReward.channel_id, DisruptedChannelReward.disruptor_type, DisruptedChannelReward.duration FROM DisruptedChannelReward WHERE channel_id = ?""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, channel_id)
    }

    override fun toString(): String = "DisruptedChannelReward.sq:selectAll"
  }

  private inner class SelectQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DisruptedChannelReward", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DisruptedChannelReward", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1709062941, """SELECT DisruptedChannelReward.id, DisruptedChannelReward.channel_id, DisruptedChannelReward.disruptor_type, DisruptedChannelReward.duration FROM DisruptedChannelReward WHERE id = ?""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
    }

    override fun toString(): String = "DisruptedChannelReward.sq:select"
  }
}
