/*
 * Implements the generated database interface over one SqlDriver: it builds one query object per
 * table on that driver and defines the schema that creates every table plus a trigger that caps
 * the activation history. Schema.create must run on a driver before the query objects can find
 * their tables. With the version fixed at 1, migrate executes nothing, so tables change only
 * through create's statements.
 */
package com.lorritor.LorriTorOpenSource

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.lorritor.AppUserSettingsQueries
import com.lorritor.ChatCommandGlobalUserCooldownQueries
import com.lorritor.ChatCommandUserCooldownQueries
import com.lorritor.ChatCommandsSettingsQueries
import com.lorritor.CheerTriggerConfigQueries
import com.lorritor.Database
import com.lorritor.DisruptedChannelRewardQueries
import com.lorritor.DisruptedChatCommandQueries
import com.lorritor.DisruptedTriggerQueries
import com.lorritor.DisruptorActivationQueries
import com.lorritor.TwitchUserSettingsQueries

/**
 * The driver given to TransacterImpl is the same one handed to every query object below, so
 * transactions on this instance and the queries use one driver.
 */
internal class DatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), Database {
  public override val appUserSettingsQueries: AppUserSettingsQueries = AppUserSettingsQueries(driver)

  public override val chatCommandGlobalUserCooldownQueries: ChatCommandGlobalUserCooldownQueries =
      ChatCommandGlobalUserCooldownQueries(driver)

  public override val chatCommandUserCooldownQueries: ChatCommandUserCooldownQueries =
      ChatCommandUserCooldownQueries(driver)

  public override val chatCommandsSettingsQueries: ChatCommandsSettingsQueries =
      ChatCommandsSettingsQueries(driver)

  public override val cheerTriggerConfigQueries: CheerTriggerConfigQueries = CheerTriggerConfigQueries(driver)

  public override val disruptedChannelRewardQueries: DisruptedChannelRewardQueries =
      DisruptedChannelRewardQueries(driver)

  public override val disruptedChatCommandQueries: DisruptedChatCommandQueries =
      DisruptedChatCommandQueries(driver)

  public override val disruptedTriggerQueries: DisruptedTriggerQueries = DisruptedTriggerQueries(driver)

  public override val disruptorActivationQueries: DisruptorActivationQueries =
      DisruptorActivationQueries(driver)

  public override val twitchUserSettingsQueries: TwitchUserSettingsQueries =
      TwitchUserSettingsQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Fixed at 1, and migrate below has no steps for any version pair.
    override val version: Long
      get() = 1

    // Runs the statements in order. IF NOT EXISTS lets create run against a database that already
    // has these tables and leaves their existing columns unchanged.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // The null identifier and 0 bind parameters hold for every DDL call here. trimMargin strips
      // each line up to its leading '|'. config_type is UNIQUE, so there is at most one value row
      // per key.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS AppUserSettings (
          |id INTEGER PRIMARY KEY AUTOINCREMENT,
          |config_type TEXT NOT NULL UNIQUE,
          |value TEXT
          |)
          """.trimMargin(), 0)
      // The primary key is user_id alone, so a user has one global cooldown row whatever the
      // channel_id.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS ChatCommandGlobalUserCooldown (
          |user_id TEXT NOT NULL,
          |channel_id TEXT NOT NULL,
          |cooldown_until TEXT NOT NULL,
          |PRIMARY KEY (user_id)
          |)
          """.trimMargin(), 0)
      // The composite key gives one cooldown row per user per command.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS ChatCommandUserCooldown (
          |command_id INTEGER NOT NULL,
          |channel_id TEXT NOT NULL,
          |user_id TEXT NOT NULL,
          |cooldown_until TEXT NOT NULL,
          |PRIMARY KEY (command_id, user_id)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS ChatCommandSettings (
          |channel_id TEXT PRIMARY KEY,
          |global_cooldown_duration INTEGER,
          |global_cooldown_per_user_duration INTEGER,
          |global_cooldown_until TEXT
          |)
          """.trimMargin(), 0)
      // trigger_id is both the row key and a reference to DisruptedTrigger.id, which is created
      // later in this method. SQLite accepts a reference to a table that does not exist yet.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS CheerTriggerConfig (
          |    trigger_id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    cost INTEGER NOT NULL,
          |    min_cost INTEGER,
          |    max_cost INTEGER,
          |    FOREIGN KEY (trigger_id) REFERENCES DisruptedTrigger(id)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS DisruptedChannelReward (
          |id TEXT PRIMARY KEY NOT NULL,
          |channel_id TEXT NOT NULL,
          |disruptor_type TEXT NOT NULL,
          |duration INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // name is UNIQUE across the whole table, not per channel. Flags are INTEGER because SQLite
      // has no boolean type.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS DisruptedChatCommand (
          |id INTEGER PRIMARY KEY AUTOINCREMENT,
          |channel_id TEXT NOT NULL,
          |name TEXT NOT NULL UNIQUE,
          |disruptor_type TEXT NOT NULL,
          |duration INTEGER NOT NULL,
          |command_cooldown INTEGER,
          |command_cooldown_until TEXT,
          |user_cooldown INTEGER,
          |enabled INTEGER NOT NULL,
          |followers_restricted INTEGER NOT NULL,
          |subscribers_restricted INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS DisruptedTrigger (
          |id INTEGER PRIMARY KEY AUTOINCREMENT,
          |channel_id TEXT NOT NULL,
          |trigger_type TEXT NOT NULL,
          |disruptor_type TEXT NOT NULL,
          |duration INTEGER NOT NULL,
          |enabled INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // AUTOINCREMENT keeps ids increasing and never reused, which the trigger below relies on to
      // find the oldest row.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS DisruptorActivation (
          |id INTEGER PRIMARY KEY AUTOINCREMENT,
          |channel_id TEXT NOT NULL,
          |activation_id TEXT NOT NULL,
          |user_id TEXT NOT NULL,
          |username TEXT NOT NULL,
          |disruptor_type TEXT NOT NULL,
          |trigger_type TEXT NOT NULL,
          |status TEXT NOT NULL,
          |requested_at TEXT NOT NULL,
          |triggered_at TEXT
          |)
          """.trimMargin(), 0)
      // DEFAULT 1 together with CHECK (id = 1) allows a single row only, and an insert with any
      // other id fails the check.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS TwitchUserSettings (
          |id INTEGER PRIMARY KEY DEFAULT 1 CHECK (id = 1),
          |access_token TEXT NOT NULL,
          |user_id TEXT NOT NULL,
          |affiliate_partner INTEGER
          |)
          """.trimMargin(), 0)
      // After each insert into a table of more than 100 rows, the row with the lowest id is
      // deleted. For example, the 101st insert makes the count 101, the oldest row is removed, and
      // the count returns to 100. Only one row is removed per insert.
      driver.execute(null, """
          |CREATE TRIGGER IF NOT EXISTS limit_rows_after_insert
          |AFTER INSERT ON DisruptorActivation
          |WHEN (SELECT COUNT(*) FROM DisruptorActivation) > 100
          |BEGIN
          |    DELETE FROM DisruptorActivation
          |    WHERE id = (SELECT id FROM DisruptorActivation ORDER BY id ASC LIMIT 1);
          |END
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    // Executes no statement and calls none of the AfterVersion callbacks, whatever oldVersion and
    // newVersion are.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
