/*
 * Converts header maps to UTF-8 JSON bytes and back, and for each download request builds a fresh
 * chain of factory objects that carry those headers, a user agent and the shared cache, then hands
 * creation of the downloader to that chain. EncodeHeaders produces the bytes that createDownloader
 * later reads from the request's data field through DecodeHeaders. The cache and default user agent
 * are fixed when the factory is built and are shared by every downloader it creates.
 */
package com.zalsatec.AVPro.Video;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.offline.DefaultDownloaderFactory;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.Downloader;
import androidx.media3.exoplayer.offline.DownloaderFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link DownloaderFactory} that threads per-request HTTP headers down
 * to the underlying downloader, via
 * {@link DefaultHttpDataSource.Factory#setDefaultRequestProperties(java.util.Map)}.
 * <p>
 * Header wire format: a UTF-8 JSON object
 * {@code {"K1":"V1", "K2":"V2"}}. Empty / null header bytes means
 * "no extra headers". A "User-Agent" header overrides the default
 * user agent.
 */
public final class HeaderAwareDownloaderFactory implements DownloaderFactory {
    private static final String LOGTAG = "AVProVideo-Java";

    public final Cache m_Cache;
    public final String m_DefaultUserAgent;

    /**
     * cache is shared by all downloaders this factory creates; defaultUserAgent applies unless a
     * request carries a non-empty User-Agent header.
     */
    public HeaderAwareDownloaderFactory(SimpleCache cache, String defaultUserAgent) {
        this.m_Cache = cache;
        this.m_DefaultUserAgent = defaultUserAgent;
    }

    /**
     * Pack a header map into JSON UTF-8 bytes. Returns null when
     * the input map is null or empty - matches the "no headers"
     * convention the factory uses.
     */
    public static byte[] EncodeHeaders(Map headers) {
        // Returning null for an empty map keeps round trips consistent, because DecodeHeaders
        // turns null bytes back into an empty map.
        if (headers == null || headers.isEmpty()) {
            return null;
        }
        // For example, a map holding Accept=text/html becomes the bytes of {"Accept":"text/html"}.
        JSONObject json = new JSONObject(headers);
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Never returns null. If a JSONException is thrown, the map keeps whatever entries were copied
     * before it.
     */
    private static Map<String, String> DecodeHeaders(byte[] data) {
        Map<String, String> headers = new HashMap<>();
        if (data == null || data.length == 0) {
            return headers;
        }

        try {
            String json = new String(data, StandardCharsets.UTF_8);
            JSONObject jsonObject = new JSONObject(json);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                String v = jsonObject.getString(k);
                headers.put(k, v);
            }
        } catch (JSONException e) {
            if (AVPLog.LogLevel.Info.compareTo(AVPLog.LogLevel.Warning) >= 0) {
                Log.w(LOGTAG, AVPLog.BuildLogMessage(MessageFormat.format("DecodeHeaders: invalid header data", new Object[0]), AVPLog.LogLevel.Warning));
            }
        }
        return headers;
    }

    @Override
    public Downloader createDownloader(DownloadRequest request) {
        // The user agent starts as the default. It is replaced below only when a non-empty
        // User-Agent header is present.
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();
        httpDataSourceFactory.setUserAgent(m_DefaultUserAgent);
        httpDataSourceFactory.setAllowCrossProtocolRedirects(true);

        Map<String, String> headers = DecodeHeaders(request.data);
        // Null, empty or unparseable header bytes all give an empty map, so
        // setDefaultRequestProperties is skipped and the defaults stay in place.
        if (!headers.isEmpty()) {
            httpDataSourceFactory.setDefaultRequestProperties(headers);

            String ua = headers.get("User-Agent");
            // An empty User-Agent value is ignored and the default is kept, although the entry was
            // still passed to setDefaultRequestProperties above.
            if (ua != null && !ua.isEmpty()) {
                httpDataSourceFactory.setUserAgent(ua);
            }
        }

        // New objects are built on every call, so headers set for one request are never carried
        // into another.
        CacheDataSource.Factory cacheDataSourceFactory = new CacheDataSource.Factory();
        cacheDataSourceFactory.setCacheReadDataSourceFactory(new FileDataSource.Factory());
        cacheDataSourceFactory.setCache(m_Cache);
        cacheDataSourceFactory.setUpstreamDataSourceFactory(httpDataSourceFactory);

        // Downloads run directly on the thread that calls download().
        DefaultDownloaderFactory downloaderFactory =
                new DefaultDownloaderFactory(cacheDataSourceFactory, Runnable::run);
        return downloaderFactory.createDownloader(request);
    }
}
