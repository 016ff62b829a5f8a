/*
 * Stand-in for the media downloader library's simple cache, under the name the app was built
 * with: a cache kept as one file per key in a folder on disk.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class mc2 implements xn {
    private final File folder;

    public mc2(File folder) {
        this.folder = folder;
    }

    @Override
    public File a(String key) {
        File file = fileFor(key);
        return file.isFile() ? file : null;
    }

    @Override
    public void b(String key, byte[] content) throws IOException {
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(fileFor(key))) {
            out.write(content);
        }
    }

    private File fileFor(String key) {
        return new File(folder, URLEncoder.encode(key, StandardCharsets.UTF_8));
    }
}
