/*
 * Stand-in for the media downloader library's HTTP source factory, under the name the app was
 * built with: fetches a URI over HTTP with the headers set by a(Map) and the user agent c,
 * following redirects when f is set.
 */
package unnamed;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class j80 {
    public String c;
    public boolean f;
    private final Map<String, String> headers = new HashMap<>();

    public void a(Map<String, String> requestHeaders) {
        headers.clear();
        headers.putAll(requestHeaders);
    }

    byte[] fetch(Uri uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setInstanceFollowRedirects(f);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (c != null) {
            connection.setRequestProperty("User-Agent", c);
        }
        try {
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
            }
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] chunk = new byte[16384];
                for (int n; (n = input.read(chunk)) != -1; ) {
                    body.write(chunk, 0, n);
                }
                return body.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }
}
