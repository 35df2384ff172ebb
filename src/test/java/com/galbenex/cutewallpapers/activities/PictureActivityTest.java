/*
 * Robolectric tests of the full-screen picture pager. Each test opens the activity at a chosen
 * page through TestSupport.openPicture, then drives its views and checks visibility, heart icons,
 * cached files and started intents. Caching and icon changes finish after the triggering call, so
 * the tests poll with waitFor instead of asserting at once. Cached bytes are compared with the
 * files in stubs/server/pictures, and the pager position i is expected to show FILES[i]. The
 * static MainActivity.gotoPosition is shared with other tests and is reset at the end of the test
 * that sets it.
 */
package com.galbenex.cutewallpapers.activities;

import static com.galbenex.cutewallpapers.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.galbenex.cutewallpapers.R;
import com.galbenex.cutewallpapers.TestSupport;
import com.galbenex.cutewallpapers.util.StorageHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class PictureActivityTest {
    /**
     * Indexed like the pager: page i is expected to show and cache FILES[i], so this order must
     * match the page order.
     */
    private static final String[] FILES = {"bunny.jpg", "kitten.jpg", "puppy.jpg"};
    /**
     * Every view a long press must hide and a tap must show again; relTop is checked along with
     * the buttons.
     */
    private static final int[] CONTROLS = {R.id.download_button, R.id.close_button, R.id.set_button,
            R.id.favourite_button, R.id.share_button, R.id.info_button, R.id.relTop};

    @Test
    public void pagesThroughEveryWallpaperFromTheTappedOneCachingEach() throws Exception {
        PictureActivity activity = TestSupport.openPicture(1);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(3, pager.getAdapter().getCount());
        // Walks backwards from the last page so each page is made current in turn; with three
        // pages this visits 2, 1 and then 0, starting from the tapped page 1.
        for (int i = 2; i >= 0; i--) {
            pager.setCurrentItem(i);
            File cached = StorageHelper.getCacheImage(activity, FILES[i]);
            // The cache file appears only after the background download, so its existence is
            // polled before the bytes are compared.
            waitFor(cached::exists);
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/pictures", FILES[i])), Files.readAllBytes(cached.toPath()));
        }
    }

    @Test
    public void longPressHidesTheControlsAndATapShowsThem() throws Exception {
        PictureActivity activity = TestSupport.openPicture(0);
        // The image view inside the pager's first child page, which is the one that receives the
        // long press and the tap.
        View page = ((ViewGroup) activity.findViewById(R.id.view_pager)).getChildAt(0).findViewById(R.id.image);
        page.performLongClick();
        for (int id : CONTROLS) {
            assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
        }
        page.performClick();
        for (int id : CONTROLS) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void heartStoresAndRemovesTheWallpaperAndFollowsSwipes() throws Exception {
        PictureActivity activity = TestSupport.openPicture(1);
        Button heart = activity.findViewById(R.id.favourite_button);
        // An outline heart means the wallpaper is not a favourite; after the click the filled
        // heart must appear.
        waitFor(() -> icon(heart) == R.drawable.ic_favorite_border_32dp);
        heart.performClick();
        waitFor(() -> icon(heart) == R.drawable.ic_favorite_32dp);

        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Page 2 was never stored, so the icon must go back to the outline there, and swiping back
        // to page 1 must bring the filled heart again.
        swipe(pager, 1);
        waitFor(() -> pager.getCurrentItem() == 2 && icon(heart) == R.drawable.ic_favorite_border_32dp);
        swipe(pager, -1);
        waitFor(() -> pager.getCurrentItem() == 1 && icon(heart) == R.drawable.ic_favorite_32dp);

        // A fresh activity on the same page must still show the filled heart, so the favourite
        // outlives the first activity; the last click removes it again.
        Button reopened = TestSupport.openPicture(1).findViewById(R.id.favourite_button);
        waitFor(() -> icon(reopened) == R.drawable.ic_favorite_32dp);
        reopened.performClick();
        waitFor(() -> icon(reopened) == R.drawable.ic_favorite_border_32dp);
    }

    @Test
    public void shareSendsTheCachedPicture() throws Exception {
        PictureActivity activity = TestSupport.openPicture(2);
        // Share is pressed only once the picture is cached, because the sent stream is the cached
        // file's file-provider URI.
        waitFor(() -> StorageHelper.getCacheImage(activity, "puppy.jpg").exists());
        activity.findViewById(R.id.share_button).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.galbenex.cutewallpapers.fileprovider/cache/puppy.jpg", uri.toString());
    }

    @Test
    public void closeAndBackRecordThePosition() throws Exception {
        PictureActivity activity = TestSupport.openPicture(2);
        // Closing must record the current page, 2 here, in the static MainActivity.gotoPosition
        // and finish the activity.
        activity.findViewById(R.id.close_button).performClick();
        assertEquals(2, MainActivity.gotoPosition);
        assertTrue(activity.isFinishing());

        PictureActivity other = TestSupport.openPicture(1);
        other.onBackPressed();
        assertEquals(1, MainActivity.gotoPosition);
        assertTrue(other.isFinishing());
        // The field is static, so it is put back to 0 to keep this value out of other tests.
        MainActivity.gotoPosition = 0;
    }

    private static int icon(Button button) {
        // Index 1 of getCompoundDrawables is the top drawable; Robolectric's shadow tells which
        // resource id it was created from, which is compared with the two heart drawables.
        return shadowOf(button.getCompoundDrawables()[1]).getCreatedFromResId();
    }

    /** A finger drag of one page width to the left (1) or the right (-1). */
    private static void swipe(ViewPager pager, int pages) {
        // The drag distance is -pages times the pager width, so pages 1 drags one width to the
        // left and moves to the next page, and -1 moves back.
        pager.beginFakeDrag();
        pager.fakeDragBy(-pages * pager.getWidth());
        pager.endFakeDrag();
    }
}
