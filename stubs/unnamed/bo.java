/*
 * Stand-in for the media downloader library's cache source factory, under the name the app was
 * built with: content comes from the cache a through the file reader b, or else from the
 * upstream HTTP factory c, and is then stored in the cache.
 */
package unnamed;

import android.net.Uri;

import java.io.File;
import java.io.IOException;

public final class bo {
    public xn a;
    public ol0 b;
    public j80 c;

    byte[] read(Uri uri) throws IOException {
        String key = uri.toString();
        File cached = a.a(key);
        if (cached != null) {
            return b.a(cached);
        }
        byte[] content = c.fetch(uri);
        a.b(key, content);
        return content;
    }
}
