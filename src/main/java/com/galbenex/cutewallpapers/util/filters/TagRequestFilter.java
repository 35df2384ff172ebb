/*
 * Volley filter that matches requests whose tag equals the given string; a request with a null tag
 * or another tag does not match.
 */
package com.galbenex.cutewallpapers.util.filters;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

/** Matches the requests tagged with the given tag. */
public class TagRequestFilter implements RequestQueue.RequestFilter {
    private final String tag;

    public TagRequestFilter(String tag) {
        this.tag = tag;
    }

    @Override
    public boolean apply(Request<?> request) {
        return tag.equals(request.getTag());
    }
}
