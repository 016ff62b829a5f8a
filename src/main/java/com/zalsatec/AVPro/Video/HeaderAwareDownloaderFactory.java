/*
 * Converts header maps to UTF-8 JSON bytes and back, and for each download request builds a fresh
 * chain of factory objects that carry those headers, a user agent and the shared cache, then hands
 * creation of the downloader to that chain. EncodeHeaders produces the bytes that createDownloader
 * later reads from the request's g field through DecodeHeaders. The cache and default user agent
 * are fixed when the factory is built and are shared by every downloader it creates.
 */
package com.zalsatec.AVPro.Video;

import android.util.Log;
import android.util.SparseArray;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.bo;
import unnamed.j80;
import unnamed.mc2;
import unnamed.n8;
import unnamed.ol0;
import unnamed.pd0;
import unnamed.qd0;
import unnamed.rd0;
import unnamed.xn;
import unnamed.yw2;

/**
 * An {@link rd0} that threads per-request HTTP headers down
 * to the underlying downloader, via {@link j80#a(java.util.Map)}.
 * <p>
 * Header wire format: a UTF-8 JSON object
 * {@code {"K1":"V1", "K2":"V2"}}. Empty / null header bytes means
 * "no extra headers". A "User-Agent" header overrides the default
 * user agent.
 */
public final class HeaderAwareDownloaderFactory implements rd0 {
    private static final String LOGTAG = "AVProVideo-Java";

    public final xn m_Cache;
    public final String m_DefaultUserAgent;

    /**
     * cache is shared by all downloaders this factory creates; defaultUserAgent applies unless a
     * request carries a non-empty User-Agent header.
     */
    public HeaderAwareDownloaderFactory(mc2 cache, String defaultUserAgent) {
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
            JSONObject jSONObject = new JSONObject(json);
            Iterator<String> keys = jSONObject.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                String v = jSONObject.getString(k);
                headers.put(k, v);
            }
        } catch (JSONException e) {
            // The message has no placeholders, so the argument array is empty.
            Object[] args = new Object[0];
            if (AVPLog$LogLevel$EnumUnboxingSharedUtility.compareTo(3, 2) >= 0) {
                Log.w(LOGTAG, AVPLog.BuildLogMessage(MessageFormat.format("DecodeHeaders: invalid header data", args), 2));
            }
        }
        return headers;
    }

    @Override
    public qd0 createDownloader(pd0 kernelDownloader) {
        // c starts as the default user agent. It is replaced below only when a non-empty
        // User-Agent header is present.
        j80 dataChunkSourceFactory = new j80();
        dataChunkSourceFactory.c = m_DefaultUserAgent;
        dataChunkSourceFactory.f = true;

        Map<String, String> headers = DecodeHeaders(kernelDownloader.g);
        // Null, empty or unparseable header bytes all give an empty map, so a(...) is skipped and
        // the defaults stay in place.
        if (!headers.isEmpty()) {
            dataChunkSourceFactory.a(headers);

            String ua = headers.get("User-Agent");
            // An empty User-Agent value is ignored and the default is kept, although the entry was
            // still passed to a(...) above.
            if (ua != null && !ua.isEmpty()) {
                dataChunkSourceFactory.c = ua;
            }
        }

        // New objects are built on every call, so headers set for one request are never carried
        // into another.
        bo cacheDataSourceFactory = new bo();
        cacheDataSourceFactory.b = new ol0();
        cacheDataSourceFactory.a = m_Cache;
        cacheDataSourceFactory.c = dataChunkSourceFactory;

        yw2 inner = new yw2();
        inner.a = cacheDataSourceFactory;
        inner.b = new n8(3);
        inner.c = new SparseArray();
        return inner.createDownloader(kernelDownloader);
    }
}
