package com.galbenex.cutewallpapers.util.filters;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

/** Matches a request when any of its filters does; with no filters it matches none. */
public class OrRequestFilter implements RequestQueue.RequestFilter {
    private final RequestQueue.RequestFilter[] filters;

    public OrRequestFilter(RequestQueue.RequestFilter... filters) {
        this.filters = filters;
    }

    @Override
    public boolean apply(Request<?> request) {
        for (RequestQueue.RequestFilter filter : filters) {
            if (filter.apply(request)) return true;
        }
        return false;
    }
}
