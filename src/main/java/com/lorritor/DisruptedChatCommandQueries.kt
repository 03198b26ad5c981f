package com.lorritor

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class DisruptedChatCommandQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun selectAll(channel_id: String): Query<DisruptedChatCommand> = SelectAllQuery(channel_id) {
      cursor ->
    cursor.toDisruptedChatCommand()
  }

  /**
   * Only rows with enabled exactly 1 match.
   */
  public fun getEnabled(name: String, channelId: String): Query<DisruptedChatCommand> =
      GetEnabledQuery(name, channelId) { cursor ->
    cursor.toDisruptedChatCommand()
  }

  public fun getCooldownDetails(id: Long): Query<GetCooldownDetails> = GetCooldownDetailsQuery(id) {
      cursor ->
    GetCooldownDetails(
      cursor.getLong(0),
      cursor.getLong(1),
      cursor.getString(2)
    )
  }

  public fun insert(
    name: String,
    channel_id: String,
    disruptorType: String,
    duration: Long,
    commandCooldown: Long?,
    userCooldown: Long?,
    enabled: Long,
    followersRestricted: Long,
    subscribersRestricted: Long,
  ): QueryResult<Long> {
    val result = driver.execute(1755232087, """
        |INSERT INTO
        |DisruptedChatCommand(name, channel_id, disruptor_type, duration, command_cooldown, user_cooldown, enabled, followers_restricted, subscribers_restricted)
        |VALUES
        |(?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          var parameterIndex = 0
          bindString(parameterIndex++, name)
          bindString(parameterIndex++, channel_id)
          bindString(parameterIndex++, disruptorType)
          bindLong(parameterIndex++, duration)
          bindLong(parameterIndex++, commandCooldown)
          bindLong(parameterIndex++, userCooldown)
          bindLong(parameterIndex++, enabled)
          bindLong(parameterIndex++, followersRestricted)
          bindLong(parameterIndex++, subscribersRestricted)
        }
    notifyQueries(1755232087) { emit ->
      emit("DisruptedChatCommand")
    }
    return result
  }

  /**
   * channel_id and command_cooldown_until are not in the SET list.
   */
  public fun update(
    name: String,
    disruptorType: String,
    duration: Long,
    enabled: Long,
    commandCooldown: Long?,
    userCooldown: Long?,
    followersRestricted: Long,
    subscribersRestricted: Long,
    id: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-1180423897, """
        |UPDATE DisruptedChatCommand
        |SET name = ?,
        |    disruptor_type = ?,
        |    duration = ?,
        |    enabled = ?,
        |    command_cooldown = ?,
        |    user_cooldown = ?,
        |    followers_restricted = ?,
        |    subscribers_restricted = ?
        |WHERE id = ?
        """.trimMargin(), 9) {
          var parameterIndex = 0
          bindString(parameterIndex++, name)
          bindString(parameterIndex++, disruptorType)
          bindLong(parameterIndex++, duration)
          bindLong(parameterIndex++, enabled)
          bindLong(parameterIndex++, commandCooldown)
          bindLong(parameterIndex++, userCooldown)
          bindLong(parameterIndex++, followersRestricted)
          bindLong(parameterIndex++, subscribersRestricted)
          bindLong(parameterIndex++, id)
        }
    notifyQueries(-1180423897) { emit ->
      emit("DisruptedChatCommand")
    }
    return result
  }

  public fun delete(id: Long): QueryResult<Long> {
    val result = driver.execute(-1264212921, """DELETE FROM DisruptedChatCommand WHERE id = ?""", 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, id)
        }
    notifyQueries(-1264212921) { emit ->
      emit("DisruptedChatCommand")
    }
    return result
  }

  public fun enable(enabled: Long, id: Long): QueryResult<Long> {
    val result = driver.execute(-1227603651, """
        |UPDATE DisruptedChatCommand
        |SET enabled = ?
        |WHERE id = ?
        """.trimMargin(), 2) {
          var parameterIndex = 0
          bindLong(parameterIndex++, enabled)
          bindLong(parameterIndex++, id)
        }
    notifyQueries(-1227603651) { emit ->
      emit("DisruptedChatCommand")
    }
    return result
  }

  public fun setCooldownUntil(commandCooldownUntil: String, id: Long): QueryResult<Long> {
    val result = driver.execute(1402307719, """
        |UPDATE DisruptedChatCommand
        |SET command_cooldown_until = ?
        |WHERE id = ?
        """.trimMargin(), 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, commandCooldownUntil)
          bindLong(parameterIndex++, id)
        }
    notifyQueries(1402307719) { emit ->
      emit("DisruptedChatCommand")
    }
    return result
  }

  /**
   * Columns in table order, as every select of the whole row lists them.
   */
  private fun SqlCursor.toDisruptedChatCommand(): DisruptedChatCommand = DisruptedChatCommand(
    getLong(0)!!,
    getString(1)!!,
    getString(2)!!,
    getString(3)!!,
    getLong(4)!!,
    getLong(5),
    getString(6),
    getLong(7),
    getLong(8)!!,
    getLong(9)!!,
    getLong(10)!!
  )

  private inner class SelectAllQuery<out T : Any>(
    public val channel_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DisruptedChatCommand", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DisruptedChatCommand", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-346215218, """SELECT DisruptedChatCommand.id, DisruptedChatCommand.channel_id, DisruptedChatCommand.name, DisruptedChatCommand.disruptor_type, DisruptedChatCommand.duration, DisruptedChatCommand.command_cooldown, DisruptedChatCommand.command_cooldown_until, DisruptedChatCommand.user_cooldown, DisruptedChatCommand.enabled, DisruptedChatCommand.followers_restricted, DisruptedChatCommand.subscribers_restricted FROM DisruptedChatCommand WHERE channel_id = ?""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, channel_id)
    }

    override fun toString(): String = "DisruptedChatCommand.sq:selectAll"
  }

  private inner class GetEnabledQuery<out T : Any>(
    public val name: String,
    public val channelId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DisruptedChatCommand", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DisruptedChatCommand", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1963113420, """
    |SELECT DisruptedChatCommand.id, DisruptedChatCommand.channel_id, DisruptedChatCommand.name, DisruptedChatCommand.disruptor_type, DisruptedChatCommand.duration, DisruptedChatCommand.command_cooldown, DisruptedChatCommand.command_cooldown_until, DisruptedChatCommand.user_cooldown, DisruptedChatCommand.enabled, DisruptedChatCommand.followers_restricted, DisruptedChatCommand.subscribers_restricted FROM DisruptedChatCommand
    |WHERE name = ?
    |AND channel_id = ?
    |AND enabled = 1
    """.trimMargin(), mapper, 2) {
      var parameterIndex = 0
      bindString(parameterIndex++, name)
      bindString(parameterIndex++, channelId)
    }

    override fun toString(): String = "DisruptedChatCommand.sq:getEnabled"
  }

  private inner class GetCooldownDetailsQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DisruptedChatCommand", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DisruptedChatCommand", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1013512311, """SELECT command_cooldown, user_cooldown, command_cooldown_until FROM DisruptedChatCommand WHERE id = ?""", mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, id)
    }

    override fun toString(): String = "DisruptedChatCommand.sq:getCooldownDetails"
  }
}
