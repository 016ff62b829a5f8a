/*
 * Runs SocialPushService against a loopback HTTP server that serves a solid-colour avatar and
 * picture, feeds it RemoteMessage bundles, and inspects what NotificationManager has posted. A
 * push is drawn only while the screen is locked, so tests expecting a notification call
 * lockScreen() first. The colour at the centre of each posted image shows which image ended up
 * where.
 */
package com.brimero.socialpush;

import static com.brimero.all.HostFixtures.png;
import static com.brimero.all.HostFixtures.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class SocialPushServiceTest {

    /**
     * FALLBACK is the colour expected from the bundled icon used when the avatar cannot be loaded.
     */
    private static final int AVATAR = 0xFFE53935;
    private static final int PICTURE = 0xFF43A047;
    private static final int FALLBACK = 0xFF1E88E5;

    private HttpServer server;
    private String base;
    private SocialPushService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base for the URLs in
        // each push.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve(server, "/avatar.png", png(300, 200, AVATAR));
        serve(server, "/picture.png", png(2000, 1000, PICTURE));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // create() runs onCreate, so the service is ready for onMessageReceived.
        service = Robolectric.buildService(SocialPushService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void drawsQualifyingPushWithSavedTemplateRoundAvatarPictureAndTapIntent() {
        lockScreen();
        // The template saved for type message sets the title, turning fullName Ada into Ada wrote.
        SocialPushService.saveTextTemplate(service, "message", "{0} wrote");
        Bundle push = push("/avatar.png");
        push.putString("google.message_id", "m-1");
        push.putString("google.c.a.e", "1");
        push.putString("image", base + "/picture.png");
        service.onMessageReceived(new RemoteMessage(push));

        StatusBarNotification posted = onlyNotification();
        assertEquals("m-1", posted.getTag());
        Notification notification = posted.getNotification();
        assertEquals("Ada wrote", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Bitmap large = notification.getLargeIcon().getBitmap();
        // The avatar is cropped to a square with transparent corners, as pixel (0,0) being 0
        // shows.
        assertEquals(large.getWidth(), large.getHeight());
        assertEquals(AVATAR, centre(large));
        assertEquals(0, large.getPixel(0, 0));
        Bitmap picture = notification.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class);
        assertEquals(PICTURE, centre(picture));
        // The picture keeps its 2:1 shape after scaling, within 0.02.
        assertEquals(2.0, picture.getWidth() / (double) picture.getHeight(), 0.02);

        // The tap intent opens PlayerActivity and carries the push data. Reserved keys such as
        // google.c.a.e are left out, while google.message_id is kept.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("unnamed.PlayerActivity", tap.getComponent().getClassName());
        assertEquals("message", tap.getStringExtra("type"));
        assertEquals("m-1", tap.getStringExtra("google.message_id"));
        assertFalse(tap.hasExtra("google.c.a.e"));
    }

    @Test
    public void failedAvatarFallsBackToBundledIconAndTemplateOfOtherTypeIsNotUsed() {
        lockScreen();
        SocialPushService.saveTextTemplate(service, "like", "{0} liked it");
        Bundle push = push("/missing.png");
        // Without google.message_id, the notification tag comes from google.sent_time.
        push.putString("google.sent_time", "1766000000000");
        service.onMessageReceived(new RemoteMessage(push));

        StatusBarNotification posted = onlyNotification();
        assertEquals("1766000000000", posted.getTag());
        Notification notification = posted.getNotification();
        // The saved like template does not apply to a message push, so the title is the message
        // field, and body becomes the big text.
        assertEquals("New message", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(FALLBACK, centre(notification.getLargeIcon().getBitmap()));
        assertEquals("Are you coming?", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void pushesThatDoNotQualifyGoToInheritedHandling() {
        // Sent before lockScreen(), so the screen is still unlocked.
        Bundle foreground = push("/avatar.png");
        service.onMessageReceived(new RemoteMessage(foreground));
        lockScreen();
        Bundle notificationPush = push("/avatar.png");
        // A push with gcm.n.e set is left undrawn, as is one whose avatar is the string undefined.
        notificationPush.putString("gcm.n.e", "1");
        notificationPush.putString("gcm.n.title", "Digest");
        service.onMessageReceived(new RemoteMessage(notificationPush));
        Bundle noAvatar = push("/avatar.png");
        noAvatar.putString("avatar", "undefined");
        service.onMessageReceived(new RemoteMessage(noAvatar));

        assertEquals(0, service.getSystemService(NotificationManager.class).getActiveNotifications().length);
    }

    private Bundle push(String avatarPath) {
        Bundle push = new Bundle();
        push.putString("type", "message");
        push.putString("fullName", "Ada");
        push.putString("message", "New message");
        push.putString("body", "Are you coming?");
        push.putString("avatar", base + avatarPath);
        return push;
    }

    private void lockScreen() {
        shadowOf(service.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
    }

    private StatusBarNotification onlyNotification() {
        StatusBarNotification[] posted =
                service.getSystemService(NotificationManager.class).getActiveNotifications();
        assertEquals(1, posted.length);
        return posted[0];
    }

    /**
     * The middle pixel lies inside the circle of a round avatar and inside any scaled picture.
     */
    private static int centre(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }
}
