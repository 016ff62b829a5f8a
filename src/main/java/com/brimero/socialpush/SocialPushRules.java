/*
 * Holds the decisions behind the social push notifications: whether to draw a push, how to fill
 * its title, which payload keys stay on the tap intent, and how far to shrink downloaded images.
 * Every method is static and reads only constants, so SocialPushService can call them from any
 * thread.
 */
package com.brimero.socialpush;

public final class SocialPushRules {

    private static final String NAME_PLACEHOLDER = "{0}";

    // Payload key prefixes reserved by FCM; they are stripped from the
    // extras forwarded to the tap intent.
    private static final String[] RESERVED_PREFIXES = {
        "google.c.",
        "gcm.n.",
        "gcm.notification.",
    };

    private SocialPushRules() { }

    /**
     * Replaces {@link #NAME_PLACEHOLDER} in {@code template} with {@code name}.
     * Returns {@code fallback} when the template or the name is empty, or the
     * template has no placeholder.
     */
    public static String fillTemplate(String template, String name, String fallback) {
        // Example: a template "{0} replied" plus a name gives the name followed by " replied". A
        // null template, a null or empty name, or a template with no placeholder all return
        // fallback, which may itself be null.
        if (!isEmpty(template) && !isEmpty(name) && template.contains(NAME_PLACEHOLDER)) {
            return template.replace(NAME_PLACEHOLDER, name);
        }
        return fallback;
    }

    /**
     * Scale {@code width x height} down so the longer side is at most
     * {@code maxLongSide}, preserving aspect ratio. Images already inside
     * the budget pass through untouched (the long side never scales up).
     *
     * @return {@code new int[]{width, height}} of the scaled size
     */
    public static int[] fitLongSide(int width, int height, int maxLongSide) {
        int longest = Math.max(width, height);
        // A non-positive budget also returns the size unchanged, which keeps the division below
        // away from zero. Example: 2000x1000 with budget 1024 gives scale 0.512 and a result of
        // 1024x512.
        if (longest <= maxLongSide || maxLongSide <= 0) {
            return new int[]{width, height};
        }
        // Each side is rounded on its own and kept at least 1. A 5000x2 strip at budget 1024
        // scales by 0.2048, so its height of 0.41 rounds to 0 and is raised to 1.
        double scale = maxLongSide / (double) longest;
        return new int[]{
            Math.max(1, (int) Math.round(width * scale)),
            Math.max(1, (int) Math.round(height * scale)),
        };
    }

    private static boolean hasValue(String candidate) {
        // Besides null and empty, the literal strings "undefined" and "null" also count as absent.
        return !isEmpty(candidate)
            && !"undefined".equals(candidate)
            && !"null".equals(candidate);
    }

    private static boolean isEmpty(String candidate) {
        return candidate == null || candidate.isEmpty();
    }

    /**
     * True for payload keys with one of FCM's reserved prefixes;
     * {@link SocialPushService} strips these from the tap intent's extras.
     */
    public static boolean isReservedKey(String key) {
        if (key == null) return false;
        for (String prefix : RESERVED_PREFIXES) {
            // Matching is by prefix only, so "gcm.n.title" is reserved while "google.message_id"
            // is not.
            if (key.startsWith(prefix)) return true;
        }
        return false;
    }

    /**
     * Largest power-of-two subsampling factor that keeps the decoded image
     * at least {@code targetPx} on each side, so the expensive pixel decode
     * only ever touches a bitmap a few times the output size. Returns 1
     * whenever the image is already small enough.
     */
    public static int sampleSize(int outWidth, int outHeight, int targetPx) {
        if (outWidth <= 0 || outHeight <= 0 || targetPx <= 0) {
            return 1;
        }
        int sampleSize = 1;
        int halfWidth = outWidth / 2;
        int halfHeight = outHeight / 2;
        // The halved sides must stay at least targetPx. Example: 4000x3000 at 256 halves to
        // 2000x1500. The factor grows to 2, 4 and 8, then stops when 2000/8 = 250 drops below 256,
        // so it returns 8 and the decode is about 500x375.
        while (halfWidth / sampleSize >= targetPx
            && halfHeight / sampleSize >= targetPx) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Whether a push should take the drawn-notification path instead of the
     * default handling. A message that already carries a notification, a
     * missing avatar or message, or an app in the foreground all fall
     * through to the default.
     */
    public static boolean shouldDraw(boolean hasPlainNotification, String avatarUrl,
                              String messageTemplate, boolean appInForeground) {
        // All four conditions must hold. The caller evaluates every argument, including the
        // foreground check, before this call.
        return !hasPlainNotification
            && hasValue(avatarUrl)
            && hasValue(messageTemplate)
            && !appInForeground;
    }

}
