/*
 * Downloads through HeaderAwareDownloaderFactory into a SimpleCache, against a loopback server
 * that records each request's headers by path and echoes the path as the body. Header maps are
 * packed with EncodeHeaders into the DownloadRequest data. The tests check which headers reach the
 * server and that the cache holds the body.
 */
package com.zalsatec.AVPro.Video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.offline.DownloadRequest;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HeaderAwareDownloaderFactoryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Written from the server's thread and read by the test, hence a concurrent map. It is keyed
     * by request path, so each download has its own entry.
     */
    private final Map<String, Headers> seen = new ConcurrentHashMap<>();
    private HttpServer server;
    private StandaloneDatabaseProvider database;
    private SimpleCache cache;
    private HeaderAwareDownloaderFactory factory;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seen.put(exchange.getRequestURI().getPath(), exchange.getRequestHeaders());
            // Echoing the path means the cached file for /a must hold exactly the bytes /a.
            byte[] body = exchange.getRequestURI().getPath().getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        database = new StandaloneDatabaseProvider(RuntimeEnvironment.getApplication());
        // NoOpCacheEvictor never removes content, so the downloaded span stays for inspection.
        cache = new SimpleCache(folder.getRoot(), new NoOpCacheEvictor(), database);
        // Default/1.0 is the user agent expected whenever the request data supplies none.
        factory = new HeaderAwareDownloaderFactory(cache, "Default/1.0");
    }

    @After
    public void tearDown() {
        server.stop(0);
        // The cache is released before the database holding its index is closed.
        cache.release();
        database.close();
    }

    @Test
    public void requestHeadersAndUserAgentAreSentAndTheCacheIsFilled() throws Exception {
        // User-Agent in the header map replaces the default, while other entries go out as plain
        // request headers.
        download("/a", HeaderAwareDownloaderFactory.EncodeHeaders(Map.of("X-Token", "t1", "User-Agent", "Custom/2.0")));
        assertEquals("t1", seen.get("/a").getFirst("X-Token"));
        assertEquals("Custom/2.0", seen.get("/a").getFirst("User-Agent"));
        File cached = factory.m_Cache.getCachedSpans(url("/a")).first().file;
        assertArrayEquals("/a".getBytes(StandardCharsets.US_ASCII), Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void unusableHeadersKeepTheDefaults() throws Exception {
        // An empty map encodes to null. An empty User-Agent keeps the default, while X-Token is
        // still sent.
        assertNull(HeaderAwareDownloaderFactory.EncodeHeaders(Map.of()));
        download("/empty-agent", HeaderAwareDownloaderFactory.EncodeHeaders(Map.of("X-Token", "t2", "User-Agent", "")));
        assertEquals("t2", seen.get("/empty-agent").getFirst("X-Token"));
        assertEquals("Default/1.0", seen.get("/empty-agent").getFirst("User-Agent"));

        // Data that does not decode is ignored as a whole: no custom header goes out, the default
        // user agent is used, and one warning is logged under the tag AVProVideo-Java.
        download("/not-json", "{broken".getBytes(StandardCharsets.UTF_8));
        assertEquals("Default/1.0", seen.get("/not-json").getFirst("User-Agent"));
        assertNull(seen.get("/not-json").getFirst("X-Token"));
        assertEquals("[Warning] DecodeHeaders: invalid header data",
                ShadowLog.getLogsForTag("AVProVideo-Java").get(0).msg);
    }

    private void download(String path, byte[] headers) throws Exception {
        // The request id is the path. download(null) runs with no progress listener and returns
        // once the download is done.
        factory.createDownloader(new DownloadRequest.Builder(path, Uri.parse(url(path))).setData(headers).build())
                .download(null);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
