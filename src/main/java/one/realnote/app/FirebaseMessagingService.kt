package one.realnote.app

/**
 * Push messages for the app. Share notifications are let through only once
 * enableShareNotifications has been called, which MainActivity does when its notification timer
 * has run out.
 */
class FirebaseMessagingService {
    companion object {
        @Volatile
        var shareNotificationsEnabled = false
            private set

        fun enableShareNotifications() {
            shareNotificationsEnabled = true
        }
    }
}
