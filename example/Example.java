/*
 * The start: does the host's part for each piece of the app under Robolectric (Android creates
 * the service, the engine calls the public methods) and prints what came back.
 */
import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.offline.DownloadRequest;

import com.brimero.lasermeter.HandlerGattCallback;
import com.brimero.lasermeter.LaserMeterBle;
import com.brimero.socialpush.SocialPushService;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import com.valdelix.input.UniTextClipboardBridge;
import com.zalsatec.AVPro.Video.HeaderAwareDownloaderFactory;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import static com.brimero.all.HostFixtures.meterService;
import static com.brimero.all.HostFixtures.newestLooper;
import static com.brimero.all.HostFixtures.png;
import static com.brimero.all.HostFixtures.scanResult;
import static com.brimero.all.HostFixtures.serve;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test plays the host for one part of the app and prints what comes back. NATIVE graphics
 * mode is needed because png() compresses real bitmaps and size() reads real pixels back out of
 * the notifications.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void socialPush() throws Exception {
        System.out.println("== Social push (SocialPushService) ==");
        // Port 0 lets the system pick a free port. The real port is read back once the server is
        // bound, on the line that builds base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The avatar (300x200) and the picture (2000x1000) differ in size and colour, so the
        // printed sizes and pixels show which image the service used for each slot.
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

            // The Bundle holds the keys a Firebase data message carries. RemoteMessage wraps it
            // directly, so no Firebase connection is involved.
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
            // onMessageReceived is called straight on the test thread, the way the messaging
            // engine would call it.
            service.onMessageReceived(new RemoteMessage(push));

            // This message carries gcm.n keys, so it counts as a notification message rather than
            // a plain data push, as its printed label says.
            Bundle plain = new Bundle();
            plain.putString("google.message_id", "0:1766000000000002");
            plain.putString("gcm.n.e", "1");
            plain.putString("gcm.n.title", "Weekly digest");
            plain.putString("avatar", base + "/avatar.png");
            plain.putString("message", "Digest");
            System.out.println("push 2: already a notification, data " + plain);
            service.onMessageReceived(new RemoteMessage(plain));

            // The count covers whatever the service posted for both pushes. It can be anything
            // from zero upward, so the loop below prints each one rather than assuming a number.
            NotificationManager manager = service.getSystemService(NotificationManager.class);
            System.out.println("notifications posted: " + manager.getActiveNotifications().length);
            for (StatusBarNotification posted : manager.getActiveNotifications()) {
                Notification notification = posted.getNotification();
                Bundle extras = notification.extras;
                Icon large = notification.getLargeIcon();
                Bitmap picture = extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class);
                // The shadow unwraps the PendingIntent to recover the Intent it was built from, so
                // the tap target and its extras can be printed.
                Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
                System.out.println("notification tag " + posted.getTag()
                        + "\n  title: " + extras.getCharSequence(Notification.EXTRA_TITLE)
                        + "\n  text: " + extras.getCharSequence(Notification.EXTRA_TEXT)
                        + "\n  large icon: " + size(large != null ? large.getBitmap() : null)
                        + "\n  big picture: " + size(picture)
                        + "\n  tap opens " + tap.getComponent().getClassName()
                        + " with extras " + tap.getExtras());
            }
        } finally {
            // The server is stopped in finally, with no delay, so its port is released even when a
            // step above throws.
            server.stop(0);
        }
    }

    @Test
    public void laserMeter() throws Exception {
        System.out.println("== Laser meter (LaserMeterBle) ==");
        Application app = RuntimeEnvironment.getApplication();
        // The device: Bluetooth LE, adapter on, one bonded classic meter.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice classic = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(classic).setName("Meter SPP");
        shadowOf(classic).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(classic).setBondState(BluetoothDevice.BOND_BONDED);
        // LaserMeterSpp.reportPaired reads this set and reports each classic entry it finds with
        // rssi 0 and an empty service list.
        shadowOf(adapter).setBondedDevices(Set.of(classic));
        BluetoothDevice meter = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        BluetoothDevice other = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        // The same meter is advertised twice, at -60 and then -58, to show how repeated results
        // for one address come out. The second meter advertises the 16-bit service ffe0.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(scanResult(meter, "Meter LE", null, -60));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(scanResult(meter, "Meter LE", null, -58));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                scanResult(other, "Meter LE 2", UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), -70));

        // The engine script's part.
        LaserMeterBle ble = new LaserMeterBle(app, events);
        // The meter code posts its work and its callbacks to this looper. Each
        // shadowOf(bleLooper).idle() below runs everything queued so far, so the printed events
        // appear right after the call that caused them.
        Looper bleLooper = newestLooper("LaserMeterBle");
        // The permission list is printed before and after BLUETOOTH_SCAN and BLUETOOTH_CONNECT are
        // granted, to show how the answer changes.
        System.out.println("adapterState " + ble.adapterState());
        System.out.println("missingPermissions " + Arrays.toString(ble.missingPermissions()));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        System.out.println("missingPermissions after granting " + Arrays.toString(ble.missingPermissions()));

        System.out.println("startScan");
        ble.startScan();
        shadowOf(bleLooper).idle();
        ble.stopScan();
        shadowOf(bleLooper).idle();

        // An LE meter offering a service with a notify, read and write characteristic.
        UUID serviceUuid = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
        // The UUID is written in upper case here, but UUID.toString always gives lower case. So
        // char1 is the lower-case form.
        UUID charUuid = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB");
        BluetoothGattService service = meterService(serviceUuid, charUuid);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUuid);
        String service1 = serviceUuid.toString();
        String char1 = charUuid.toString();

        System.out.println("connect " + meter.getAddress());
        ble.connect(meter.getAddress());
        shadowOf(bleLooper).idle();
        // This is the gatt that connect opened. It exists only after the idle above has run the
        // connect work.
        BluetoothGatt gatt = shadowOf(meter).getBluetoothGatts().get(0);
        // The callback must be wrapped before notifyConnection. Otherwise the shadow would run the
        // connection event inline, inside this call, instead of on the BLE looper.
        HandlerGattCallback stack = new HandlerGattCallback(shadowOf(gatt).getGattCallback(), new Handler(bleLooper));
        shadowOf(gatt).setGattCallback(stack);
        // The service becomes discoverable and its characteristic may notify, so discovery and the
        // subscribe call below have something to find.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        shadowOf(gatt).notifyConnection(meter.getAddress());
        shadowOf(bleLooper).idle();
        ble.subscribe(meter.getAddress(), service1, char1);
        shadowOf(bleLooper).idle();
        System.out.println("the meter notifies 0x0c 0x80");
        // Calling the wrapper directly simulates a notification from the meter. It only queues the
        // event, which the idle that follows delivers.
        stack.onCharacteristicChanged(gatt, characteristic, new byte[]{0x0c, (byte) 0x80});
        shadowOf(bleLooper).idle();
        // The read returns the value meterService gave the characteristic, 0x01 0x2c.
        ble.read(meter.getAddress(), service1, char1);
        shadowOf(bleLooper).idle();
        ble.write(meter.getAddress(), service1, char1, "0aff");
        shadowOf(bleLooper).idle();
        System.out.println("the meter received " + LaserMeterBle.toHex(shadowOf(gatt).getLatestWrittenBytes()));
        ble.disconnect(meter.getAddress());
        shadowOf(bleLooper).idle();

        // The classic meter goes through LaserMeterSpp. Its socket connects on a thread of its
        // own, so results arrive whenever that thread posts them, and the example waits for them
        // instead of only idling.
        System.out.println("connect " + classic.getAddress());
        ble.connect(classic.getAddress());
        // await removes every queued event up to and including the first match. Events left over
        // from the LE part are skipped this way.
        events.await("onConnectionState " + classic.getAddress());
        ble.subscribe(classic.getAddress(), service1, char1);
        shadowOf(bleLooper).idle();
        // The shadow's feeder and sink on this socket stand in for the meter's end of the link.
        // Bytes fed in reach the link's read loop, and bytes the link writes can be read back out.
        BluetoothSocket socket = classic.createRfcommSocketToServiceRecord(UUID.randomUUID());
        System.out.println("the meter sends \"D=1.234m\"");
        // These eight ASCII bytes arrive in one read. Because subscribe has set the link's
        // characteristic, received() turns them into an onNotification, which the next line waits
        // for.
        shadowOf(socket).getInputStreamFeeder().write("D=1.234m".getBytes(StandardCharsets.US_ASCII));
        events.await("onNotification " + classic.getAddress());
        ble.write(classic.getAddress(), service1, char1, "0aff");
        shadowOf(bleLooper).idle();
        // The hex string "0aff" becomes two bytes, so exactly two are read back from the sink.
        byte[] sent = new byte[2];
        shadowOf(socket).getOutputStreamSink().read(sent);
        System.out.println("the meter received " + LaserMeterBle.toHex(sent));
        System.out.println("write with malformed hex \"0az\"");
        // LaserMeterSpp.write writes nothing when the value is null, which is what malformed hex
        // gives. So the sink is expected to hold no new bytes.
        ble.write(classic.getAddress(), service1, char1, "0az");
        shadowOf(bleLooper).idle();
        System.out.println("bytes waiting at the meter: " + shadowOf(socket).getOutputStreamSink().available());
        // close() clears the link before anything its thread posts can run, so that thread's
        // disconnect event is dropped and no callback follows.
        ble.disconnect(classic.getAddress());
        shadowOf(bleLooper).idle();
    }

    @Test
    public void clipboard() {
        System.out.println("== Clipboard (UniTextClipboardBridge) ==");
        Application app = RuntimeEnvironment.getApplication();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        byte[] image = png(64, 48, 0xFF8E24AA);
        String uri = UniTextClipboardBridge.writeImageToClip(app, "image/png", image);
        System.out.println("writeImageToClip(image/png, " + image.length + " bytes) -> " + uri);
        ClipData clip = clipboard.getPrimaryClip();
        System.out.println("primary clip: " + clip.getItemAt(0).getUri()
                + ", MIME type " + clip.getDescription().getMimeType(0));
        byte[] read = UniTextClipboardBridge.readUri(app, uri);
        // Reading the URI back through the provider and comparing the bytes shows that the image
        // survived the round trip.
        System.out.println("readUri -> " + read.length + " bytes, same as written: " + Arrays.equals(image, read));
        System.out.println("setPrimaryClip(text) -> "
                + UniTextClipboardBridge.setPrimaryClip(app, ClipData.newPlainText("note", "12.5 m")));
        System.out.println("primary clip: " + clipboard.getPrimaryClip().getItemAt(0).getText());
        System.out.println("clearPrimaryClip -> " + UniTextClipboardBridge.clearPrimaryClip(app)
                + ", clipboard has a clip: " + clipboard.hasPrimaryClip());
        // No provider serves this authority, so the printed result shows how readUri handles a URI
        // it cannot open.
        System.out.println("readUri(content://nobody.serves.this/file) -> "
                + UniTextClipboardBridge.readUri(app, "content://nobody.serves.this/file"));
    }

    @Test
    public void downloads() throws Exception {
        System.out.println("== Downloads (HeaderAwareDownloaderFactory) ==");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request is answered by this handler. It prints the path and the two headers it
        // received, then echoes the path as the body, so the printed cache contents show which
        // segment each entry holds.
        server.createContext("/", exchange -> {
            System.out.println("  server: " + exchange.getRequestURI() + " User-Agent \""
                    + exchange.getRequestHeaders().getFirst("User-Agent") + "\", Authorization "
                    + exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = ("segment " + exchange.getRequestURI()).getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // NoOpCacheEvictor never evicts, so all three segments stay cached for the listing below.
        // The database provider stores the cache's index.
        File cacheFolder = Files.createTempDirectory("media-cache").toFile();
        StandaloneDatabaseProvider database = new StandaloneDatabaseProvider(RuntimeEnvironment.getApplication());
        SimpleCache cache = new SimpleCache(cacheFolder, new NoOpCacheEvictor(), database);
        try {
            // The player's download manager: one factory over a shared cache.
            HeaderAwareDownloaderFactory factory =
                    new HeaderAwareDownloaderFactory(cache, "DefaultPlayer/1.0");
            // Map.of iterates in no fixed order, so the encoded header order may vary between
            // runs. The three downloads pass these encoded headers, no data at all, and bytes that
            // are not JSON.
            byte[] headers = HeaderAwareDownloaderFactory.EncodeHeaders(
                    Map.of("Authorization", "Bearer 42", "User-Agent", "CustomAgent/2.0"));
            System.out.println("EncodeHeaders -> " + new String(headers, StandardCharsets.UTF_8));
            download(factory, base + "/movie/seg1.ts", headers);
            download(factory, base + "/movie/seg2.ts", null);
            download(factory, base + "/movie/seg3.ts", "not json".getBytes(StandardCharsets.UTF_8));
            // ShadowLog captures android.util.Log calls, so the plug-in's messages for the three
            // downloads can be printed here.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AVProVideo-Java")) {
                System.out.println("log: " + item.msg);
            }
            // The keys are sorted so that the listing order is stable. Each entry prints its first
            // span's file, and the echoed bodies are short.
            for (String key : new TreeSet<>(cache.getKeys())) {
                File cached = cache.getCachedSpans(key).first().file;
                System.out.println("cached: " + key + " -> \""
                        + new String(Files.readAllBytes(cached.toPath()), StandardCharsets.US_ASCII) + "\"");
            }
        } finally {
            server.stop(0);
            // The cache is released while its database is still open, and the database is closed
            // last.
            cache.release();
            database.close();
        }
    }

    /**
     * Builds a DownloadRequest whose id and URI are both the given URI, with the header bytes as
     * its data. download(null) blocks until the download is done and reports no progress.
     */
    private static void download(HeaderAwareDownloaderFactory factory, String uri, byte[] headers) throws Exception {
        System.out.println("download " + uri + " with header bytes "
                + (headers == null ? "none" : "\"" + new String(headers, StandardCharsets.UTF_8) + "\""));
        factory.createDownloader(new DownloadRequest.Builder(uri, android.net.Uri.parse(uri)).setData(headers).build())
                .download(null);
    }

    /** Prints every event and lets the example wait for the ones that arrive from other threads. */
    private final Events events = new Events();

    /**
     * Every callback goes through print(), which writes the event line and queues it. The queue
     * lets the example wait for events that LaserMeterSpp's link thread causes.
     */
    private static final class Events implements LaserMeterBle.Callback {
        private final LinkedBlockingQueue<String> seen = new LinkedBlockingQueue<>();

        private void print(String event) {
            System.out.println("  event " + event);
            seen.add(event);
        }

        void await(String prefix) throws InterruptedException {
            // Each poll waits up to 5 seconds for the next event. Unmatched events are consumed
            // and discarded, a timeout ends the loop, and events queued after the match stay for
            // the next await.
            for (String event; (event = seen.poll(5, TimeUnit.SECONDS)) != null; ) {
                if (event.startsWith(prefix)) return;
            }
            throw new AssertionError("no event " + prefix);
        }

        @Override public void onAdapterState(int state) { print("onAdapterState " + state); }
        @Override public void onDeviceFound(String deviceId, String name, int rssi, String serviceUuidsCsv, boolean connected) {
            print("onDeviceFound " + deviceId + " \"" + name + "\" rssi " + rssi + " services [" + serviceUuidsCsv + "] connected " + connected);
        }
        @Override public void onConnectionState(String deviceId, int state) { print("onConnectionState " + deviceId + " " + state); }
        @Override public void onSubscription(String deviceId, String characteristicUuid, boolean active) {
            print("onSubscription " + deviceId + " " + characteristicUuid + " " + active);
        }
        @Override public void onNotification(String deviceId, String characteristicUuid, String hex) {
            print("onNotification " + deviceId + " " + characteristicUuid + " " + hex);
        }
        @Override public void onReadFailure(String deviceId, String characteristicUuid) {
            print("onReadFailure " + deviceId + " " + characteristicUuid);
        }
    }

    /**
     * Gives the size plus the colours of the centre and top-left pixels. For the 300x200 avatar
     * filled with 0xFFE53935 it gives "300x200, centre #ffe53935, corner #ffe53935".
     */
    private static String size(Bitmap bitmap) {
        return bitmap == null ? "none" : bitmap.getWidth() + "x" + bitmap.getHeight()
                + String.format(", centre #%08x, corner #%08x",
                        bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2), bitmap.getPixel(0, 0));
    }
}
