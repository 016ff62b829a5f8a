/*
 * Checks the pure rules in SocialPushRules by direct calls, with one test per rule: template
 * filling, image sizing, reserved-key matching and the draw decision.
 */
package com.brimero.socialpush;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SocialPushRulesTest {

    /**
     * Every {0} takes the name. A template without {0}, or an empty name, gives the fallback,
     * which is returned as is even when null.
     */
    @Test
    public void fillTemplateFallsBackUnlessTemplateAndNameFit() {
        assertEquals("Ada replied to Ada", SocialPushRules.fillTemplate("{0} replied to {0}", "Ada", "x"));
        assertEquals("fallback", SocialPushRules.fillTemplate("No placeholder", "Ada", "fallback"));
        assertEquals("fallback", SocialPushRules.fillTemplate("{0} replied", "", "fallback"));
        assertNull(SocialPushRules.fillTemplate(null, "Ada", null));
    }

    @Test
    public void fitLongSideScalesDownOnlyAndKeepsEachSideAtLeastOne() {
        // For 2000×1000 with limit 1024, the scale is 1024/2000, giving 1024×512. 5000×2 would
        // give a short side of about 0.4, which is raised to 1. A limit of 0 leaves the size
        // alone.
        assertArrayEquals(new int[]{1024, 512}, SocialPushRules.fitLongSide(2000, 1000, 1024));
        assertArrayEquals(new int[]{300, 200}, SocialPushRules.fitLongSide(300, 200, 1024));
        assertArrayEquals(new int[]{1024, 1}, SocialPushRules.fitLongSide(5000, 2, 1024));
        assertArrayEquals(new int[]{2000, 1000}, SocialPushRules.fitLongSide(2000, 1000, 0));
    }

    @Test
    public void sampleSizeKeepsBothSidesAtLeastTheTarget() {
        // 4000×3000 at target 256 gives 8, leaving 500×375, while 16 would cut the short side to
        // 187. Sizes at or below the target, negative ones included, give 1.
        assertEquals(8, SocialPushRules.sampleSize(4000, 3000, 256));
        assertEquals(1, SocialPushRules.sampleSize(300, 200, 256));
        assertEquals(1, SocialPushRules.sampleSize(-1, -1, 256));
    }

    @Test
    public void reservedKeysAreMatchedByPrefix() {
        assertTrue(SocialPushRules.isReservedKey("gcm.n.title"));
        assertTrue(SocialPushRules.isReservedKey("google.c.a.e"));
        assertFalse(SocialPushRules.isReservedKey("google.message_id"));
        assertFalse(SocialPushRules.isReservedKey(null));
    }

    @Test
    public void shouldDrawNeedsEveryCondition() {
        assertTrue(SocialPushRules.shouldDraw(false, "http://a", "hi", false));
        assertFalse(SocialPushRules.shouldDraw(true, "http://a", "hi", false));
        assertFalse(SocialPushRules.shouldDraw(false, "undefined", "hi", false));
        assertFalse(SocialPushRules.shouldDraw(false, "http://a", "null", false));
        assertFalse(SocialPushRules.shouldDraw(false, "http://a", "hi", true));
    }
}
