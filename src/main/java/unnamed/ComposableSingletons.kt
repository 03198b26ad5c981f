/*
 * Defines the desktop app's top-level composable lambdas, which run as a chain. applicationContent
 * starts Koin and opens the window with windowContent. windowContent applies a Material theme and
 * hosts appContent. appContent takes the first screen's view model from a Koin scope. appContent
 * needs the scopes created at startup, so startKoin must run before it composes.
 */
package unnamed

import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import org.koin.core.component.getScopeId
import org.koin.core.component.getScopeName
import org.koin.core.context.startKoin
import org.koin.java.KoinJavaComponent
import ui.App
import ui.theme.errorLight
import ui.theme.onBackgroundLight
import ui.theme.onErrorLight
import ui.theme.onPrimaryLight
import ui.theme.onSecondaryLight
import ui.theme.onSurfaceLight
import ui.theme.primaryContainerLight
import ui.theme.primaryLight
import ui.theme.secondaryContainerLight
import ui.theme.secondaryLight
import ui.theme.surfaceContainerLowestLight
import viewmodel.FirstScreenViewModel

object ComposableSingletons {

	/**
	 * Maps the light palette into Material 2 colors with the primary and secondary roles swapped,
	 * e.g. primary takes secondaryLight and secondary takes primaryLight.
	 */
	internal val windowContent: @Composable FrameWindowScope.() -> Unit = {
		// Set Window Title
		window.title = "Mess My Stream Open Source"
		MaterialTheme(
			colors = Colors(
				primary = secondaryLight,
				primaryVariant = secondaryContainerLight,
				secondary = primaryLight,
				secondaryVariant = primaryContainerLight,
				background = surfaceContainerLowestLight,
				surface = surfaceContainerLowestLight,
				error = errorLight,
				onPrimary = onSecondaryLight,
				onSecondary = onPrimaryLight,
				onBackground = onBackgroundLight,
				onSurface = onSurfaceLight,
				onError = onErrorLight,
				isLight = true,
			),
			content = appContent
		)
	}

	/**
	 * Koin's getScope throws if no scope with this id exists, so this relies on the ViewModelScope
	 * scope created in applicationContent.
	 */
	internal val appContent: @Composable () -> Unit = {
		val scope = KoinJavaComponent.getKoin().getScope(ViewModelScope.getScopeId())
		val firstScreenViewModel: FirstScreenViewModel = scope.get()
		App(firstScreenViewModel)
	}

	internal val applicationContent: @Composable ApplicationScope.() -> Unit = {
		startKoin {
			// Modules are loaded first so the scopes created next can resolve the definitions
			// declared under their names.
			modules(
				mainModule,
				repositoryModule,
				viewModelModule,
				twitchModule,
				disruptorModule
			)
			// Creates one scope per scope object, keyed by that object's id and named by its type;
			// getKoin works here because startKoin registers the global context before running
			// this block.
			KoinJavaComponent.getKoin().createScope(MainScope.getScopeId(), MainScope.getScopeName())
			KoinJavaComponent.getKoin().createScope(RepositoryScope.getScopeId(), RepositoryScope.getScopeName())
			KoinJavaComponent.getKoin().createScope(ViewModelScope.getScopeId(), ViewModelScope.getScopeName())
			KoinJavaComponent.getKoin().createScope(TwitchScope.getScopeId(), TwitchScope.getScopeName())
			KoinJavaComponent.getKoin().createScope(DisruptorScope.getScopeId(), DisruptorScope.getScopeName())
		}
		Window(
			onCloseRequest = this::exitApplication,
			title = "Mess My Stream Open Source",
			icon = painterResource("icon.ico"),
			content = windowContent
		)
	}
}
