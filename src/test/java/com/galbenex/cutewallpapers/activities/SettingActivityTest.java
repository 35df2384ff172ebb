/*
 * Robolectric tests of the settings screen. Each test builds its own SettingActivity with open(),
 * reaches the preference fragment by its tag and clicks preferences by key, then checks the
 * resulting toasts, started intents, dialogs, saved values and log lines. A second activity is
 * opened where a test needs to see what was saved or to try another way of leaving the screen.
 */
package com.galbenex.cutewallpapers.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.galbenex.cutewallpapers.R;
import com.galbenex.cutewallpapers.util.StorageHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private static SettingActivity open() {
        // setup() drives the activity through create, start and resume, and
        // windowFocusChanged(true) then gives it window focus.
        return Robolectric.buildActivity(SettingActivity.class).setup().windowFocusChanged(true).get();
    }

    private static PreferenceFragmentCompat settings(SettingActivity activity) {
        // The fragment is found by the activity's own tag constant, so adding it under another tag
        // makes every lookup here return null.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag(SettingActivity.FRAGMENT_TAG_SETTING);
    }

    private static void click(SettingActivity activity, String key) {
        // findPreference returns null for an unknown key, so a wrong key fails here with a
        // NullPointerException rather than a clear assertion.
        settings(activity).findPreference(key).performClick();
    }

    @Test
    public void showsToolbarAndVersionDropsRemoveAdsAndGoesBack() {
        SettingActivity activity = open();
        assertEquals("Settings", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("6.0.24", settings(activity).findPreference("Pref.Key.Version").getSummary().toString());
        // Runs main-looper work scheduled within the next 600 ms; only after that is the
        // remove-ads preference expected to be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(settings(activity).findPreference("Pref.Key.Remove_Ads"));

        // The toolbar's up item and the back key must each finish the activity, so each is tried
        // on its own instance.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        SettingActivity other = open();
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    @Test
    public void notificationSwitchIsSavedAndToasted() {
        SettingActivity activity = open();
        SwitchPreferenceCompat notification = settings(activity).findPreference("Pref.Key.Notification");
        assertTrue(notification.isChecked());
        notification.performClick();
        assertEquals("Notifications are off", ShadowToast.getTextOfLatestToast());
        // A newly opened activity reads the switch from storage, which shows the click saved false
        // and did not only change the view.
        assertFalse(((SwitchPreferenceCompat) settings(open()).findPreference("Pref.Key.Notification")).isChecked());
        notification.performClick();
        assertEquals("Notifications are on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recommendFeedbackAndMoreStartTheirIntents() {
        SettingActivity activity = open();
        click(activity, "Pref.Key.Recommend");
        // Recommend and feedback start a wrapper intent, as a chooser does, so the intent to check
        // is the EXTRA_INTENT inside the started one.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.galbenex.cutewallpapers"));
        click(activity, "Pref.Key.Feedback");
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());
        click(activity, "Pref.Key.More");
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void storageShowsTheAlbumAndClearCacheEmptiesTheCache() throws Exception {
        SettingActivity activity = open();
        click(activity, "Pref.Key.Storage");
        // The toast must name the absolute path of the CuteWallpapers album as StorageHelper
        // resolves it.
        String album = StorageHelper.getAlbum(activity, "CuteWallpapers").getAbsolutePath();
        assertEquals("Downloaded wallpapers are saved to " + album, ShadowToast.getTextOfLatestToast());

        // One file is put into the cache so the first clear has something to delete; the second
        // clear finds the cache empty and says so.
        new File(activity.getCacheDir(), "kitten.jpg").createNewFile();
        click(activity, "Pref.Key.Cache");
        assertEquals(0, activity.getCacheDir().list().length);
        click(activity, "Pref.Key.Cache");
        assertEquals("The cache is already empty", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateShowsAWordPerStarAndActsOnSubmit() {
        SettingActivity activity = open();
        click(activity, "Pref.Key.Rate");
        Dialog rating = ShadowDialog.getLatestDialog();
        RatingBar stars = rating.findViewById(R.id.ratingBar);
        // A rating of n stars must show words[n - 1]; for example 3 stars show Just okay.
        String[] words = {"Very bad", "Poor", "Just okay", "Good", "Excellent"};
        for (int i = 1; i <= 5; i++) {
            stars.setRating(i);
            assertEquals(words[i - 1], ((TextView) rating.findViewById(R.id.tvRating)).getText().toString());
        }
        // Zero stars is refused with a toast; a rating of 3 then closes the rating dialog and the
        // latest dialog, which has an OK button, is dismissed.
        stars.setRating(0);
        rating.findViewById(R.id.tvSubmit).performClick();
        assertEquals("Please select Stars", ShadowToast.getTextOfLatestToast());
        stars.setRating(3);
        rating.findViewById(R.id.tvSubmit).performClick();
        assertFalse(rating.isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.tvOK).performClick();

        click(activity, "Pref.Key.Rate");
        Dialog again = ShadowDialog.getLatestDialog();
        ((RatingBar) again.findViewById(R.id.ratingBar)).setRating(5);
        again.findViewById(R.id.tvSubmit).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.galbenex.cutewallpapers",
                shadowOf(activity).getNextStartedActivity().getDataString());

        click(activity, "Pref.Key.Rate");
        Dialog later = ShadowDialog.getLatestDialog();
        // Later must close the dialog without any rating.
        later.findViewById(R.id.tvLater).performClick();
        assertFalse(later.isShowing());
    }

    @Test
    public void billingIsSetUpAndNothingIsBought() {
        SettingActivity activity = open();
        // Billing is checked through the activity's log lines under its TAG: the setup finished
        // connected and the product query answered with no products.
        assertTrue(ShadowLog.getLogsForTag(SettingActivity.TAG).stream().anyMatch(log -> log.msg.equals("OnBillingSetupFinish connected")));
        assertTrue(ShadowLog.getLogsForTag(SettingActivity.TAG).stream().anyMatch(log -> log.msg.equals("onProductDetailsResponse: No products")));
        // With nothing bought, the static premium flag stays false and no premium entry is written
        // to PREF_PREMIUM.
        assertFalse(MainActivity.mIsPremium);
        assertFalse(activity.getSharedPreferences("PREF_PREMIUM", Context.MODE_PRIVATE).contains("premium"));
    }
}
