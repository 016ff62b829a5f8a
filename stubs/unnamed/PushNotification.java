/*
 * Stand-in for the messaging library's notification of a push, built from its payload.
 */
package unnamed;

public final class PushNotification {

    final NotificationPayload payload;

    public PushNotification(NotificationPayload payload) {
        this.payload = payload;
    }
}
