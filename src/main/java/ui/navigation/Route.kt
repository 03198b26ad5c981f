/*
 * Sealed marker type for destinations; implementors must share this module and package.
 */
package ui.navigation

sealed interface Route
