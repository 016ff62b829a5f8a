/*
 * Handles incoming pushes and draws the ones that qualify itself. A qualifying push has no
 * notification, has an avatar and a message, and arrives while the app is not in the foreground.
 * For these, the avatar and an optional picture download in parallel on a shared daemon pool under
 * one deadline, each decoded with subsampling. The notification is then posted on a lazily created
 * channel. Its title comes from a template stored earlier by saveTextTemplate under the push's
 * type. A failure while drawing posts the same notification without images. Pushes that don't
 * qualify go to the inherited handling.
 */
package com.brimero.socialpush;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * FCM service that draws chat-message pushes with the sender's round avatar
 * as large icon and an optional big picture. Pushes it can't personalise
 * (already carrying a notification, no avatar or message, app in the
 * foreground) are handed to {@code super.onMessageReceived()}.
 */
public class SocialPushService extends FirebaseMessagingService {

    private static final String TAG = "SocialPushService";

    /**
     * The one channel every drawn push uses. ensureChannel creates it only if it is missing.
     */
    private static final String CHANNEL_ID = "fcm_fallback_notification_channel";

    /**
     * This is the minimum side kept by subsampling, not a final size. The avatar is never scaled
     * after decoding, so it may come out larger.
     */
    private static final int AVATAR_PX = 256;

    /**
     * Used twice: as the subsampling target, then as the cap on the long side after decoding.
     */
    private static final int PREVIEW_MAX_PX = 1024;

    // Largest image download accepted; bigger responses are discarded.
    private static final int MAX_IMAGE_BYTES = 1024 * 1024;

    /**
     * Preferences file shared by saveTextTemplate, which writes it, and baseBuilder, which reads
     * it.
     */
    private static final String PREFS = "social_push";

    /**
     * Key is this prefix plus the push type. Type "like" reads "template.like", and a missing type
     * concatenates to "template.null".
     */
    private static final String TEMPLATE_KEY_PREFIX = "template.";

    /**
     * Applies separately to connecting and to each read. The shared await deadline can abandon a
     * download sooner.
     */
    private static final int TIMEOUT_MS = 4000;

    // Total wait for the image downloads: longer when a big picture is
    // expected, shorter when only the avatar is fetched.
    private static final long AVATAR_ONLY_WAIT_MS = 2000;

    private static final long IMAGES_WAIT_MS = 5000;

    /**
     * Stores the localised title template for pushes of the given
     * {@code type}; {@code {0}} in it is replaced by the sender's name.
     */
    public static void saveTextTemplate(Context context, String type, String templateText) {
        // apply writes in the background. A template saved here is read back by baseBuilder under
        // the same key.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(TEMPLATE_KEY_PREFIX + type, templateText)
            .apply();
    }

    // Downloads the images, then posts the notification with them;
    // onMessageReceived falls back to a plain one if this throws.
    private void draw(RemoteMessage message, Map<String, String> data) {
        // Blocks the calling thread for up to the download budget, since onMessageReceived runs
        // this synchronously.
        Bitmap[] images = downloadImages(data.get("avatar"), data.get("image"));
        Notification.Builder builder = baseBuilder(message, data);
        Bitmap avatar = images[0];
        // When the avatar failed, timed out or had no URL, the bundled large icon stands in.
        builder.setLargeIcon(avatar != null ? roundCrop(avatar) : fallbackLargeIcon());
        Bitmap image = images[1];
        if (image != null) {
            // The expanded view shows only the picture, not the avatar we
            // folded into the large icon above.
            builder.setStyle(new Notification.BigPictureStyle()
                .bigPicture(image)
                .bigLargeIcon((Icon) null));
        } else if (data.get("body") != null) {
            // Lets a long body expand over several lines.
            builder.setStyle(new Notification.BigTextStyle()
                .bigText(data.get("body")));
        }
        // Posting under the message's tag means a repeat of the same message id replaces the
        // earlier notification.
        notify(message, builder.build());
    }

