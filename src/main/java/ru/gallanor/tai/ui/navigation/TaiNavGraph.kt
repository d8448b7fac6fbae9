package ru.gallanor.tai.ui.navigation

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import ru.gallanor.tai.data.local.SessionManager
import ru.gallanor.tai.ui.screens.LoginScreen
import ru.gallanor.tai.ui.screens.PersonasScreen
import ru.gallanor.tai.ui.viewmodels.LoginViewModel

/**
 * The app's navigation: one back stack per top-level route (TaiNavigationState), moved by TaiNavigator.
 * A logged-out start shows the login screen.
 */
@Composable
fun TaiNavGraph(sessionManager: SessionManager) {
    val navState = rememberTaiNavigationState(if (sessionManager.isLoggedIn()) MainRoute else LoginRoute)
    val navigator = remember(navState) { TaiNavigator(navState).also { TaiNavigator.current = it } }

    val provider = entryProvider<NavKey>(fallback = UnknownScreenEntry) {
        entry<LoginRoute> {
            val loginViewModel: LoginViewModel = viewModel()
            remember(loginViewModel) { loginViewModel.init(sessionManager) }
            LoginScreen(onLoginSuccess = { navigator.resetTo(MainRoute) }, viewModel = loginViewModel)
        }
        entry<PersonasRoute> { PersonasScreen(onBack = navigator::goBack) }
        // Every stack is decorated (TaiNavigationState.toDecoratedEntries), so each top-level route needs an
        // entry; these show their screens as those are written.
        entry<AccessGateRoute> { }
        entry<MainRoute> { }
        entry<RecentsRoute> { }
        entry<CharactersRoute> { }
        entry<ProfileRoute> { }
        entry<SettingsRoute> { }
    }
    NavigationContent(navState.toDecoratedEntries(provider), navigator)
}

/** Shows the top entry of the visible stacks; system back goes through TaiNavigator.goBack. */
@Composable
private fun NavigationContent(entries: List<NavEntry<NavKey>>, navigator: TaiNavigator) {
    BackHandler(enabled = entries.size > 1, onBack = navigator::goBack)
    entries.last().Content()
}
