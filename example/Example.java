/*
 * The start: does the host's part for each piece of the app under Robolectric (Android creates
 * the service, the engine calls the public methods) and prints what came back.
 */
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.brimero.socialpush.SocialPushService;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void socialPush() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve(server, "/avatar.png", png(300, 200, 0xFFE53935));
        serve(server, "/picture.png", png(2000, 1000, 0xFF43A047));
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // Android creates the service; the engine script saved the title template earlier.
            SocialPushService service = Robolectric.buildService(SocialPushService.class).create().get();
            SocialPushService.saveTextTemplate(service, "message", "{0} sent you a message");
            // A locked screen makes the push count as background.
            shadowOf(service.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);

            Bundle push = new Bundle();
            push.putString("google.message_id", "0:1766000000000001");
            push.putString("google.c.a.e", "1");
            push.putString("type", "message");
            push.putString("fullName", "Ada");
            push.putString("message", "New message");
            push.putString("body", "Are you coming tonight?");
            push.putString("avatar", base + "/avatar.png");
            push.putString("image", base + "/picture.png");
            System.out.println("push 1: qualifying, data " + push);
            service.onMessageReceived(new RemoteMessage(push));

            Bundle plain = new Bundle();
            plain.putString("google.message_id", "0:1766000000000002");
            plain.putString("gcm.n.title", "Weekly digest");
            plain.putString("avatar", base + "/avatar.png");
            plain.putString("message", "Digest");
            System.out.println("push 2: already a notification, data " + plain);
            service.onMessageReceived(new RemoteMessage(plain));

            NotificationManager manager = service.getSystemService(NotificationManager.class);
            for (StatusBarNotification posted : manager.getActiveNotifications()) {
                Notification notification = posted.getNotification();
                Bundle extras = notification.extras;
                Icon large = notification.getLargeIcon();
                Bitmap picture = extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class);
                Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
                System.out.println("notification tag " + posted.getTag()
                        + "\n  title: " + extras.getCharSequence(Notification.EXTRA_TITLE)
                        + "\n  text: " + extras.getCharSequence(Notification.EXTRA_TEXT)
                        + "\n  large icon: " + size(large != null ? large.getBitmap() : null)
                        + "\n  big picture: " + size(picture)
                        + "\n  tap opens " + tap.getComponent().getClassName()
                        + " with extras " + tap.getExtras());
            }
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PushMessagingService")) {
                System.out.println("inherited handling: " + item.msg);
            }
        } finally {
            server.stop(0);
        }
    }

    private static void serve(HttpServer server, String path, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static String size(Bitmap bitmap) {
        return bitmap == null ? "none" : bitmap.getWidth() + "x" + bitmap.getHeight()
                + String.format(", centre #%08x, corner #%08x",
                        bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2), bitmap.getPixel(0, 0));
    }
}
