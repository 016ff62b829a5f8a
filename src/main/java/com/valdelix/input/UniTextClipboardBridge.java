/*
 * Reads content URIs into byte arrays with a size cap, and sets or clears the system clipboard,
 * including publishing image bytes as a cached file URI. Every clipboard edit goes through
 * editOnMain. writeImageToClip writes the file, asks UniTextFileProvider for its URI, then goes
 * through setPrimaryClip. All failures come back as null or false rather than exceptions.
 */
package com.valdelix.input;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Clipboard access helpers. ClipboardManager edits are run on the main
 * thread: from other threads each operation posts to a static mainHandler
 * and waits up to two seconds via CountDownLatch before returning.
 */
public final class UniTextClipboardBridge {
    /**
     * This is 32 MiB, or 33,554,432 bytes, counted cumulatively across all reads.
     */
    private static final int MAX_READ_BYTES = 32 * 1024 * 1024;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private UniTextClipboardBridge() {}

    /**
     * Read the bytes behind a content:// URI using the
     * ContentResolver.
     *
     * Returns null if the resolver is inaccessible, the URI is
     * unusable, or the stream blows past MAX_READ_BYTES.
     */
    public static byte[] readUri(Context context, String uriString) {
        try {
            Uri uri = Uri.parse(uriString);
            // Try-with-resources closes the stream on every path, including the early null
            // returns.
            try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
                if (stream == null) return null;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int total = 0;
                int n;
                // A read of 0 ends the loop as well as end of stream (-1).
                while ((n = stream.read(buffer)) > 0) {
                    total += n;
                    // The check runs before the write, so the buffer never goes past the cap. A
                    // stream of exactly 33,554,432 bytes is accepted; one more byte returns null.
                    if (total > MAX_READ_BYTES) return null;
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        } catch (Exception ex) {
            return null;
        }
    }

    public static boolean setPrimaryClip(Context context, ClipData clip) {
        return editOnMain(context, cm -> cm.setPrimaryClip(clip));
    }

    public static boolean clearPrimaryClip(Context context) {
        return editOnMain(context, cm -> cm.clearPrimaryClip());
    }

    /**
     * Write raw image bytes to the app cache dir under a name
     * derived from mimeType, then publish a content:// URI on
     * the system clipboard. Returns the URI string on success or
     * null on any failure.
     */
    public static String writeImageToClip(Context context, String mimeType, byte[] data) {
        try {
            // The name depends only on the MIME type, so each call overwrites the previous clip
            // file of that type.
            String fileName = "clip." + UniTextFileProvider.extensionForMime(mimeType);
            File dir = new File(context.getCacheDir(), "clipboard");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            File file = new File(dir, fileName);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }
            Uri uri = UniTextFileProvider.uriFor(context, fileName);
            ClipData clip = ClipData.newUri(context.getContentResolver(), "UniText", uri);
            if (setPrimaryClip(context, clip)) {
                return uri.toString();
            }
            // The written file stays in the cache even when publishing the clip fails.
            return null;
        } catch (Exception ex) {
            return null;
        }
    }

    public interface ClipboardEdit {
        void apply(ClipboardManager cm);
    }

    private static boolean editOnMain(Context context, ClipboardEdit edit) {
        // A one-element array lets the lambda report its result, because captured locals must be
        // effectively final.
        final boolean[] ok = new boolean[1];
        final CountDownLatch latch = new CountDownLatch(1);
        Runnable runnable = () -> {
            try {
                ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // A null manager leaves ok false.
                if (cm != null) {
                    edit.apply(cm);
                    ok[0] = true;
                }
            } catch (Exception ex) {
                // Failures are reported as false.
            } finally {
                // Counting down in finally releases the waiting thread even when the edit throws.
                latch.countDown();
            }
        };

        // Posting and waiting from the main thread would block the very thread that must run the
        // edit. The call would wait the full two seconds and return false.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
            try {
                // The await result is ignored. On timeout the method returns the current ok value,
                // and the posted edit may still run later.
                latch.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for callers further up the stack.
                Thread.currentThread().interrupt();
            }
        }
        return ok[0];
    }
}
