/*
 * Builds the app's window layout: a Scaffold whose top bar and navigation host both follow the
 * current back stack entry. Each destination gets its view model from the Koin scope named by
 * ViewModelScope and passes navigation callbacks to its screen. Setup is a chain of one-way moves,
 * and each step pops itself inclusively: TwitchSetup leads to Login, Onboarding leads to Init, and
 * Init leads to History or ConnectError. From History on, the five tab routes are switched through
 * navigateToTab. The top bar shows tab buttons only while one of those routes is current.
 */
package ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Scaffold
import androidx.compose.material.Snackbar
import androidx.compose.material.SnackbarData
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.compose.getKoin
import org.koin.core.component.getScopeId
import org.koin.java.KoinJavaComponent
import org.koin.mp.KoinPlatform
import ui.components.topAppBarOutlinedButton
import ui.navigation.ChannelSupportActions
import ui.navigation.ChatCommands
import ui.navigation.ConnectError
import ui.navigation.History
import ui.navigation.Init
import ui.navigation.Login
import ui.navigation.Onboarding
import ui.navigation.Rewards
import ui.navigation.Route
import ui.navigation.Settings
import ui.navigation.TwitchSetup
import ui.screens.ChannelSupportActionsScreen
import ui.screens.ChatCommandsScreen
import ui.screens.RewardsScreen
import ui.screens.appInitScreen
import ui.screens.historyScreen
import ui.screens.loginScreen
import ui.screens.onboardingScreen
import ui.screens.SettingsScreen
import ui.screens.twitchSetupScreen
import unnamed.ViewModelScope
import viewmodel.AppInitViewModel
import viewmodel.AuthViewModel
import viewmodel.ChannelSupportActionsViewModel
import viewmodel.ChatCommandsViewModel
import viewmodel.CustomRewardsViewModel
import viewmodel.FirstScreenViewModel
import viewmodel.HistoryViewModel
import viewmodel.OnboardingViewModel
import viewmodel.SettingsViewModel
import viewmodel.TwitchSetupViewModel

/**
 * Looks up the AppInitViewModel from the ViewModelScope Koin scope on the Default dispatcher and
 * publishes it through the given state, so a composable that reads that state recomposes once the
 * lookup ends.
 */
private suspend fun loadAppInitViewModel(viewModelState: MutableState<AppInitViewModel>) {
    withContext(Dispatchers.Default) {
        val scopeId = ViewModelScope.getScopeId()
        val scope = KoinJavaComponent.getKoin().getScope(scopeId)
        val vm = scope.get<AppInitViewModel>()
        viewModelState.value = vm
    }
}

/**
 * A null destination, as before the back stack has its first entry, never matches any route. In
 * that case inMain and inConfig are false and activeButton falls back to History.
 */
private inline fun <reified T : Any> NavDestination?.isRoute(): Boolean =
    this?.hasRoute<T>() == true

