/*
 * Checks UniTextClipboardBridge against the Robolectric clipboard and content resolver. It covers
 * image bytes written as a clip and read back through their content URI, clip edits made from a
 * background thread, and reads of URIs that resolve to nothing.
 */
package com.valdelix.input;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.net.Uri;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UniTextClipboardBridgeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);

    @Test
    public void imageClipsAreServedWithTheirMimeType() {
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, 1, 2, 3};
        // The bytes are stored under the file provider's clipboard path as clip with an extension
        // from the MIME type, and the clip carries that URI and MIME type.
        String uri = UniTextClipboardBridge.writeImageToClip(app, "image/jpeg", jpeg);
        assertEquals("content://com.brimero.all.unitext.fileprovider/clipboard/clip.jpg", uri);
        assertEquals(Uri.parse(uri), clipboard.getPrimaryClip().getItemAt(0).getUri());
        assertEquals("image/jpeg", clipboard.getPrimaryClip().getDescription().getMimeType(0));
        assertArrayEquals(jpeg, UniTextClipboardBridge.readUri(app, uri));

        // A PNG clip gets its own URI typed image/png, and the earlier JPEG URI still reads back
        // unchanged.
        String png = UniTextClipboardBridge.writeImageToClip(app, "image/png", new byte[]{(byte) 0x89, 'P'});
        assertEquals("image/png", app.getContentResolver().getType(Uri.parse(png)));
        assertArrayEquals(jpeg, UniTextClipboardBridge.readUri(app, uri));
    }

    @Test
    public void editsFromAnotherThreadRunOnTheMainThread() throws Exception {
        AtomicBoolean set = new AtomicBoolean();
        Thread engine = new Thread(() -> set.set(
                UniTextClipboardBridge.setPrimaryClip(app, ClipData.newPlainText("note", "12.5 m"))));
        engine.start();
        // setPrimaryClip has its edit run on the main thread, so the main looper is idled while
        // the worker lives. join(10) keeps the loop polling instead of blocking.
        while (engine.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            engine.join(10);
        }
        assertTrue(set.get());
        assertEquals("12.5 m", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(UniTextClipboardBridge.clearPrimaryClip(app));
        assertFalse(clipboard.hasPrimaryClip());
    }

    @Test
    public void unreadableUrisGiveNull() {
        // A missing file under the provider and an authority nobody serves both give null rather
        // than an exception.
        assertNull(UniTextClipboardBridge.readUri(app, "content://com.brimero.all.unitext.fileprovider/clipboard/none.png"));
        assertNull(UniTextClipboardBridge.readUri(app, "content://nobody.serves.this/file"));
    }
}
