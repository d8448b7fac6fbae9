/*
 * Builds the app's single navigation host. The start route is chosen from the access issue and
 * login state, and one TaiNavigator is created over the navigation state. A map from route keys to
 * screens wires each screen's callbacks into that navigator. A LaunchedEffect watches the session
 * signal and the access issue and resets the stack when they call for it. The visible entries are
 * drawn inside a haze source, and the bottom bar floats over them. The whole tree is wrapped in a
 * modal drawer when that setting is on. Interface style, effects, haze state and bottom inset
 * reach screens through composition locals, and the update dialog is shown on top whenever an
 * update is pending.
 */
package ru.gallanor.tai.ui.navigation

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import ru.gallanor.tai.AppSettings
import ru.gallanor.tai.data.access.AccessStateRefresher
import ru.gallanor.tai.data.local.SessionManager
import ru.gallanor.tai.push.PushNotificationManager
import ru.gallanor.tai.ui.components.BOTTOM_NAVIGATION_CAPSULE
import ru.gallanor.tai.ui.components.LocalAppHazeState
import ru.gallanor.tai.ui.components.LocalBottomNavigationInset
import ru.gallanor.tai.ui.components.LocalInterfaceStyle
import ru.gallanor.tai.ui.components.LocalVisualEffectsEnabled
import ru.gallanor.tai.ui.components.TaiAppDrawerSheet
import ru.gallanor.tai.ui.components.UpdateAvailableDialog
import ru.gallanor.tai.ui.components.effectiveBottomNavigationStyle
import ru.gallanor.tai.ui.components.rememberVisualEffectsEnabled
import ru.gallanor.tai.ui.screens.AccessGateScreen
import ru.gallanor.tai.ui.screens.AdminScreen
import ru.gallanor.tai.ui.screens.AdminWebScreen
import ru.gallanor.tai.ui.screens.ApiKeysScreen
import ru.gallanor.tai.ui.screens.CharacterProfileScreen
import ru.gallanor.tai.ui.screens.CharactersScreen
import ru.gallanor.tai.ui.screens.ChatScreen
import ru.gallanor.tai.ui.screens.LoginScreen
import ru.gallanor.tai.ui.viewmodels.DrawerViewModel
import ru.gallanor.tai.ui.screens.MainScreen
import ru.gallanor.tai.ui.screens.ProfileScreen
import ru.gallanor.tai.ui.screens.RecentsScreen
import ru.gallanor.tai.ui.screens.SettingsCategory
import ru.gallanor.tai.ui.screens.SettingsDetailScreen
import ru.gallanor.tai.ui.screens.SettingsScreen
import ru.gallanor.tai.ui.screens.ServicesScreen
import ru.gallanor.tai.ui.screens.PersonasScreen
import ru.gallanor.tai.ui.screens.ShopScreen
import ru.gallanor.tai.ui.screens.SubscriptionsScreen
import ru.gallanor.tai.ui.viewmodels.LoginViewModel
import ru.gallanor.tai.update.UpdateManager

/** The drawer's route names (the keys of drawerRouteToNavKey), for marking the current one. */
private val drawerRoutes = listOf(
    "main", "recents", "characters", "profile", "settings", "services/wallet", "subscriptions", "shop",
    "services/characters", "services/profiles", "admin",
)

/**
 * The app's navigation: one back stack per top-level route (TaiNavigationState), moved by TaiNavigator;
 * the bottom bar and the side drawer as AppSettings asks; the access gate and the way back to login when
 * RetrofitClient or AccessStateRefresher report a lost session or an access issue; the update dialog.
 */
