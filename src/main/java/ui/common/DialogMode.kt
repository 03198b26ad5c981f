/*
 * Names the three modes a dialog can be in: editing, creating or none.
 */
package ui.common

enum class DialogMode {
    EDIT, CREATE, NONE;
}
