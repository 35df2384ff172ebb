/*
 * Robolectric tests of the launcher against the local wallpaper server. The first checks the list
 * rows and the intent that a tap builds. The second opens settings, then opens and closes a
 * wallpaper, and checks that the list returns to it. Both wait for the Volley response by idling
 * the main looper until the list has an adapter.
 */
package com.galbenex.cutewallpapers.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.galbenex.cutewallpapers.R;
import com.galbenex.cutewallpapers.TestSupport;
import com.galbenex.cutewallpapers.model.entities.Preview;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsEveryWallpaperAndOpensTheTappedOne() throws Exception {
        MainActivity main = TestSupport.startMain();
        ListView list = main.findViewById(R.id.list);
        // The server lists three wallpapers, and the adapter's items are their tag strings.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("bunny", list.getAdapter().getItem(0));
        assertEquals("puppy", list.getAdapter().getItem(2));

        list.performItemClick(null, 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PictureActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra(PictureActivity.CURRENT_POSITION, -1));
        // The ID extra carries the bare file name, while the url in the passed list, checked
        // below, is the full address under /pages/orsrc.
        assertEquals("kitten.jpg", intent.getStringExtra(PictureActivity.ID));
        Preview[] previews = new Gson().fromJson(intent.getStringExtra(PictureActivity.PREVIEWS), Preview[].class);
        assertEquals(3, previews.length);
        assertEquals(TestSupport.SERVER + "/pages/orsrc/kitten.jpg", previews[1].getUrl());
    }

    @Test
    public void opensSettingsAndReturnsToTheClosedWallpaper() throws Exception {
        TestSupport.startServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ListView list = main.findViewById(R.id.list);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        main.findViewById(R.id.settings_button).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The tap happens before the pause, so the picture screen it starts is the one opened and
        // closed below.
        list.performItemClick(null, 2, 2);
        // Pausing and then resuming mimics leaving the launcher and coming back, so onResume
        // applies the position again.
        controller.pause();
        TestSupport.open(shadowOf(main).getNextStartedActivity()).findViewById(R.id.close_button).performClick();
        controller.resume();
        // Closing the picture at row 2 must leave row 2 selected, which goes through the static
        // gotoPosition.
        assertEquals(2, list.getSelectedItemPosition());
        // gotoPosition is static and outlives this test, so it is reset for later tests in the
        // same process.
        MainActivity.gotoPosition = 0;
    }
}
