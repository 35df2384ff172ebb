package com.galbenex.cutewallpapers.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.Locale;

/**
 * Static helpers: byte counts as text, and intents, started from the given activity, to share the
 * app's store link, write an email, or open the store page.
 */
public class Utils {

    /** For example 1500 gives "1.5 kB" with si and "1.5 KiB" without; below one unit, "999 B". */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // exp is the largest power of unit not above bytes. For example, 1,500,000 with si gives a
        // ratio of about 2.06, so exp is 2, the prefix is "M", and the text is "1.5 MB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // Uses exp - 1 because the prefix strings start at kilo; exp is at least 1 here, since
        // smaller counts returned above.
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        // Locale.US keeps the decimal separator a dot on every device.
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    public static void shareApp(Activity activity, String label) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, label);
        intent.putExtra(Intent.EXTRA_TEXT, label + " " + storeLink(activity));
        activity.startActivity(Intent.createChooser(intent, label));
    }

    public static void launchEmailApp(Activity activity, String address, boolean chooser) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        // With chooser, the user picks the email app each time; without it, the system may open a
        // default app.
        activity.startActivity(chooser ? Intent.createChooser(intent, address) : intent);
    }

    public static void launchMarket(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink(activity))));
    }

    private static String storeLink(Activity activity) {
        return "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
    }
}
