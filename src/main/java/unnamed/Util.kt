/*
 * Checks for a chosen string and converts Booleans to and from Longs.
 */
package unnamed

fun String.isNotEmptyAndNotSelect(): Boolean = this.isNotEmpty() && this != "Select ⮟"

/**
 * true maps to 1 and false to 0; in reverse, only 1 gives true, so 2 gives false.
 */
fun Boolean.toLong(): Long = this.compareTo(false).toLong()
fun Long.toBoolean(): Boolean = this.toInt() == 1
