package ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.getScopeId
import org.koin.java.KoinJavaComponent
import unnamed.ViewModelScope
import viewmodel.AppInitViewModel

private suspend fun loadAppInitViewModel(viewModelState: MutableState<AppInitViewModel>) {
    withContext(Dispatchers.Default) {
        // The scope is resolved by the id of ViewModelScope, so the view model comes from that
        // shared scope rather than a new one.
        val scopeId = ViewModelScope.getScopeId()
        val scope = KoinJavaComponent.getKoin().getScope(scopeId)
        val vm = scope.get<AppInitViewModel>()
        // The state is written from the Default dispatcher, not the UI thread.
        viewModelState.value = vm
    }
}
