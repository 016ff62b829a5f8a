/*
 * Stand-in for the media downloader library's file source factory, under the name the app was
 * built with: reads a cached file.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class ol0 {
    byte[] a(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}
