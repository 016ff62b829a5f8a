/*
 * Stand-in for the messaging library's RemoteMessage under the names the app was built with: a
 * push as the messaging service hands it over, wrapping the Bundle that Android delivered.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import unnamed.PushNotification;

public final class RemoteMessage {

    /** The message Bundle as delivered. */
    public final Bundle a;

    /** The message's notification, or null until something sets it. */
    public PushNotification c;

    public RemoteMessage(Bundle bundle) {
        this.a = bundle;
    }

    /** The data entries: every string value except the library's own google. and gcm. keys. */
    public Map<String, String> f() {
        Map<String, String> data = new HashMap<>();
        for (String key : a.keySet()) {
            Object value = a.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /** The sent time the message carries, 0 when it carries none. */
    public long i() {
        Object sent = a.get("google.sent_time");
        if (sent instanceof Long) {
            return (Long) sent;
        }
        try {
            return sent != null ? Long.parseLong(sent.toString()) : 0L;
        } catch (NumberFormatException malformed) {
            return 0L;
        }
    }
}
