/*
 * Checks storage rules on a SQLite file in a temporary folder, opened the same way each time: a
 * JDBC driver on the file, schema creation, then a `Database` wrapper. Every driver is remembered
 * so `close` can release them all after each test. Each test writes through a real repository and
 * reads back what the rule leaves behind.
 */
package data

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.lorritor.Database
import data.repositories.AppUserSettingsRepositoryImpl
import data.repositories.ChatCommandGlobalUserCooldownRepositoryImpl
import data.repositories.DisruptorActivationRepositoryImpl
import data.repositories.TwitchUserSettingsData
import data.repositories.TwitchUserSettingsRepositoryImpl
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import model.ChatCommandGlobalUserCooldownModel
import model.DisruptorActivationModel
import model.DisruptorActivationStatus
import model.DisruptorType
import model.EngagementType

/**
 * The storage rules the jobs rest on, on a real SQLite file opened the way mainModule opens it.
 */
class DatabaseRulesTest {
    /**
     * One folder per test instance, so every `open` within a test points at the same file and a
     * second `open` sees the first one's rows.
     */
    private val folder: Path = Files.createTempDirectory("db-rules")
    private val drivers = mutableListOf<JdbcSqliteDriver>()

    private fun open(): Pair<JdbcSqliteDriver, Database> {
        val driver = JdbcSqliteDriver("jdbc:sqlite:$folder/db").also { drivers += it }
        // Runs on every `open`, including on a file that already has tables, which is what the
        // reopening test relies on.
        Database.Schema.create(driver)
        return driver to Database(driver)
    }

    @AfterTest
    fun close() = drivers.forEach { it.close() }

    @Test
    fun `creating the schema again on an existing file keeps its rows`() {
        AppUserSettingsRepositoryImpl(open().second).upsert(AppUserSettingType.TWITCH_CLIENT_ID, "client")
        // The first connection is closed before reopening, so the value read next must come from
        // the file.
        drivers.first().close()

        val reopened = AppUserSettingsRepositoryImpl(open().second)

        assertEquals("client", reopened.get(AppUserSettingType.TWITCH_CLIENT_ID))
    }

    @Test
    fun `disruptor activations keep only the newest 100 rows`() {
        val repository = DisruptorActivationRepositoryImpl(open().second)

        (1..101).forEach { n ->
            repository.insert(
                DisruptorActivationModel(
                    "activation-$n", "channel", "user", "viewer", DisruptorType.SHAKE,
                    EngagementType.CHAT, DisruptorActivationStatus.PENDING, Instant.now()
                )
            )
        }

        val stored = repository.getAll("channel").map { it.activationId }
        // 101 inserts against a cap of 100: the oldest, activation-1, is dropped and 2 to 101
        // remain, in insertion order.
        assertEquals((2..101).map { "activation-$it" }, stored)
    }

    @Test
    fun `an app setting upsert replaces the stored value`() {
        val repository = AppUserSettingsRepositoryImpl(open().second)

        repository.upsert(AppUserSettingType.DISRUPTOR_ANNOUCEMENT_SOUND_LEVEL, "40.0")
        repository.upsert(AppUserSettingType.DISRUPTOR_ANNOUCEMENT_SOUND_LEVEL, "75.0")

        assertEquals("75.0", repository.get(AppUserSettingType.DISRUPTOR_ANNOUCEMENT_SOUND_LEVEL))
    }

    @Test
    fun `a user's global cooldown is found in the channel that set it last`() {
        val repository = ChatCommandGlobalUserCooldownRepositoryImpl(open().second)
        val until = Instant.parse("2030-01-01T00:00:00Z")

        // Both upserts are for the same user. The later one moves the row to channel "second", so
        // "first" then finds nothing: one global cooldown per user.
        repository.upsert(ChatCommandGlobalUserCooldownModel("user", "first", until.minusSeconds(60)))
        repository.upsert(ChatCommandGlobalUserCooldownModel("user", "second", until))

        assertEquals(until, repository.getUserCooldown("second", "user"))
        assertNull(repository.getUserCooldown("first", "user"))
    }

    @Test
    fun `twitch user settings hold a single row`() {
        val (driver, database) = open()
        val repository = TwitchUserSettingsRepositoryImpl(database)

        repository.upsert(TwitchUserSettingsData.Insert("first-token", "1"))
        repository.upsert(TwitchUserSettingsData.Insert("second-token", "2"))

        // Counts rows with raw SQL, since `select` returns a single row and could not show whether
        // a second one was kept.
        val rows = driver.executeQuery(null, "SELECT COUNT(*) FROM TwitchUserSettings", { cursor ->
            cursor.next()
            QueryResult.Value(cursor.getLong(0))
        }, 0).value
        assertEquals(1L, rows)
        // The second upsert replaced the first row's token rather than adding one.
        assertEquals("second-token", repository.select()?.accessToken)
    }
}
