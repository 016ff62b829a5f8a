/*
 * Serves the files that UniTextClipboardBridge.writeImageToClip leaves in the cache folder
 * clipboard/, read-only, under an authority derived from the app's package name, so that the
 * clipboard can hand their content:// URIs to other apps. Maps image MIME types to file
 * extensions and back.
 */
package com.valdelix.input;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class UniTextFileProvider extends ContentProvider {
    private static final String AUTHORITY_SUFFIX = ".unitext.fileprovider";
    private static final String DIRECTORY = "clipboard";

    // Extension and MIME type pairs; the first pair whose entry matches wins.
    private static final String[][] TYPES = {
        {"png", "image/png"},
        {"jpg", "image/jpeg"},
        {"gif", "image/gif"},
        {"webp", "image/webp"},
    };

    static String extensionForMime(String mimeType) {
        for (String[] type : TYPES) {
            if (type[1].equalsIgnoreCase(mimeType)) return type[0];
        }
        return "bin";
    }

    static Uri uriFor(Context context, String fileName) {
        return new Uri.Builder()
            .scheme("content")
            .authority(context.getPackageName() + AUTHORITY_SUFFIX)
            .appendPath(DIRECTORY)
            .appendPath(fileName)
            .build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        String extension = name != null ? name.substring(name.lastIndexOf('.') + 1) : "";
        for (String[] type : TYPES) {
            if (type[0].equalsIgnoreCase(extension)) return type[1];
        }
        return "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(new File(getContext().getCacheDir(), DIRECTORY), uri.getLastPathSegment());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
