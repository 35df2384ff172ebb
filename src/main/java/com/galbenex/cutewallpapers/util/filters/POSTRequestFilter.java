/*
 * Volley request filter, for example for cancelAll, that matches requests whose method is POST.
 */
package com.galbenex.cutewallpapers.util.filters;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

/** Matches POST requests. */
public class POSTRequestFilter implements RequestQueue.RequestFilter {

    @Override
    public boolean apply(Request<?> request) {
        return request.getMethod() == Request.Method.POST;
    }
}
