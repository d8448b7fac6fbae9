package ru.gallanor.tai.push

import com.google.firebase.messaging.FirebaseMessagingService

/**
 * Receives this installation's ID from Firebase after FirebaseMessaging.register() and hands it to
 * PushNotificationManager, which saves it and uploads it for the signed-in user.
 */
class TaiMessagingService : FirebaseMessagingService() {
    override fun onRegistered(installationId: String) {
        PushNotificationManager.onRegistered(installationId)
    }
}
