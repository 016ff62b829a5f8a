/*
 * Stand-in for the media downloader library's download request, under the name the app was built
 * with: the content's URI (b) and the request's own data bytes (g).
 */
package unnamed;

import android.net.Uri;

public final class pd0 {
    public final Uri b;
    public final byte[] g;

    public pd0(Uri uri, byte[] data) {
        this.b = uri;
        this.g = data;
    }
}
