/*
 * Stand-in for the app's backend, written from the app's own calls (data/api/TaiApi.kt, used by
 * push/PushNotificationManager.kt): api/v2/push/installations — POST records this device's Firebase
 * installation ID for the signed-in account, DELETE (on logging out) drops it. Nothing is ever sent
 * to the installations: Firebase's push service is no part of this server.
 */
package stubserver

fun Router.addPushRoutes(state: State) {
    // SESSION, not ACTIVE: an account held at the access gate is still signed in on the device.
    // One installation belongs to the account last signed in on it.
    post("api/v2/push/installations", Access.SESSION) { call ->
        val installationId = call.requireString("installation_id")
        state.accounts.forEach { it.pushInstallations -= installationId }
        call.user.pushInstallations += installationId
        println("[tai-server] push installation $installationId registered for @${call.user.username}")
        ok()
    }

    delete("api/v2/push/installations", Access.SESSION) { call ->
        call.user.pushInstallations -= call.requireString("installation_id")
        ok()
    }
}
