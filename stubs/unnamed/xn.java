/*
 * Stand-in for the media downloader library's cache, under the name the app was built with:
 * content stored under a key, here the content's URI.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

public interface xn {
    /** The file holding the content cached under key, or null when there is none. */
    File a(String key);

    void b(String key, byte[] content) throws IOException;
}
