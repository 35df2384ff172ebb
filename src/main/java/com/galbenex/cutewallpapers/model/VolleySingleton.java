/*
 * Holds the server base urls and a single Volley request queue for the process, built on the first
 * getInstance call from the application context. Callers add requests to it, cancel them with a
 * filter, or reach its cache.
 */
package com.galbenex.cutewallpapers.model;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class VolleySingleton {
    /** The wallpaper server; the system property "wallpapers.server" points it elsewhere. */
    public static final String SERVER_URL = System.getProperty("wallpapers.server", "http://localhost:8080");
    public static final String PAGES_URL = SERVER_URL + "/pages";
    public static final String WALLPAPERS_API_URL = SERVER_URL + "/api";
    private static VolleySingleton instance;
    private final RequestQueue requestQueue;

    private VolleySingleton(Context context) {
        // The application context keeps the queue from holding on to whichever activity asked
        // first.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        if (instance == null) instance = new VolleySingleton(context);
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }

    public void cancelAll(RequestQueue.RequestFilter filter) {
        requestQueue.cancelAll(filter);
    }

    public Cache getCache() {
        return requestQueue.getCache();
    }
}
