/*
 * Three app-initialisation states as singleton objects: loading, success, error.
 */
package viewmodel

sealed interface AppInitUiState {
    data object Loading : AppInitUiState
    data object Success : AppInitUiState
    data object Error : AppInitUiState
}
