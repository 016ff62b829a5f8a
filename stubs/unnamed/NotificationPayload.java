/*
 * Stand-in for the messaging library's notification payload: the notification keys of a push.
 */
package unnamed;

import android.os.Bundle;

public final class NotificationPayload {

    final Bundle bundle;

    public NotificationPayload(Bundle bundle) {
        this.bundle = bundle;
    }

    /** Whether the Bundle carries notification keys (gcm.n. or gcm.notification.). */
    public static boolean hasNotification(Bundle bundle) {
        for (String key : bundle.keySet()) {
            if (key.startsWith("gcm.n.") || key.startsWith("gcm.notification.")) {
                return true;
            }
        }
        return false;
    }
}
