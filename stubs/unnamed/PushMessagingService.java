/*
 * Stand-in for the messaging library's service: the inherited handling that a push which the
 * app's service does not draw is handed to. It only logs the push.
 */
package unnamed;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

public class PushMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
        Log.i("PushMessagingService", "inherited handling of push " + message.a);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
