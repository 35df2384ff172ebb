/*
 * Unit checks of two helpers: humanReadableByteCount with decimal (1000) or binary (1024) units,
 * and the Volley request filters that match by tag, by POST method, or by any of several filters.
 */
package com.galbenex.cutewallpapers.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.galbenex.cutewallpapers.util.filters.OrRequestFilter;
import com.galbenex.cutewallpapers.util.filters.POSTRequestFilter;
import com.galbenex.cutewallpapers.util.filters.TagRequestFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void byteCountsUseDecimalOrBinaryUnits() {
        // Values below one unit stay in bytes: 1000 is 1.0 kB in decimal but 1000 B in binary,
        // since 1000 < 1024, while 1536 / 1024 gives 1.5 KiB.
        assertEquals("999 B", Utils.humanReadableByteCount(999, true));
        assertEquals("1.0 kB", Utils.humanReadableByteCount(1000, true));
        assertEquals("1000 B", Utils.humanReadableByteCount(1000, false));
        assertEquals("1.5 KiB", Utils.humanReadableByteCount(1536, false));
        assertEquals("2.5 MB", Utils.humanReadableByteCount(2_500_000, true));
        // A negative count is printed in bytes as it is.
        assertEquals("-1 B", Utils.humanReadableByteCount(-1, true));
    }

    @Test
    public void filtersMatchByTagByPostAndByAnyOfTheirs() {
        // A GET tagged like a download and an untagged POST are the two requests every filter is
        // tried on.
        StringRequest get = new StringRequest(Request.Method.GET, "http://localhost/api", response -> { }, null);
        get.setTag("downloadkitten.jpg");
        StringRequest post = new StringRequest(Request.Method.POST, "http://localhost/api", response -> { }, null);
        assertTrue(new TagRequestFilter("downloadkitten.jpg").apply(get));
        assertFalse(new TagRequestFilter("downloadpuppy.jpg").apply(get));
        assertFalse(new TagRequestFilter("downloadkitten.jpg").apply(post));
        assertTrue(new POSTRequestFilter().apply(post));
        assertFalse(new POSTRequestFilter().apply(get));
        assertTrue(new OrRequestFilter(new TagRequestFilter("x"), new POSTRequestFilter()).apply(post));
        assertFalse(new OrRequestFilter(new TagRequestFilter("x"), new POSTRequestFilter()).apply(get));
        // An OrRequestFilter with no filters matches nothing, not even a POST.
        assertFalse(new OrRequestFilter().apply(post));
    }
}
