package com.lorritor

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class DisruptedChannelRewardQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun <T : Any> selectAll(channel_id: String, mapper: (
    id: String,
    channel_id: String,
    disruptor_type: String,
    duration: Long,
  ) -> T): Query<T> = SelectAllQuery(channel_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!
    )
  }

  public fun selectAll(channel_id: String): Query<DisruptedChannelReward> = selectAll(channel_id,
      ::DisruptedChannelReward)

  public fun <T : Any> select(id: String, mapper: (
    id: String,
    channel_id: String,
    disruptor_type: String,
    duration: Long,
  ) -> T): Query<T> = SelectQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!
    )
  }

  public fun select(id: String): Query<DisruptedChannelReward> = select(id, ::DisruptedChannelReward)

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