@Composable
fun App(firstScreenViewModel: FirstScreenViewModel) {
    val navController = rememberNavController()
    // Read once and remembered, so the NavHost keeps its first start destination even if the view
    // model would later compute a different one.
    val startDestination = remember { firstScreenViewModel.initialStartScreen }
    val snackbarHostState = remember { SnackbarHostState() }
    // Collected as state so the top bar below recomposes each time navigation changes the current
    // entry.
    val currentDestination by navController.currentBackStackEntryAsState()
    val destination = currentDestination?.destination

    // Decides which top bar is drawn: the five tab routes get the button row, while the setup
    // routes get an empty bar.
    val inMain = destination.isRoute<History>() ||
        destination.isRoute<Rewards>() ||
        destination.isRoute<ChannelSupportActions>() ||
        destination.isRoute<ChatCommands>() ||
        destination.isRoute<Settings>()
    val inConfig = destination.isRoute<Onboarding>() ||
        destination.isRoute<Login>() ||
        destination.isRoute<TwitchSetup>()

    // Each label here must equal the title passed to the matching topAppBarOutlinedButton below.
    // Any route not listed, such as ConnectError or Init, marks History.
    val activeButton = when {
        destination.isRoute<Rewards>() -> "Rewards"
        destination.isRoute<ChannelSupportActions>() -> "Follows, Subs and Cheers"
        destination.isRoute<ChatCommands>() -> "Chat Commands"
        destination.isRoute<Settings>() -> "Settings"
        else -> "History"
    }

    Scaffold(
        topBar = {
            when {
                // Only the tab routes get buttons; the config routes, Init and every other route
                // draw the same empty white bar.
                inMain -> TopAppBar(backgroundColor = Color.White) {
                    topAppBarOutlinedButton("History", currentButtonPressed = activeButton) {
                        navController.navigateToTab(History)
                    }
                    topAppBarOutlinedButton("Rewards", currentButtonPressed = activeButton) {
                        navController.navigateToTab(Rewards)
                    }
                    topAppBarOutlinedButton("Follows, Subs and Cheers", currentButtonPressed = activeButton) {
                        navController.navigateToTab(ChannelSupportActions)
                    }
                    topAppBarOutlinedButton("Chat Commands", currentButtonPressed = activeButton) {
                        navController.navigateToTab(ChatCommands)
                    }
                    topAppBarOutlinedButton("Settings", currentButtonPressed = activeButton) {
                        navController.navigateToTab(Settings)
                    }
                }
                inConfig -> TopAppBar(
                    backgroundColor = Color.White,
                    content = { },
                )
                destination.isRoute<Init>() -> TopAppBar(
                    backgroundColor = Color.White,
                    content = { },
                )
                else -> TopAppBar(
                    backgroundColor = Color.White,
                    content = { },
                )
            }

        },
        snackbarHost = {
            SnackbarHost(
                hostState = snackbarHostState,
                snackbar = { snackbarData: SnackbarData ->
                    Snackbar(
                        snackbarData = snackbarData,
                    )
                }
            )
        }
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = startDestination,
            modifier = Modifier.padding(innerPadding),
        ) {
            composable<TwitchSetup> {
                // Resolved on every recomposition; only the tab destinations wrap their lookups in
                // remember.
                val twitchSetupViewModel = getKoin().getScope(ViewModelScope.getScopeId()).get<TwitchSetupViewModel>()
                twitchSetupScreen(
                    viewModel = twitchSetupViewModel,
                    onDone = {
                        navController.navigate(Login) {
                            // Popping TwitchSetup inclusively removes it from the back stack, so
                            // back from Login cannot return to it. launchSingleTop stops a
                            // repeated onDone from stacking two Login entries.
                            popUpTo<TwitchSetup> { inclusive = true }
                            launchSingleTop = true
                        }
                    },
                )
            }

            composable<Login> {
                val authViewModel = getKoin().getScope(ViewModelScope.getScopeId()).get<AuthViewModel>()
                loginScreen(
                    authViewModel = authViewModel,
                    onSuccessLogin = {
                        val next = firstScreenViewModel.computeStartScreen()
                        navController.navigate(next) {
                            // Login is popped as well. The next route comes from
                            // computeStartScreen at the moment login succeeds, not from the
                            // remembered startDestination.
                            popUpTo<Login> { inclusive = true }
                            launchSingleTop = true
                        }
                    },
                )
            }

            composable<Init> {
                // Starts as null and is filled by the effect below; remember keeps the value
                // across recompositions while Init stays in composition.
                var viewModel by remember {
                    mutableStateOf<AppInitViewModel?>(null)
                }
                // A loading indicator is shown until the view model has been resolved.
                LaunchedEffect(Unit) {
                    // LaunchedEffect(Unit) runs once when Init enters composition. This assignment
                    // leaves the null state, which swaps the loading column for the screen.
                    viewModel = KoinPlatform.getKoin().getScope(ViewModelScope.getScopeId()).get<AppInitViewModel>()
                }
                if (viewModel == null) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CircularProgressIndicator()
                        Text("Loading ...")
                    }
                } else {
                    // The screen gets a second lookup from the same scope. Whether this is the
                    // instance stored above depends on how the scope defines AppInitViewModel.
                    val appInitViewModel = getKoin().getScope(ViewModelScope.getScopeId()).get<AppInitViewModel>()
                    appInitScreen(
                        appInitViewModel = appInitViewModel,
                        onSuccess = {
                            navController.navigate(History) {
                                // Both outcomes pop Init inclusively, so back cannot re-enter the
                                // connection step. On success History becomes the base entry that
                                // navigateToTab later pops back to.
                                popUpTo<Init> { inclusive = true }
                                launchSingleTop = true
                            }
                        },
                        onError = {
                            navController.navigate(ConnectError) {
                                popUpTo<Init> { inclusive = true }
                                launchSingleTop = true
                            }
                        },
                    )
                }
            }

            composable<History> {
                // The Koin instance is taken outside remember because getKoin is composable, and
                // the remember calculation block is not.
                val koin = getKoin()
                val historyViewModel = remember {
                    koin.getScope(ViewModelScope.getScopeId()).get<HistoryViewModel>()
                }
                historyScreen(viewModel = historyViewModel)
            }

            composable<Settings> {
                val koin = getKoin()
                val settingsViewModel = remember {
                    koin.getScope(ViewModelScope.getScopeId()).get<SettingsViewModel>()
                }
                SettingsScreen(
                    settingsViewModel = settingsViewModel,
                    onSuccessfulLogout = {
                        navController.navigate(Login) {
                            // Popping History inclusively also removes every tab entry above it,
                            // so the tab screens leave the back stack before Login is pushed.
                            popUpTo<History> { inclusive = true }
                            launchSingleTop = true
                        }
                    },
                )
            }

            composable<ChannelSupportActions> {
                val koin = getKoin()
                val channelSupportActionsViewModel = remember {
                    koin.getScope(ViewModelScope.getScopeId()).get<ChannelSupportActionsViewModel>()
                }
                ChannelSupportActionsScreen(viewModel = channelSupportActionsViewModel)
            }

            composable<Rewards> {
                val koin = getKoin()
                val customRewardsViewModel = remember {
                    koin.getScope(ViewModelScope.getScopeId()).get<CustomRewardsViewModel>()
                }
                RewardsScreen(viewModel = customRewardsViewModel)
            }

            composable<ChatCommands> {
                val koin = getKoin()
                val chatCommandsViewModel = remember {
                    koin.getScope(ViewModelScope.getScopeId()).get<ChatCommandsViewModel>()
                }
                ChatCommandsScreen(viewModel = chatCommandsViewModel)
            }

            composable<Onboarding> {
                val onboardingViewModel = getKoin().getScope(ViewModelScope.getScopeId()).get<OnboardingViewModel>()
                // Finishing onboarding goes to Init rather than straight to a tab, so the
                // connection step runs first.
                onboardingScreen(
                    onboardingViewModel = onboardingViewModel,
                    onCompletion = {
                        navController.navigate(Init) {
                            popUpTo<Onboarding> { inclusive = true }
                            launchSingleTop = true
                        }
                    },
                )
            }

            // A dead end: it shows only the error text, with no button or navigation out of it.
            composable<ConnectError> {
                Column(
                    modifier = Modifier.fillMaxSize()
                ) {
                    Text(AppStrings.CONNECT_ERROR_SCREEN)
                }
            }
        }
    }
}

/**
 * Tab switch: pops back to History without removing it, saves the state of the popped tabs, then
 * restores any state saved earlier for the target. For example, History, then Rewards, then
 * Settings leaves the stack as History, Settings; going back to Rewards brings back the state
 * saved when it was popped.
 */
private fun NavController.navigateToTab(route: Route) {
    navigate(route) {
        popUpTo<History> { saveState = true }
        // launchSingleTop stops a tap on the active tab from pushing a duplicate entry.
        launchSingleTop = true
        restoreState = true
    }
}
