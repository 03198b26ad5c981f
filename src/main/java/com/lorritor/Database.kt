package com.lorritor

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.lorritor.LorriTorOpenSource.DatabaseImpl

public interface Database : Transacter {
  public val appUserSettingsQueries: AppUserSettingsQueries

  public val chatCommandGlobalUserCooldownQueries: ChatCommandGlobalUserCooldownQueries

  public val chatCommandUserCooldownQueries: ChatCommandUserCooldownQueries

  public val chatCommandsSettingsQueries: ChatCommandsSettingsQueries

  public val cheerTriggerConfigQueries: CheerTriggerConfigQueries

  public val disruptedChannelRewardQueries: DisruptedChannelRewardQueries

  public val disruptedChatCommandQueries: DisruptedChatCommandQueries

  public val disruptedTriggerQueries: DisruptedTriggerQueries

  public val disruptorActivationQueries: DisruptorActivationQueries

  public val twitchUserSettingsQueries: TwitchUserSettingsQueries

  public companion object {
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = DatabaseImpl.Schema

    public operator fun invoke(driver: SqlDriver): Database = DatabaseImpl(driver)
  }
}