    // Creates the notification channel on first use and returns its id.
    private String ensureChannel() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Once the channel exists, its label and importance are left as they are on later calls.
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            // The label resource is looked up by name; when it is absent, "Misc" is used.
            int id = resourceId("fcm_fallback_notification_channel_label", "string");
            String label = id != 0 ? getString(id) : "Misc";
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, label, NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }
        return CHANNEL_ID;
    }

    private Notification.Builder baseBuilder(RemoteMessage message, Map<String, String> data) {
        // With no stored template, fillTemplate falls back to the message field. shouldDraw
        // already required that field, so the title on the drawn path is always set.
        String template = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(TEMPLATE_KEY_PREFIX + data.get("type"), null);
        Notification.Builder builder = new Notification.Builder(this, ensureChannel())
            .setSmallIcon(smallIcon())
            .setContentTitle(SocialPushRules.fillTemplate(
                template, data.get("fullName"), data.get("message")))
            .setContentText(data.get("body"))
            .setAutoCancel(true)
            .setContentIntent(tapIntent(message));
        // Tinting is optional and applies only when a color resource with this name exists.
        int color = resourceId("push_notification_color", "color");
        if (color != 0) {
            builder.setColor(getColor(color));
        }
        return builder;
    }

    // Fetches the avatar and the picture in parallel under one shared
    // deadline; a download that misses it yields null.
    private static Bitmap[] downloadImages(String avatarUrl, String imageUrl) {
        // Both tasks are submitted before any waiting, so the two downloads overlap on the pool.
        Future<Bitmap> avatar = IMAGE_LOADER.submit(
            () -> SocialPushService.downloadAvatarBitmap(avatarUrl));
        Future<Bitmap> attachment = IMAGE_LOADER.submit(
            () -> SocialPushService.downloadPreviewBitmap(imageUrl));
        // The longer budget applies only when a picture URL is present and downloadable.
        long budget = isDownloadable(imageUrl) ? IMAGES_WAIT_MS : AVATAR_ONLY_WAIT_MS;
        // elapsedRealtime is monotonic, so wall-clock changes can't stretch or shorten the
        // deadline.
        long deadline = SystemClock.elapsedRealtime() + budget;
        // The second await gets only what remains. If the avatar takes 1500 ms of a 5000 ms
        // budget, the picture has up to 3500 ms more, though it kept downloading meanwhile.
        return new Bitmap[]{await(avatar, deadline), await(attachment, deadline)};
    }

    private Bitmap fallbackLargeIcon() {
        return BitmapFactory.decodeResource(
            getResources(), resourceId("ic_push_large", "drawable"));
    }

    private static Bitmap await(Future<Bitmap> future, long deadline) {
        try {
            // Remaining time is clamped at 0 once the deadline has passed, so a finished task
            // still returns its bitmap and an unfinished one times out at once.
            return future.get(
                Math.max(0, deadline - SystemClock.elapsedRealtime()),
                TimeUnit.MILLISECONDS);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag that get cleared, so callers further up can still see
            // it.
            Thread.currentThread().interrupt();
            future.cancel(true);
            return null;
        } catch (TimeoutException exception) {
            // Cancelling with interruption stops a task still in the queue from running, and
            // signals one already running.
            future.cancel(true);
            return null;
        } catch (ExecutionException exception) {
            // The download threw, for example an IOException. The task has finished, so there is
            // nothing to cancel.
            return null;
        }
    }

    private static boolean isDownloadable(String url) {
        return url != null && url.startsWith("http");
    }

    private static Bitmap downloadAvatarBitmap(String url) throws IOException {
        // Unlike the preview, the avatar gets no long-side cap after decoding.
        return download(url, AVATAR_PX);
    }

    private static Bitmap downloadPreviewBitmap(String url) throws IOException {
        // download may return null; fitLongSide passes null through.
        return fitLongSide(download(url, PREVIEW_MAX_PX), PREVIEW_MAX_PX);
    }

    /**
     * Returns null for a non-http URL or an oversized body. Network and HTTP errors propagate as
     * IOException and become null in await.
     */
    private static Bitmap download(String url, int targetPx) throws IOException {
        if (!isDownloadable(url)) {
            return null;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // try-with-resources closes the stream before finally disconnects the connection.
        try (InputStream input = connection.getInputStream()) {
            byte[] bytes = readCapped(input);
            return bytes != null ? decode(bytes, targetPx) : null;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The cap is checked before each write, so a body of exactly MAX_IMAGE_BYTES is kept and one
     * byte more returns null without reading the rest.
     */
    private static byte[] readCapped(InputStream input) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[16384];
        for (int read; (read = input.read(chunk)) != -1; ) {
            if (buffer.size() + read > MAX_IMAGE_BYTES) {
                return null;
            }
            buffer.write(chunk, 0, read);
        }
        return buffer.toByteArray();
    }

    /**
     * Decodes in two passes. The first reads only the dimensions so the sample size can be chosen
     * before any pixels are allocated.
     */
    private static Bitmap decode(byte[] bytes, int targetPx) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // When the bounds pass can't read the data, the dimensions aren't positive, sampleSize
        // returns 1, and the second decode yields whatever BitmapFactory gives for unreadable
        // bytes.
        options.inSampleSize =
            SocialPushRules.sampleSize(options.outWidth, options.outHeight, targetPx);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    // Scales the bitmap down so its longer side is at most maxLongSide,
    // recycling the original when a scaled copy was made. Images already
    // inside the budget are returned as-is.
    private static Bitmap fitLongSide(Bitmap bitmap, int maxLongSide) {
        if (bitmap == null) {
            return null;
        }
        int[] size = SocialPushRules.fitLongSide(
            bitmap.getWidth(), bitmap.getHeight(), maxLongSide);
        // An unchanged size returns the same bitmap object, with no copy and no recycling.
        if (size[0] == bitmap.getWidth() && size[1] == bitmap.getHeight()) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size[0], size[1], true);
        // createScaledBitmap can hand back its input. This guard keeps the returned bitmap from
        // being recycled.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    // Center-crops the source to a square and draws it as a filled circle
    // into a new bitmap.
    private static Bitmap roundCrop(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Matrix crop = new Matrix();
        // Shifts the centered square to the origin. A 300x200 source gives size 200 and a
        // translation of (-50, 0).
        crop.setTranslate(
            -(source.getWidth() - size) / 2f,
            -(source.getHeight() - size) / 2f);
        BitmapShader shader = new BitmapShader(
            source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(crop);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        // ARGB_8888 leaves the corners outside the circle transparent. The source bitmap is not
        // recycled here.
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return result;
    }

    // The notification tag: the message id under either key, otherwise the
    // time the message was sent.
    private static String notificationTag(RemoteMessage message) {
        String messageId = message.getMessageId();
        return messageId != null
            ? messageId
            : String.valueOf(message.getSentTime());
    }

    private void notify(RemoteMessage message, Notification notification) {
        // The id is always 0, so notifications differ only by tag.
        getSystemService(NotificationManager.class)
            .notify(notificationTag(message), 0, notification);
    }

    // Last resort after drawing failed: posts the text-only notification and
    // logs anything that still goes wrong.
    private void postPlain(RemoteMessage message, Map<String, String> data) {
        try {
            // Rebuilds the notification from scratch, re-running the template lookup, channel
            // check and tap intent.
            notify(message, baseBuilder(message, data).build());
        } catch (Throwable throwable) {
            // Catching Throwable means nothing escapes onMessageReceived from this path.
            Log.w(TAG, "Social push dropped", throwable);
        }
    }

    // Shared pool of up to four daemon threads for image downloads; idle
    // threads time out, so a quiet process keeps no threads around.
    private static final ExecutorService IMAGE_LOADER = newImageLoader();

    private static Thread newThread(Runnable action) {
        Thread thread = new Thread(action, "SocialPushImages");
        thread.setDaemon(true);
        return thread;
    }

    private static ExecutorService newImageLoader() {
        // Core and maximum are both 4 with an unbounded queue. A burst never gets rejected; extra
        // downloads wait, and their time in the queue counts against the same deadline.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(
            4,
            4,
            30,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            SocialPushService::newThread);
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // getNotification builds the notification from the message when it carries a notification
        // payload. Every argument, including isAppForeground, is evaluated before shouldDraw runs.
        if (SocialPushRules.shouldDraw(
                message.getNotification() != null,
                data.get("avatar"),
                data.get("message"),
                isAppForeground())) {
            // Both branches return, so a push taken by this path never also reaches
            // super.onMessageReceived.
            try {
                draw(message, data);
                return;
            } catch (Throwable throwable) {
                Log.w(TAG, "Social push drawing failed, posting it without images", throwable);
                postPlain(message, data);
                return;
            }
        }
        super.onMessageReceived(message);
    }

    private boolean isAppForeground() {
        try {
            KeyguardManager keyguard = getSystemService(KeyguardManager.class);
            // A locked screen counts as background, so pushes are drawn even while the app process
            // is in the foreground.
            if (keyguard != null && keyguard.isKeyguardLocked()) {
                return false;
            }
            ActivityManager.RunningAppProcessInfo info =
                new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(info);
            return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        } catch (RuntimeException ignored) {
            // If the state can't be read, assume foreground and leave the
            // push to the default handling.
            return true;
        }
    }

    private int resourceId(String name, String type) {
        // getIdentifier returns 0 when no resource has this name. Every caller treats 0 as absent.
        return getResources().getIdentifier(name, type, getPackageName());
    }

    private int smallIcon() {
        int defined = resourceId("ic_stat_push", "drawable");
        // Without a dedicated status icon, the app's own icon is used.
        return defined != 0 ? defined : getApplicationInfo().icon;
    }

    // Opens the app on tap, carrying the message's data as extras minus
    // FCM's reserved keys.
    private PendingIntent tapIntent(RemoteMessage message) {
        Intent mainIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // No launch activity means no content intent, so tapping only dismisses the notification.
        if (mainIntent == null) {
            return null;
        }
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The extras pass through the message's own Intent. Removals apply to the bundle getExtras
        // returns, which is what gets forwarded, not to the message itself.
        Intent extras = message.toIntent();
        Bundle copy = extras.getExtras();
        if (copy != null) {
            // Drop FCM's reserved keys before forwarding the extras.
            for (String key : new ArrayList<>(copy.keySet())) {
                if (SocialPushRules.isReservedKey(key)) {
                    copy.remove(key);
                }
            }
            mainIntent.putExtras(copy);
        }
        // A distinct identifier makes each intent compare unequal. Every message then gets its own
        // PendingIntent despite the shared request code 0.
        mainIntent.setIdentifier(notificationTag(message));
        // FLAG_ONE_SHOT lets the intent fire once; FLAG_IMMUTABLE stops the receiver from filling
        // in or changing it.
        return PendingIntent.getActivity(
            this,
            0,
            mainIntent,
            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }
}
