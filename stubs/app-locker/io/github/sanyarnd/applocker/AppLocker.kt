/*
 * Stand-in for the io.github.sanyarnd:app-locker library, which no registry here serves. It holds
 * only what the app calls, and locks for real: a lock file under the given path is held with an OS
 * file lock, so a second lock() on the same id and path, from this or another process, is refused.
 */
package io.github.sanyarnd.applocker

import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

open class LockingException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)

/** Thrown when another holder already has the lock. */
class LockingBusyException(message: String) : LockingException(message)

class AppLocker private constructor(private val lockFile: Path) {
    fun lock() {
        val channel = try {
            Files.createDirectories(lockFile.parent)
            FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
        } catch (e: IOException) {
            throw LockingException("Could not open the lock file $lockFile", e)
        }
        val acquired = try {
            channel.tryLock()
        } catch (e: OverlappingFileLockException) {
            null
        } catch (e: IOException) {
            channel.close()
            throw LockingException("Could not lock $lockFile", e)
        }
        if (acquired == null) {
            channel.close()
            throw LockingBusyException("$lockFile is locked by another instance")
        }
        held.add(acquired)
    }

    class Builder internal constructor(private val id: String) {
        private var path: Path = Path.of(System.getProperty("user.home"))

        fun setPath(path: Path): Builder = apply { this.path = path }

        fun build(): AppLocker = AppLocker(path.resolve("$id.lock"))
    }

    companion object {
        // Locks taken stay reachable here, and so held, for as long as this process lives.
        private val held = mutableListOf<FileLock>()

        @JvmStatic
        fun create(id: String): Builder = Builder(id)
    }
}
