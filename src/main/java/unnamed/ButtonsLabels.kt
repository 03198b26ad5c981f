/*
 * Button caption strings kept as compile-time constants for reuse.
 */
package unnamed

object ButtonsLabels {
    const val CREATE = "Create"
    const val SAVE = "Save"
    const val DELETE = "Delete"
    const val CANCEL = "Cancel"
}
