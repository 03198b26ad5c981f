/*
 * Pairs a launched process with the temporary executable it runs from.
 */
package orchestrator

import java.io.File

data class RunningProcess(val process: Process, val executable: File)
