package ru.gallanor.tai.ui.viewmodels

/**
 * Replaces only the balance fields and keeps every other dashboard value.
 */
fun HomeDashboard.withRefreshedBalances(
    quota: HomeQuotaUi,
    rcoins: Int,
    isUltra: Boolean,
): HomeDashboard {
    return copy(
        quota = quota,
        rcoins = rcoins,
        isUltra = isUltra,
    )
}
