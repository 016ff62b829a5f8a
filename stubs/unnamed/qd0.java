/*
 * Stand-in for the media downloader library's downloader, under the name the app was built with:
 * one call that downloads its request's content, blocking until it is done.
 */
package unnamed;

import java.io.IOException;

public interface qd0 {
    void download() throws IOException;
}