@Composable
fun TaiNavGraph(sessionManager: SessionManager) {
    // The access gate takes priority over login state. A logged-in user with an access issue
    // starts on the gate, not on MainRoute.
    val navState = rememberTaiNavigationState(
        when {
            AppSettings.accessIssue.value != null -> AccessGateRoute
            sessionManager.isLoggedIn() -> MainRoute
            else -> LoginRoute
        }
    )
    // One navigator is kept per navState and published as TaiNavigator.current. That value is
    // replaced whenever navState changes.
    val navigator = remember(navState) { TaiNavigator(navState).also { TaiNavigator.current = it } }
    // The context is used only by the update dialog, to start the download or open the
    // install-permission screen.
    val context = LocalContext.current
    // Drawer open and close are suspend calls, so click callbacks launch them in this
    // composition-bound scope.
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val drawerViewModel: DrawerViewModel = viewModel()
    // A single lambda instance is handed to every screen's menu button.
    val openDrawerAction: () -> Unit = { scope.launch { openDrawer(drawerViewModel, drawerState) } }
    // Screens are the haze source (below), and glass chrome reads this state through
    // LocalAppHazeState.
    val hazeState = rememberHazeState()

    // RetrofitClient and AccessStateRefresher bump sessionExpiredSignal when the session ends or an access
    // issue appears: an issue shows the gate, a lost session the login, a cleared issue the app again.
    val sessionSignal = AppSettings.sessionExpiredSignal.intValue
    // Reading both values here makes them keys, so the effect reruns on every signal bump or issue
    // change.
    val accessIssue = AppSettings.accessIssue.value
    LaunchedEffect(sessionSignal, accessIssue) {
        // The first matching case wins. For example, if the signal is bumped on the settings stack
        // with a valid session and no issue, the target is null and nothing changes.
        val target = when {
            accessIssue != null -> AccessGateRoute
            !sessionManager.isLoggedIn() -> LoginRoute
            navState.topLevelRoute in authTopLevelRoutes -> MainRoute
            else -> null
        }
        // The reset is skipped when the stack is already at the target, so repeated signals do not
        // wipe the stack again. The drawer is closed first and suspends until that finishes.
        if (target != null && target != navState.topLevelRoute) {
            drawerState.close()
            navigator.resetTo(target)
        }
    }
    // A drawer opened by a swipe loads the profile too; opened by the menu button, openDrawer has started it.
    val drawerOpening = drawerState.targetValue == DrawerValue.Open
    // The boolean key makes the load fire once each time the drawer starts opening, not on every
    // frame of the swipe.
    LaunchedEffect(drawerOpening) { if (drawerOpening) drawerViewModel.onDrawerOpened() }
    // Collection lasts as long as the composition, and null values are skipped.
    LaunchedEffect(drawerViewModel) {
        drawerViewModel.randomCharacterIds.filterNotNull().collect(DrawerChatCollector(drawerState, navigator))
    }

    // Keys without an entry below render UnknownScreenEntry instead of failing.
    val provider = entryProvider<NavKey>(fallback = UnknownScreenEntry) {
        entry<LoginRoute> {
            val loginViewModel: LoginViewModel = viewModel()
            // remember runs init once per view model instance, not on every recomposition.
            remember(loginViewModel) { loginViewModel.init(sessionManager) }
            // After a successful login, access state is refreshed with force, push registration is
            // renewed, and the stack is reset to MainRoute.
            LoginScreen(
                onLoginSuccess = {
                    AccessStateRefresher.refreshInBackground(sessionManager, force = true)
                    PushNotificationManager.refreshRegistration()
                    navigator.resetTo(MainRoute)
                },
                viewModel = loginViewModel,
            )
        }
        // The gate leaves only through a reset, so no gate entry stays on any back stack.
        entry<AccessGateRoute> {
            AccessGateScreen(
                sessionManager = sessionManager,
                onBackToLogin = { navigator.resetTo(LoginRoute) },
                onBackToApp = { navigator.resetTo(MainRoute) },
            )
        }
        entry<AdminRoute> {
            AdminScreen(
                onBackClick = AdminGoBackAction(navigator),
                onOpenDrawer = openDrawerAction,
                onOpenFullLab = { navigator.navigate(AdminWebRoute) },
                showDrawerButton = AppSettings.sideDrawerEnabled.value,
            )
        }
        entry<AdminWebRoute> {
            // The token is read at composition and passed to the screen as a plain value.
            AdminWebScreen(
                sessionToken = sessionManager.getToken(),
                onBackClick = AdminWebGoBackAction(navigator),
                onOpenDrawer = openDrawerAction,
                showDrawerButton = AppSettings.sideDrawerEnabled.value,
            )
        }
        entry<PersonasRoute> { PersonasScreen(onBack = navigator::goBack) }
        // Every stack is decorated (TaiNavigationState.toDecoratedEntries), so each top-level route needs an
        // entry; these show their screens as those are written.
        entry<MainRoute> {
            MainScreen(
                sessionManager = sessionManager,
                onCharacterClick = { navigator.navigate(ChatRoute(it)) },
                onOpenCatalog = { navigator.navigate(CharactersRoute) },
                onOpenSubscriptions = { navigator.navigate(SubscriptionsRoute) },
            )
        }
        entry<RecentsRoute> {
            RecentsScreen(
                sessionManager = sessionManager,
                onOpenDrawer = openDrawerAction,
                onCharacterClick = { navigator.navigate(ChatRoute(it)) },
                onAvatarClick = { navigator.navigate(CharacterProfileRoute(it)) },
            )
        }
        entry<CharactersRoute> {
            CharactersScreen(
                onCharacterClick = { navigator.navigate(ChatRoute(it)) },
                onAvatarClick = { navigator.navigate(CharacterProfileRoute(it)) },
                onOpenDrawer = openDrawerAction,
            )
        }
        entry<ProfileRoute> {
            ProfileScreen(
                onOpenDrawer = openDrawerAction,
                onOpenWallet = { navigator.navigate(ServicesRoute("wallet")) },
                onOpenAdmin = { navigator.navigate(AdminRoute) },
            )
        }
        entry<SettingsRoute> {
            SettingsScreen(
                sessionManager = sessionManager,
                onOpenDrawer = openDrawerAction,
                onOpenCategory = { navigator.navigate(SettingsDetailRoute(it.name)) },
                onOpenProfile = { navigator.navigate(ProfileRoute) },
                onOpenApiKeys = { navigator.navigate(ApiKeysRoute) },
                onOpenAdmin = { navigator.navigate(AdminRoute) },
                onLoggedOut = { navigator.resetTo(LoginRoute) },
            )
        }
        // valueOf throws for an unknown name. The route is built from it.name when a settings
        // category is opened, so the name round-trips.
        entry<SettingsDetailRoute> { key ->
            SettingsDetailScreen(
                category = SettingsCategory.valueOf(key.category),
                sessionManager = sessionManager,
                onBack = SettingsDetailGoBackAction(navigator),
            )
        }
        entry<ApiKeysRoute> { ApiKeysScreen(onBack = ApiKeysGoBackAction(navigator)) }
        entry<CharacterProfileRoute> { key ->
            CharacterProfileScreen(
                characterId = key.characterId,
                onBackClick = navigator::goBack,
                onStartChat = { navigator.navigate(ChatRoute(it)) },
            )
        }
        // The section name comes from the caller: "wallet" from the profile screen and "duo" from
        // subscriptions.
        entry<ServicesRoute> { key ->
            ServicesScreen(
                initialSection = key.initialSection,
                sessionManager = sessionManager,
                onBack = navigator::goBack,
                onStartChat = { navigator.navigate(ChatRoute(it)) },
                onAvatarClick = { navigator.navigate(CharacterProfileRoute(it)) },
            )
        }
        // Opening the profile from a chat reuses the chat's own characterId.
        entry<ChatRoute> { route ->
            ChatScreen(
                characterId = route.characterId,
                onBack = navigator::goBack,
                onCharacterProfileClick = { navigator.navigate(CharacterProfileRoute(route.characterId)) },
                onOpenSubscriptions = { navigator.navigate(SubscriptionsRoute) },
            )
        }
        entry<ShopRoute> { ShopScreen(onBackClick = navigator::goBack) }
        entry<SubscriptionsRoute> {
            SubscriptionsScreen(
                onBackClick = navigator::goBack,
                onManageDuo = { navigator.navigate(ServicesRoute("duo")) },
            )
        }
    }

    val currentRoute = navState.currentRoute
    // inApp is false on the login and gate stacks, and there neither the bar nor the drawer is
    // offered.
    val inApp = navState.topLevelRoute !in authTopLevelRoutes
    // The bar shows only when a top-level route is on top. With ChatRoute pushed over MainRoute,
    // currentRoute is ChatRoute, so the bar hides.
    val showBottomBar = inApp && AppSettings.bottomNavigationEnabled.value && currentRoute in appTopLevelRoutes
    val drawerEnabled = inApp && AppSettings.sideDrawerEnabled.value
    val interfaceStyle = AppSettings.interfaceStyle.value

    // Screens read the 80dp inset to keep content clear of the bar. The inset drops to 0 when the
    // bar is hidden.
    CompositionLocalProvider(
        LocalInterfaceStyle provides interfaceStyle,
        LocalVisualEffectsEnabled provides rememberVisualEffectsEnabled(),
        LocalAppHazeState provides hazeState,
        LocalBottomNavigationInset provides if (showBottomBar) 80.dp else 0.dp,
    ) {
        // The same content lambda is used with or without the drawer.
        val content = @Composable {
            Box(Modifier.fillMaxSize()) {
                // Only the screens are the haze source. The bar sits outside it, so the glass
                // blurs screens and not itself.
                Box(Modifier.fillMaxSize().hazeSource(hazeState)) {
                    NavigationContent(navState.toDecoratedEntries(provider), navigator)
                }
                if (showBottomBar) {
                    // indexOfFirst gives -1 when the top-level route is not a tab, and then no tab
                    // is marked.
                    val selectedIndex = bottomNavigationItems.indexOfFirst { it.route == navState.topLevelRoute }
                    Box(Modifier.align(Alignment.BottomCenter)) {
                        // effectiveBottomNavigationStyle resolves the chosen style against the
                        // interface style. Anything other than capsule falls back to the monolith
                        // bar.
                        if (effectiveBottomNavigationStyle(interfaceStyle, AppSettings.bottomNavigationStyle.value) == BOTTOM_NAVIGATION_CAPSULE) {
                            CapsuleBottomBar(selectedIndex, NavigateAction(navigator))
                        } else {
                            MonolithBottomBar(selectedIndex, NavigateAction(navigator))
                        }
                    }
                }
            }
        }
        // Drawer state flows are collected only while the drawer is enabled.
        if (drawerEnabled) {
            val profile by drawerViewModel.profile.collectAsState()
            val isOpeningRandomCharacter by drawerViewModel.isOpeningRandomCharacter.collectAsState()
            val actionError by drawerViewModel.actionError.collectAsState()
            // selectedRoute is the first drawer route whose key equals the current route, or null,
            // which leaves no item marked. Drawer navigation is launched in scope because closing
            // the drawer suspends.
            ModalNavigationDrawer(
                drawerState = drawerState,
                drawerContent = {
                    TaiAppDrawerSheet(
                        drawerState = drawerState,
                        profile = profile,
                        fallbackUsername = sessionManager.getUsername(),
                        isAdmin = AppSettings.isAdmin.value,
                        selectedRoute = drawerRoutes.firstOrNull { drawerRouteToNavKey(it) == currentRoute },
                        isOpeningRandomCharacter = isOpeningRandomCharacter,
                        actionError = actionError,
                        onOpenRandomCharacter = OpenRandomCharacter(drawerViewModel),
                        onNavigate = { route -> scope.launch { closeDrawerAndNavigate(drawerState, route, navigator) } },
                    )
                },
                content = content,
            )
        } else {
            // Without the drawer, the swipe and menu actions have no sheet to open.
            content()
        }
    }

    // The dialog stays up while pendingUpdate is non-null. Dismissing it clears the update and
    // resets download state.
    AppSettings.pendingUpdate.value?.let { info ->
        UpdateAvailableDialog(
            info = info,
            onDismiss = {
                AppSettings.pendingUpdate.value = null
                UpdateManager.resetDownloadState()
            },
            onUpdateClick = {
                if (UpdateManager.canInstallPackages(context)) {
                    // The download starts only when the app may already install packages.
                    UpdateManager.downloadAndInstall(context, info)
                } else {
                    // Otherwise this opens the system permission screen. The download starts only
                    // on a later tap, once installs are allowed.
                    context.startActivity(UpdateManager.installPermissionIntent(context))
                }
            },
        )
    }
}

/** Shows the top entry of the visible stacks; system back goes through TaiNavigator.goBack. */
@Composable
private fun NavigationContent(entries: List<NavEntry<NavKey>>, navigator: TaiNavigator) {
    // The back wrapper is rebuilt only when the navigator changes, so BackHandler keeps a stable
    // callback.
    val goBack = remember(navigator) { TaiNavGraphNavigationContentGoBack(navigator) }
    // With a single entry the handler is disabled, and system back falls through to the default
    // behaviour.
    BackHandler(enabled = entries.size > 1) { goBack() }
    // Only the topmost entry is composed. entries must be non-empty, or last() throws
    // NoSuchElementException.
    entries.last().Content()
}
