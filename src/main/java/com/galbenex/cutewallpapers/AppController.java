/*
 * Application subclass whose one static helper returns a PrefHelper built from the given context.
 */
package com.galbenex.cutewallpapers;

import android.app.Application;
import android.content.Context;

import com.galbenex.cutewallpapers.util.PrefHelper;

public class AppController extends Application {

    public static PrefHelper getPrefHelper(Context context) {
        return PrefHelper.getInstance(context);
    }
}
