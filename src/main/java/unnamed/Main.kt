/*
 * Starts the desktop app. It first takes a single-instance lock in the app folder under APPDATA,
 * then creates the logs and data directories, then opens the Compose application running
 * MainScreen. The order in main means a second instance exits before it touches any directory.
 * dbLocation is public, while the logs path stays private to this file.
 */
package unnamed

import androidx.compose.ui.window.application
import io.github.oshai.kotlinlogging.KotlinLogging
import io.github.sanyarnd.applocker.AppLocker
import io.github.sanyarnd.applocker.LockingBusyException
import io.github.sanyarnd.applocker.LockingException
import java.io.File
import java.nio.file.Path
import kotlin.system.exitProcess

val dbLocation: Path = Path.of(System.getenv("APPDATA"), "Mess My Stream Open Source", "data")

private val logger = KotlinLogging.logger {}

private val logsLocation: Path = Path.of(System.getenv("APPDATA"), "Mess My Stream Open Source", "logs")

fun main() {
    checkIfAlreadyRunning()
    initAppDataDirectories()
    startApplication()
}

private fun startApplication() {
    application {
        MainScreen()
    }
}

private fun initAppDataDirectories() {
    val logDirectory = File(logsLocation.toUri())
    if (!logDirectory.exists()) {
        logDirectory.mkdirs()
    }
    val dbDirectory = File(dbLocation.toUri())
    if (!dbDirectory.exists()) {
        dbDirectory.mkdirs()
    }
}

// Exits the process if another instance already holds the lock
private fun checkIfAlreadyRunning() {
    val builder = AppLocker.create("lockID")
    val locker = builder.setPath(
        Path.of(System.getenv("APPDATA"), "Mess My Stream Open Source")
    ).build()
    try {
        locker.lock()
    } catch (ex: LockingBusyException) {
        logger.error { "App lock already used" }
        // A busy lock means another instance holds it, so this exits with status 0; any other
        // locking error exits with 1.
        exitProcess(0)
    } catch (ex: LockingException) {
        logger.error(ex) { "Error during app locking" }
        exitProcess(1)
    }
}
