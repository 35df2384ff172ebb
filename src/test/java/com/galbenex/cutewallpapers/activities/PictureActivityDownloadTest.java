/*
 * Robolectric tests of the wallpaper screen's actions against the local server. They cover saving
 * a picture into the shared album and counting it, a download the server cannot serve, the
 * permission request with and without an explanation dialog, setting the home wallpaper through
 * SetWallpaperActivity, offering the album file to other apps, and the info dialog's size and
 * dimensions or its bad-connection toast. Each test mounts external storage first, then waits by
 * idling the main looper until a view, toast or started activity appears. Album files and the
 * download counter are read straight from disk and preferences.
 */
package com.galbenex.cutewallpapers.activities;

import static com.galbenex.cutewallpapers.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galbenex.cutewallpapers.R;
import com.galbenex.cutewallpapers.TestSupport;
import com.galbenex.cutewallpapers.util.StorageHelper;
import com.galbenex.cutewallpapers.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PictureActivityDownloadTest {
    /**
     * Robolectric gives each test a fresh application, so permission grants and preferences do not
     * carry over between tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void mountStorage() {
        // StorageHelper.isExternalStorageWritable reports true only for this state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As on a device, the shared Pictures folder lies in the external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    @Test
    public void downloadSavesTheOriginalIntoTheAlbumAndCountsIt() throws Exception {
        // Granted up front, so the click goes past the permission check; the no-permission test
        // covers the other path.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PictureActivity activity = TestSupport.openPicture(1);
        // increment returns the server's count for id 2 after bumping it, so this call both reads
        // the starting value and adds one.
        int before = TestSupport.increment(2);
        activity.findViewById(R.id.download_button).performClick();
        // The snackbar text view exists only once the snackbar is shown, which marks the end of
        // the download.
        waitFor(() -> activity.findViewById(R.id.snackbar_text) != null);
        assertEquals("Downloaded", ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        // The album copy must match the server's source picture byte for byte, under the prefixed
        // name that album() builds.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/pictures/kitten.jpg")), Files.readAllBytes(album("kitten.jpg").toPath()));
        // The local counter in the settings preferences went from 0 to 1.
        assertEquals(1, downloads());
        int[] probes = {0};
        // The app reports its download to the server in the background, so each probe also adds
        // one. Probe n expects before + n + 1: with before at 5, the first probe returns 7 once
        // the app's increment has landed; otherwise it returns 6, and the second probe then
        // expects 8.
        waitFor(() -> TestSupport.increment(2) == before + ++probes[0] + 1);

        // The snackbar action opens the saved picture through a FileProvider content uri rather
        // than a file path.
        activity.findViewById(R.id.snackbar_action).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.galbenex.cutewallpapers.fileprovider/album/Pictures/CuteWallpapers/exampleapps_cute_kitten.jpg", view.getDataString());

        // Already in the album: counted at once, with no download.
        activity.findViewById(R.id.download_button).performClick();
        // A second download of a picture already in the album still raises the local counter, now
        // to 2.
        assertEquals(2, downloads());
    }

    @Test
    public void downloadOfAPictureTheServerLacksIsCanceled() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The server has no missing.jpg; open() hands PictureActivity a one-item list built by
        // hand.
        PictureActivity activity = open("[{\"id\":99,\"url\":\"" + TestSupport.SERVER + "/pages/orsrc/missing.jpg\",\"tags\":\"missing\"}]");
        activity.findViewById(R.id.download_button).performClick();
        // The failure is reported on the main looper, so waitFor keeps idling it until the toast
        // text matches.
        waitFor(() -> "Download canceled".equals(ShadowToast.getTextOfLatestToast()));
        // A failed download leaves no album file and does not count.
        assertFalse(album("missing.jpg").exists());
        assertEquals(0, downloads());
    }

    @Test
    public void downloadWithoutPermissionAsksForIt() throws Exception {
        // No permission is granted in this test, so the click requests it under code 1001.
        PictureActivity activity = TestSupport.openPicture(0);
        activity.findViewById(R.id.download_button).performClick();
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Once an explanation is due, a new screen shows a dialog instead of requesting right
        // away.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        PictureActivity explained = TestSupport.openPicture(0);
        explained.findViewById(R.id.download_button).performClick();
        // Nothing is requested before the dialog is answered.
        assertEquals(null, shadowOf(explained).getLastRequestedPermission());
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted, which makes the permission request.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(explained).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void setHomeDownloadsThePictureAndMakesItTheWallpaper() throws Exception {
        // The test grants both the storage permission and SET_WALLPAPER before starting the flow.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.SET_WALLPAPER);
        PictureActivity activity = TestSupport.openPicture(2);
        activity.findViewById(R.id.set_button).performClick();
        // Picks the home-screen entry in the dialog that the set button opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_home).performClick();
        // The picture is fetched in the background, so the test waits until the screen has started
        // another activity.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent set = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetWallpaperActivity.class.getName(), set.getComponent().getClassName());

        // Robolectric only records started intents, so the test runs SetWallpaperActivity with
        // that intent by hand.
        Activity setter = Robolectric.buildActivity(SetWallpaperActivity.class, set).setup().get();
        // A home-screen bitmap now exists in the shadow wallpaper manager.
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertEquals("Wallpaper set", ShadowToast.getTextOfLatestToast());
        assertEquals(true, setter.isFinishing());
    }

    @Test
    public void setOtherOffersTheAlbumFileToSetAs() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PictureActivity activity = TestSupport.openPicture(0);
        activity.findViewById(R.id.set_button).performClick();
        // Picks the entry that hands the picture to another app.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_other).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the actual intent in EXTRA_INTENT.
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        // The offered uri points at the prefixed album file through the FileProvider, not at a
        // path.
        assertEquals("content://com.galbenex.cutewallpapers.fileprovider/album/Pictures/CuteWallpapers/exampleapps_cute_bunny.jpg", attach.getDataString());
    }

    @Test
    public void infoShowsSizeAndDimensionsOrABadConnection() throws Exception {
        // No permission is granted here; the info path is not blocked by the storage check.
        PictureActivity activity = TestSupport.openPicture(1);
        activity.findViewById(R.id.info_button).performClick();
        // Waits for the dialog that holds the ratio view, not just any dialog, since the lookup
        // finishes in the background.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tvRatio) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        // Dimensions appear as width x height in pixels.
        assertEquals("180 x 320 px", ((TextView) info.findViewById(R.id.tvRatio)).getText().toString());
        long size = new File("stubs/server/pictures/kitten.jpg").length();
        // The size uses SI units, so the expected text comes from the same helper and the file's
        // real length rather than from a literal.
        assertEquals(Utils.humanReadableByteCount(size, true), ((TextView) info.findViewById(R.id.tvSize)).getText().toString());

        // With an id the server does not know, the info lookup ends in the bad-connection toast,
        // even though the picture url itself is valid.
        PictureActivity unknown = open("[{\"id\":99,\"url\":\"" + TestSupport.SERVER + "/pages/orsrc/kitten.jpg\",\"tags\":\"kitten\"}]");
        unknown.findViewById(R.id.info_button).performClick();
        waitFor(() -> "Bad connection, please try again".equals(ShadowToast.getTextOfLatestToast()));
        // The progress bar is hidden again after the failure.
        assertEquals(View.GONE, unknown.findViewById(R.id.llProgressBar).getVisibility());

        // No network: the size request can't connect.
        ProxySelector network = ProxySelector.getDefault();
        // Every connection goes through a proxy at localhost port 1, where nothing is expected to
        // listen, so requests fail at connect time.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            // Counting toasts tells this toast apart from the identical one shown above.
            int toasts = ShadowToast.shownToastCount();
            activity.findViewById(R.id.info_button).performClick();
            waitFor(() -> ShadowToast.shownToastCount() > toasts);
        } finally {
            // Restores the default selector, so later tests in the process reach the server again.
            ProxySelector.setDefault(network);
        }
        assertEquals("Bad connection, please try again", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.llProgressBar).getVisibility());
    }

    private File album(String name) {
        // Album files carry this prefix; for example, kitten.jpg is saved as
        // exampleapps_cute_kitten.jpg in the CuteWallpapers folder.
        return new File(StorageHelper.getAlbum(app, "CuteWallpapers"), "exampleapps_cute_" + name);
    }

    private int downloads() {
        // Same preferences file and key that PrefHelper uses for its download counter; 0 means
        // nothing has been counted.
        return app.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("download_count", 0);
    }

    private PictureActivity open(String previews) throws Exception {
        MainActivity main = TestSupport.startMain();
        // Starts the picture screen directly from the launcher with the given JSON list at
        // position 0, with no list tap.
        PictureActivity.start(main, "missing.jpg", previews, 0);
        return TestSupport.open(shadowOf(main).getNextStartedActivity());
    }
}
