/*
 * Groups navigation keys into app and auth top-level sets, and maps drawer route strings to
 * navigation keys.
 */
package ru.gallanor.tai.ui.navigation

import androidx.navigation3.runtime.NavKey

val appTopLevelRoutes = setOf<NavKey>(
    MainRoute,
    RecentsRoute,
    CharactersRoute,
    ProfileRoute,
    SettingsRoute,
)

val authTopLevelRoutes = setOf<NavKey>(
    LoginRoute,
    AccessGateRoute,
)

val allTopLevelRoutes = appTopLevelRoutes + authTopLevelRoutes

/**
 * Unknown strings give null. "services" and "services/favorites" yield equal keys, since
 * ServicesRoute defaults its section to "favorites" and data classes compare by value.
 */
fun drawerRouteToNavKey(route: String): NavKey? {
    return when (route) {
        "main" -> MainRoute
        "recents" -> RecentsRoute
        "characters" -> CharactersRoute
        "services" -> ServicesRoute()
        "services/favorites" -> ServicesRoute("favorites")
        "services/p2p" -> ServicesRoute("p2p")
        "services/characters" -> ServicesRoute("characters")
        "services/profiles" -> ServicesRoute("profiles")
        "services/wallet" -> ServicesRoute("wallet")
        "personas" -> PersonasRoute
        "subscriptions" -> SubscriptionsRoute
        "shop" -> ShopRoute
        "admin" -> AdminRoute
        "profile" -> ProfileRoute
        "settings" -> SettingsRoute
        else -> null
    }
}
