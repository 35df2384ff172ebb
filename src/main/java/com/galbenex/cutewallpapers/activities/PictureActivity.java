/*
 * Shows a swipeable full-screen pager of wallpapers passed in as a JSON extra and lets the user
 * favourite, share, download, inspect or apply the shown one. Taps are routed through onClick.
 * Download and apply both check storage and write permission, then either reuse a file already in
 * the album or start an AsyncDownloader that streams the image there and hands the file to
 * successDownload or to the wallpaper flow in onPostExecute. Info first measures the image size on
 * a background thread, then asks the API for width and height through Volley, and the listener
 * opens the info dialog. Fields such as goTo, savedFile and imagesize carry state between these
 * steps, so the order of calls matters.
 */
package com.galbenex.cutewallpapers.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.FileProvider;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galbenex.cutewallpapers.AdManager;
import com.galbenex.cutewallpapers.R;
import com.galbenex.cutewallpapers.adapter.DetailPagerAdapter;
import com.galbenex.cutewallpapers.database.AppDatabase;
import com.galbenex.cutewallpapers.database.AppExecutors;
import com.galbenex.cutewallpapers.database.Favourite;
import com.galbenex.cutewallpapers.model.VolleySingleton;
import com.galbenex.cutewallpapers.model.entities.Preview;
import com.galbenex.cutewallpapers.model.enums.PREVIEW_TYPE;
import com.galbenex.cutewallpapers.util.PermissionManager;
import com.galbenex.cutewallpapers.util.PrefHelper;
import com.galbenex.cutewallpapers.util.StorageHelper;
import com.galbenex.cutewallpapers.util.Utils;
import com.galbenex.cutewallpapers.util.filters.OrRequestFilter;
import com.galbenex.cutewallpapers.util.filters.POSTRequestFilter;
import com.galbenex.cutewallpapers.util.filters.TagRequestFilter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for all six action buttons and as the Volley error listener for the
 * info request, so one onErrorResponse serves HTTP errors, connection failures and parse failures
 * rerouted from listener.
 */
public class PictureActivity extends AppCompatActivity implements View.OnClickListener, Response.ErrorListener {

    /**
     * Intent extra keys written by start and read in initViewPager: PREVIEWS holds a JSON array of
     * Preview and CURRENT_POSITION the index to open.
     */
    public static final String CURRENT_POSITION = "current_position";
    public static final String ID = "id";
    public static final String PREVIEWS = "previews";
    private static final String TAG = "PictureActivity";
    /**
     * Prefix for the request tag filter built in downloadWithAsync, e.g. id abc gives the tag
     * downloadabc.
     */
    private static final String DOWNLOAD = "download";
    private static final String IMAGE_JPEG = "image/jpeg";
    private static final String IMAGE_PNG = "image/png";
    /**
     * Tag filters collected by downloadWithAsync; onPause cancels the Volley requests they match.
     */
    private ArrayList<RequestQueue.RequestFilter> filters = new ArrayList<>();
    /**
     * Latest download task. The progress dialog's Cancel button cancels it, and downloadWithAsync
     * assigns it on the same UI pass that shows that dialog.
     */
    AsyncDownloader myTask;
    /**
     * Item at the opening position, or null when CURRENT_POSITION is out of range; used only for
     * the first favourite check.
     */
    private Preview firstItem;
    AppDatabase appDatabase;
    /**
     * True while the action buttons are shown. A long press hides them only in that state, and a
     * tap restores them only when it is false.
     */
    boolean isVisibleButton = true;
    /**
     * Holds only the permission explanation dialog, so hidePopup can dismiss it after a download.
     */
    private AlertDialog dialog;
    private DetailPagerAdapter adapter;
    private ViewPager viewPager;
    View downloadButton;
    View closeButton;
    View setButton;
    View shareButton;
    View infoButton;
    private Button favouriteButton;
    ActivityResultLauncher<Intent> activityResultLauncher;
    private AlertDialog progressDialog;
    Animation myAnim;
    private AdView adView;
    private PrefHelper mPrefHelper;
    AdManager adManager;
    RelativeLayout relativeLayout, relTopBar;
    /**
     * Apply target chosen in showDialog: 0 opens the system Set As chooser and 1 opens
     * SetWallpaperActivity. It is reset to 0 after that launch.
     */
    int goTo = 0;
    /**
     * Last downloaded or reused file; the Snackbar OPEN action reads it when tapped.
     */
    File savedFile;
    private LinearLayout llProgressBar;
    private FrameLayout adContainerView;
    MyBounceInterpolator interpolator;
    /**
     * Human-readable content length measured by downloadWithAsyncForInfo and shown by show_Info.
     */
    String imagesize;
    String requestUrl;

    
    /**
     * Handles the info API reply. Width and height are read from every array element, so the last
     * one wins and an empty array leaves both empty. Any JSON failure is rerouted to
     * onErrorResponse as a ParseError, so the overlay is hidden and the bad connection toast is
     * shown.
     */
    private Response.Listener<String> listener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {
                JSONArray jsonArray = new JSONArray(response);
                String width = "";
                String height = "";
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    width = jsonObject.getString("width");
                    height = jsonObject.getString("height");
                }
                show_Info(width, height);
                llProgressBar.setVisibility(View.GONE);
            } catch (Exception e){
                onErrorResponse(new ParseError(e));
            }
        }
    };

    /**
     * Reports whether the album directory already holds a file named like the downloads, e.g. id
     * abc matches exampleapps_cute_abc. File equality compares paths, so the check is by name
     * only, not by content.
     */
    private boolean albumContainsImage(PREVIEW_TYPE previewType, String id) {
        String imageName = String.format("%s_%s", "exampleapps_cute", id);
        File cacheImage = StorageHelper.getAlbum(this,
                getResources().getString(R.string.directory_name));
        return Arrays.asList(cacheImage.listFiles()).contains(new File(cacheImage, imageName));
    }

    /**
     * Sets the heart icon for the item at the opening position. The pager listener only reacts to
     * scroll state changes, so without this call the icon would keep its layout default until the
     * first swipe. The database read runs on the diskIO executor and the drawable is swapped on
     * the UI thread.
     */
    private void checkFirstItem() {
        //check if the first item is in db
        if (firstItem != null) {
            AppExecutors.getInstance().diskIO().execute(() -> {
                boolean selected = appDatabase.favouriteDao().checkFavourite(firstItem.getId()) != 0;
                runOnUiThread(() -> {
                    if (selected) {
                        favouriteButton.setCompoundDrawablesWithIntrinsicBounds(null, AppCompatResources.getDrawable(this, R.drawable.ic_favorite_32dp), null, null);
                    } else {
                        favouriteButton.setCompoundDrawablesWithIntrinsicBounds(null, AppCompatResources.getDrawable(this, R.drawable.ic_favorite_border_32dp), null, null);
                    }
                });
            });
        }
    }

    /**
     * Same lookup as checkFirstItem, but for the page now shown. A non-zero count from
     * checkFavourite means the item is favourited and picks the filled icon.
     */
    private void checkIfInFavourites() {
        //check if current item is in db
        AppExecutors.getInstance().diskIO().execute(() -> {
            boolean selected = appDatabase.favouriteDao().checkFavourite(currentItem().getId()) != 0;
            runOnUiThread(() -> {
                if (selected) {
                    favouriteButton.setCompoundDrawablesWithIntrinsicBounds(null, AppCompatResources.getDrawable(this, R.drawable.ic_favorite_32dp), null, null);
                } else {
                    favouriteButton.setCompoundDrawablesWithIntrinsicBounds(null, AppCompatResources.getDrawable(this, R.drawable.ic_favorite_border_32dp), null, null);
                }
            });
        });
    }

    /**
     * Scales dp by densityDpi over 160 using the system metrics, e.g. 24 dp at 480 dpi gives 24 *
     * 3 = 72 px. The result is compared with the status bar inset in onCreate.
     */
    public static int convertDpToPixel(float dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return Math.round(dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Takes the text after the last slash of the item URL, e.g. a/b/xyz gives xyz. With no slash,
     * lastIndexOf gives -1 and the whole URL is returned. This id drives downloads, file names and
     * the apply flow, while getId is used for the database and the API.
     */
    private String currentId() {
        String url = currentItem().getUrl();
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * Maps the pager's visible index to its Preview in the adapter.
     */
    private Preview currentItem() {
        return adapter.getItem(viewPager.getCurrentItem());
    }

    /**
     * Toggles the favourite on the diskIO executor: an absent row is inserted with the current
     * time and a present row is deleted. On removal, FavouritesActivity.gotoPosition is stepped
     * back by one but never below zero. checkIfInFavourites then submits its own read to the same
     * executor to refresh the icon.
     */
    private void doFavourite() {
        AppExecutors.getInstance().diskIO().execute(() -> {
            if (appDatabase.favouriteDao().checkFavourite(currentItem().getId()) == 0) {
                Favourite favourite = new Favourite(currentItem().getId(), currentItem().getUrl(), currentItem().getTags(), System.currentTimeMillis());
                appDatabase.favouriteDao().insertFavourite(favourite);
            } else {
                appDatabase.favouriteDao().delFavourite(currentItem().getId());
                if (FavouritesActivity.gotoPosition > 0) FavouritesActivity.gotoPosition--;
            }
        });
        checkIfInFavourites();
    }

    /**
     * Shows the progress dialog, then starts an AsyncDownloader for PAGES_URL/type/id, e.g. type
     * orsrc and id abc give PAGES_URL/orsrc/abc. With saveForCrop true, the finished file goes to
     * the apply flow instead of to successDownload. A tag filter download plus id is recorded for
     * onPause.
     */
    private void downloadWithAsync(String id, boolean saveForCrop, PREVIEW_TYPE previewType) {
        String fileName = String.format("%s_%s", "exampleapps_cute", id);

        String URL;

        progressDialog.show();


        String url_type = previewType.name().toLowerCase();
        URL = String.format("%s/%s/%s", VolleySingleton.PAGES_URL, url_type, id);

        myTask = new AsyncDownloader(URL, fileName, saveForCrop);
        myTask.execute();

        filters.add(new TagRequestFilter(DOWNLOAD + id));


    }
    
    /**
     * Opens a connection to the orsrc URL on a fresh single-thread executor only to read its
     * content length, stores that as imagesize, then posts Info to the main looper. Calling
     * shutdown right after submitting lets the queued task run and then frees the thread. IO
     * failures are posted to onErrorResponse, so the overlay set in onInfo is cleared.
     */
    private void downloadWithAsyncForInfo(String id) {

        String urltype = PREVIEW_TYPE.orsrc.name().toLowerCase();

        requestUrl = String.format("%s/%s/%s", VolleySingleton.PAGES_URL, urltype, id);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            //Background work here

            try {
                URL url = new URL(requestUrl);
                URLConnection connection = url.openConnection();
                connection.connect();
                imagesize = Utils.humanReadableByteCount(connection.getContentLength(), true);
                ((HttpURLConnection) connection).disconnect();

                handler.post(this::Info);
            } catch (IOException e) {
                e.printStackTrace();
                handler.post(() -> onErrorResponse(new VolleyError(e)));
            }
        });
        executor.shutdown();

    }


    /**
     * Converts the window width to dp for an anchored adaptive banner, e.g. 1080 px at density 3.0
     * gives a 360 dp wide ad.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Second step of the info flow, called on the main thread after imagesize is set. The cached
     * entry for this URL is invalidated with full expiry, so Volley fetches fresh width and
     * height. Results arrive in listener and failures in onErrorResponse.
     */
    void Info() {
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, VolleySingleton.WALLPAPERS_API_URL + "?action=info&id=" + currentItem().getId(), listener, this);

        String cacheKey = stringRequest.getCacheKey();

        //invalidate cache entry and force fresh request
        VolleySingleton.getInstance(this).getCache().invalidate(cacheKey, true);

        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }


    /**
     * Dismisses the permission explanation if it is still up and clears the field, so a later call
     * does nothing.
     */
    private void hidePopup() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Finds the six action buttons and routes all of them to onClick. This must run before
     * initViewPager, whose checkFirstItem touches favouriteButton.
     */
    private void initButtons() {
        downloadButton = findViewById(R.id.download_button);
        closeButton = findViewById(R.id.close_button);
        setButton = findViewById(R.id.set_button);
        favouriteButton = findViewById(R.id.favourite_button);
        shareButton = findViewById(R.id.share_button);
        infoButton = findViewById(R.id.info_button);

        closeButton.setOnClickListener(this);
        setButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        favouriteButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);


    }

    private void initViewPager() {
        viewPager = findViewById(R.id.view_pager);

        // The adapter reports gestures as strings: long hides every control, the banner container
        // and the top bar, and click shows them again.
        adapter = new DetailPagerAdapter(this, R.layout.activity_wallpaper, action -> {

            if (isVisibleButton && TextUtils.equals(action, "long")) {

                downloadButton.setVisibility(View.INVISIBLE);
                closeButton.setVisibility(View.INVISIBLE);
                setButton.setVisibility(View.INVISIBLE);
                favouriteButton.setVisibility(View.INVISIBLE);
                shareButton.setVisibility(View.INVISIBLE);
                infoButton.setVisibility(View.INVISIBLE);
                adContainerView.setVisibility(View.INVISIBLE);
                relTopBar.setVisibility(View.INVISIBLE);
                isVisibleButton = false;

            } else if (!isVisibleButton && TextUtils.equals(action, "click")) {

                downloadButton.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.VISIBLE);
                setButton.setVisibility(View.VISIBLE);
                favouriteButton.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
                infoButton.setVisibility(View.VISIBLE);
                relTopBar.setVisibility(View.VISIBLE);
                isVisibleButton = true;

                // On Q and later, the banner container is given its bottom-buttons minimum height
                // instead of having its visibility restored. On older versions it is made visible
                // again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    adContainerView.setMinimumHeight((int) getResources().getDimension(R.dimen.buttons_bottom));
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    adContainerView.setVisibility(View.VISIBLE);
                }
            }


        });

        // Parses the PREVIEWS extra as an array; requireNonNull throws if the activity was started
        // without extras.
        Type listType = new TypeToken<Preview[]>() {
        }.getType();
        Preview[] previews = new Gson()
                .fromJson(Objects.requireNonNull(getIntent().getExtras()).getString(PREVIEWS), listType);

        // An out-of-range CURRENT_POSITION is swallowed here, leaving firstItem null so that
        // checkFirstItem skips.
        try {
            firstItem = previews[getIntent().getIntExtra(CURRENT_POSITION, 0)];

        } catch (ArrayIndexOutOfBoundsException e) {
        }
        adapter.addItems(previews);
        viewPager.setAdapter(adapter);

        checkFirstItem();
        // Refreshes the favourite icon once a swipe settles to idle. Each scroll state change also
        // marks the buttons as visible.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                isVisibleButton = true;
                if (state == ViewPager.SCROLL_STATE_IDLE)
                    checkIfInFavourites();
            }
        });
        // Jumps to the requested page after the adapter is set. The default of 0 matches the
        // firstItem lookup above.
        viewPager.setCurrentItem(getIntent().getIntExtra(CURRENT_POSITION, 0));
    }

    /**
     * Loads an adaptive banner into adView; only the pre-Q branch of onCreate calls this. The
     * container is shown in onAdLoaded, once an ad arrives.
     */
    private void loadBanner() {
        //Ad
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = getAdSize();

        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.

                adContainerView.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }
        });
    }

    /**
     * Asks the media scanner to index the saved file as PNG or JPEG so it shows up in galleries.
     * The completion callback does nothing.
     */
    private void performScan(String path) {
        MediaScannerConnection.scanFile(this, new String[]{path}, new String[]{IMAGE_PNG, IMAGE_JPEG}, new MyOnScanCompletedListener());
    }

    /**
     * Offers the file to apps that accept ACTION_ATTACH_DATA, through a FileProvider content URI
     * with read access granted. It is launched via activityResultLauncher, whose callback ignores
     * the result.
     */
    private void setAsWallpaper(File myImageFile) {
        Uri contentUri = FileProvider.getUriForFile(this, "com.galbenex.cutewallpapers.fileprovider", myImageFile);
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(contentUri, "image/*");
        intent.putExtra("mimeType", "image/*");


        activityResultLauncher.launch(Intent.createChooser(intent, "Set As"));
    }


    /**
     * Popup with two choices. Home sets goTo to 1, so onSet opens SetWallpaperActivity; the other
     * choice leaves goTo at 0 for the system chooser. Both call onSet with the id captured when
     * the popup opened.
     */
    private void showDialog(String id) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_layout);
        dialog.setTitle("Apply to");


        LinearLayout txtHome = dialog.findViewById(R.id.txt_home);
        LinearLayout txtOther = dialog.findViewById(R.id.txt_other);

        txtHome.setOnClickListener(view -> {
            goTo = 1;
            onSet(id);
            dialog.dismiss();
        });
        txtOther.setOnClickListener(view -> {
            onSet(id);
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Builds the rationale dialog, where OK runs the given listener that requests the permission.
     * It is stored in dialog so that hidePopup can close it.
     */
    private void showPermissionExplanation(DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setPositiveButton("OK", onClickListener);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_permission, null);
        builder.setView(dialogView);
        dialog = builder.show();
    }

    /**
     * Entry point for other screens. previews must be a JSON array of Preview for initViewPager to
     * parse, and currentPosition is the index to open. The ID extra is the last path segment of
     * previewUrl.
     */
    public static void start(Context context, String previewUrl, String previews, int currentPosition) {
        Intent intent = new Intent(context, PictureActivity.class);
        intent.putExtra(ID, previewUrl.substring(previewUrl.lastIndexOf("/") + 1));
        intent.putExtra(PREVIEWS, previews);
        intent.putExtra(CURRENT_POSITION, currentPosition);
        context.startActivity(intent);
    }

    /**
     * Common end of a download or a reuse. On success the file is scanned, the user is offered an
     * OPEN action (a toast before Lollipop) and the download counter is bumped. On failure a
     * cancel toast is shown.
     */
    private void successDownload(boolean isSuccess, String path) {
        hidePopup();
        if (isSuccess) {
            if (path != null) performScan(path);
            if (StorageHelper.isExternalStorageWritable()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    Snackbar snackbar = Snackbar.make(relativeLayout, R.string.downloaded, Snackbar.LENGTH_SHORT).setAction("OPEN", view -> {

                        Uri uri = FileProvider.getUriForFile(PictureActivity.this, "com.galbenex.cutewallpapers.fileprovider", savedFile);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                        String type = mime.hasExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString())) ? mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString())) : "*/*";
                        intent.setDataAndType(uri, type);
                        startActivity(intent);
                    });
                    snackbar.setActionTextColor(getResources().getColor(R.color.loading_animation));
                    TextView snackbarTextView = snackbar.getView().findViewById(R.id.snackbar_text);
                    snackbarTextView.setTextColor(Color.WHITE);
                    snackbar.getView().setBackgroundColor(getResources().getColor(R.color.snackbar_background));
                    snackbar.setAnchorView(R.id.view);
                    snackbar.show();

                } else {
                    Toast.makeText(this, getResources().getString(R.string.downloaded), Toast.LENGTH_SHORT).show();
                }
            }
            try {
                if (AdManager.mInterstitialAd != null) {
                    InterstitialAd ad = adManager.getAd();
                    if (ad != null) {
                        boolean dontAd = true;
                        if (!dontAd)
                            ad.show(this);
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            // Counts the item on the page shown at completion time, using its numeric getId.
            incrementDownloadCount(adapter.getItem(viewPager.getCurrentItem()).getId());
        } else {
            Toast.makeText(this, getResources().getString(R.string.download_canceled), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the info dialog with the reported dimensions, e.g. 1080 and 1920 show as 1080 x 1920
     * px, next to the size stored earlier in imagesize. The window is stretched to full width and
     * centred after show.
     */
    public void show_Info(String width, String height) {

        if (llProgressBar != null)
            llProgressBar.setVisibility(View.VISIBLE);

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_info);

        TextView tvRatio = dialog.findViewById(R.id.tvRatio);
        TextView tvSize = dialog.findViewById(R.id.tvSize);

        tvRatio.setText(String.format("%s x %s px", width, height));
        tvSize.setText(imagesize);
        dialog.show();
        if (llProgressBar != null)
            llProgressBar.setVisibility(View.GONE);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);

    }

    /**
     * Bumps the local download counter, cancels the pending requests matched by POSTRequestFilter,
     * then POSTs action=increment, field=loads and the id as form parameters. Both callbacks are
     * empty, so a failed increment goes unreported.
     */
    void incrementDownloadCount(final int id) {
        mPrefHelper.incrementDownloadCount();
        VolleySingleton.getInstance(this).cancelAll(new POSTRequestFilter());
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, VolleySingleton.WALLPAPERS_API_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "increment");
                params.put("field", "loads");
                params.put("id", String.valueOf(id));
                return params;
            }

        };

        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Saves the pager index in MainActivity.gotoPosition so the list can return to it, then
     * closes.
     */
    @Override
    public void onBackPressed() {
        MainActivity.gotoPosition = viewPager.getCurrentItem();
        finish();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.close_button) {
            onClose();
        } else if (id == R.id.set_button) {
            showDialog(currentId());
        } else if (id == R.id.download_button) {

            // Cancels and then restarts the animation, so repeated taps replay the bounce from the
            // start.
            myAnim.cancel();
            downloadButton.startAnimation(myAnim);

            onDownload(currentId());
        } else if (id == R.id.favourite_button) {
            doFavourite();
        } else if (id == R.id.share_button) {
            onShare();
        } else if (id == R.id.info_button) {
            onInfo(currentId());
        }
    }


    /**
     * Same exit as back; the position is written here and again in onBackPressed.
     */
    public void onClose() {
        MainActivity.gotoPosition = viewPager.getCurrentItem();
        onBackPressed();
    }

    /**
     * Order matters here. The banner view is added before the system bar setup, the progress
     * dialog is built before any download can show it, and initButtons runs before initViewPager.
     * The result launcher is registered during creation, as the Activity Result API requires.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture);
        appDatabase = AppDatabase.getInstance(this);
        adManager = new AdManager(this);

        mPrefHelper = PrefHelper.getInstance(this);

        llProgressBar = findViewById(R.id.llProgressBar);

        adContainerView = findViewById(R.id.linearLayout);
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner_ad));
        adContainerView.addView(adView);

        // Q and later draw edge to edge with a translucent navigation bar and reserve the bottom
        // button height on the banner container. Older versions use a fullscreen layout and, from
        // Lollipop, load the banner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getWindow().setDecorFitsSystemWindows(false);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            adContainerView.setMinimumHeight((int) getResources().getDimension(R.dimen.buttons_bottom));
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.TRANSPARENT); // calling setStatusBarColor requires API 21
                getWindow().setNavigationBarColor(getResources().getColor(R.color.background_color));

                loadBanner();
            }
        }
        myAnim = AnimationUtils.loadAnimation(this, R.anim.bounce);
        // Use bounce interpolator with amplitude 0.1 and frequency 20
        interpolator = new MyBounceInterpolator(0.1, 20);
        myAnim.setInterpolator(interpolator);

        // One progress dialog is built and reused for every download. It cannot be cancelled with
        // back, so Cancel is the only way out. Cancel cancels myTask with interruption, and
        // AsyncTask then skips onPostExecute.
        View dialogLayout = LayoutInflater.from(this).inflate(R.layout.custom_progress_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
        builder.setView(dialogLayout);
        builder.setCancelable(false);
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            Toast.makeText(this, R.string.download_canceled, Toast.LENGTH_SHORT).show();
            myTask.cancel(true);
        });

        progressDialog = builder.create();


        TextView message = dialogLayout.findViewById(R.id.progress_message);

        message.setText("Downloading...");
        relTopBar = findViewById(R.id.relTop);
        relativeLayout = findViewById(R.id.relativeLayout);

        // For example, a 96 px inset at 3x density exceeds the 72 px limit, so the bar gets a 96
        // px top margin. The insets are returned unchanged so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(
                getWindow().getDecorView(), new OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
                        int insetsSystemWindow = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
                        // push the top bar below a tall status bar
                        if (insetsSystemWindow > convertDpToPixel(24)) {
                            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT
                            );
                            relativeParams.setMargins(0, insetsSystemWindow, 0, 0);


                            relTopBar.setLayoutParams(relativeParams);
                        }

                        return windowInsets;
                    }
                });

        initButtons();
        initViewPager();
        // Registered for setAsWallpaper; the chooser result is ignored.
        activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
            }
        });


    }


    /**
     * Dismisses the progress dialog so it does not outlive this activity's window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }


    /**
     * Saves the wallpaper to the album, and does nothing when external storage is not writable.
     * Without permission it uses request code 1001, so onRequestPermissionsResult retries
     * onDownload, first showing an explanation if the system asks for one. An existing album file
     * skips the network and goes straight to successDownload.
     */
    public void onDownload(String id) {


        if (StorageHelper.isExternalStorageWritable()) {
            if (PermissionManager.writePermissionAllowed(this)) {
                if (albumContainsImage(PREVIEW_TYPE.orsrc, id)) {
                    File cacheImage = StorageHelper.getAlbum(this,
                            getResources().getString(R.string.directory_name));
                    savedFile = new File(cacheImage,
                            String.format("%s_%s", "exampleapps_cute", id));
                    successDownload(true, savedFile.getAbsolutePath());
                } else {

                    downloadWithAsync(id, false, PREVIEW_TYPE.orsrc);

                }
            } else if (PermissionManager.shouldShowExplanation(this)) {
                showPermissionExplanation((dialog, which) ->
                        PermissionManager.requestWriteStoragePermission(PictureActivity.this,
                                1001));
            } else {
                PermissionManager.requestWriteStoragePermission(PictureActivity.this,
                        1001);
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // This handler serves the info and size requests, so it hides the loading overlay before
        // reporting a bad connection.
        llProgressBar.setVisibility(View.GONE);
        // Logs the response body when there is one, then always shows the bad connection toast.
        if (error != null) {
            error.printStackTrace();
            if (error.networkResponse != null) {
                Log.e(TAG, String.format("Error data:%s", new String(error.networkResponse.data)));
            } else {
                Log.e(TAG, "NETWORK RESPONSE IN ERROR IS NULL");
            }
        } else {
            Log.e(TAG, "VOLLEY_ERROR IS NULL");
        }

        Toast.makeText(this, R.string.bad_connection, Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts the info flow: shows the overlay, then measures the size before the API call.
     */
    public void onInfo(String id) {

        if (llProgressBar != null)
            llProgressBar.setVisibility(View.VISIBLE);
        downloadWithAsyncForInfo(id);
    }

    /**
     * Cancels the Volley requests matched by any collected download filter, combined in an
     * OrRequestFilter, before pausing.
     */
    @Override
    public void onPause() {
        VolleySingleton.getInstance(this).cancelAll(
                new OrRequestFilter(filters.toArray(new RequestQueue.RequestFilter[0])));
        super.onPause();
    }


    /**
     * Only the first grant result is checked. Code 1001 retries a download and 1000 retries apply,
     * each for the page shown now.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1001:
                    onDownload(currentId());
                    break;
                case 1000:
                    onSet(currentId());
                    break;
            }
        }
    }

    /**
     * Applies the wallpaper. With permission an album file is reused; otherwise it is downloaded
     * with saveForCrop true, so onPostExecute finishes with the same goTo routing. With goTo 1, a
     * file URI is handed to SetWallpaperActivity through its static field and goTo is reset.
     * Permission requests use code 1000.
     */
    public void onSet(String id) {
        if (StorageHelper.isExternalStorageWritable()) {
            if (PermissionManager.writePermissionAllowed(this)) {
                PREVIEW_TYPE previewType = PREVIEW_TYPE.orsrc;
                if (albumContainsImage(previewType, id)) {
                    File cacheImage = StorageHelper.getAlbum(this, getResources().getString(R.string.directory_name));
                    File source = new File(cacheImage, String.format("%s_%s", "exampleapps_cute", id));


                    if (goTo == 0) {
                        setAsWallpaper(source);
                    } else {

                        SetWallpaperActivity.uri_setwall = Uri.fromFile(source);

                        Intent intent = new Intent(this, SetWallpaperActivity.class);
                        startActivity(intent);
                        goTo = 0;
                    }
                } else {
                    downloadWithAsync(id, true, previewType);
                }
            } else if (PermissionManager.shouldShowExplanation(this)) {
                showPermissionExplanation((dialog, which) ->
                        PermissionManager.requestWriteStoragePermission(PictureActivity.this,
                                1000));
            } else {
                PermissionManager.requestWriteStoragePermission(PictureActivity.this,
                        1000);
            }
        }
    }

    /**
     * Shares the cached copy named by the URL's last segment. File.length is 0 for a missing file,
     * so nothing happens until the image is cached. The type is always image/jpeg.
     */
    public void onShare() {
        File cacheImage = StorageHelper.getCacheImage(this, currentItem().getUrl().substring(currentItem().getUrl().lastIndexOf('/') + 1));

        if (cacheImage.length() > 0) {
            Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), "com.galbenex.cutewallpapers.fileprovider", cacheImage);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            shareIntent.setType(IMAGE_JPEG);

            startActivity(shareIntent);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }

    /**
     * Streams one image to the album off the main thread and returns the file, or null on failure.
     * It publishes (bytes so far, total) pairs to the progress dialog and checks for cancellation
     * after each 4 KB chunk.
     */
    @SuppressLint("ObsoleteSdkInt")
    private class AsyncDownloader extends AsyncTask<Void, Long, File> {
        private String URL;
        private File album;
        private String fileName;
        private boolean saveForCrop;

        /**
         * Resolves the album directory at construction, on the calling thread.
         */
        private AsyncDownloader(String URL, String fileName, boolean saveForCrop) {
            this.URL = URL;

            album = StorageHelper.getAlbum(getApplicationContext(), getResources().getString(R.string.directory_name));
            this.fileName = fileName;
            this.saveForCrop = saveForCrop;


        }

        /**
         * An IO error or any status other than 200 yields null, which onPostExecute reports as a
         * failure.
         */
        @SuppressLint("WrongThread")
        @Override
        protected File doInBackground(Void... voids) {

            InputStream in = null;
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(50000, TimeUnit.MILLISECONDS).readTimeout
                    (50000, TimeUnit.MILLISECONDS).build();

            Request request = new Request.Builder().url(URL).build();
            okhttp3.Response response = null;
            try {
                response = client.newCall(request).execute();
                if (response.code() != HttpURLConnection.HTTP_OK) {
                    response.close();
                    return null;
                }


            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }


            File wallpaperFile = new File(album, fileName);
            BufferedOutputStream fout = null;
            try {
                in = response.body().byteStream();
                byte[] buffer = new byte[4096];
                // OkHttp gives -1 here when the server sends no length, and that value reaches the
                // progress bar as the total.
                long totalSize = response.body().contentLength();
                long downloadedSize = 0;

                fout = new BufferedOutputStream(new FileOutputStream(wallpaperFile));

                publishProgress(0L, totalSize);
                int n;
                while ((n = in.read(buffer)) != -1) {
                    fout.write(buffer, 0, n);
                    downloadedSize += n;
                    publishProgress(downloadedSize, totalSize);
                    // Checked after the write, so the chunk just read is counted before stopping.
                    if (isCancelled()) {
                        break;
                    }
                }
                if (isCancelled()) {
                    // drop the partial file
                    fout.close();
                    if (wallpaperFile.exists()) {
                        wallpaperFile.delete();
                        // Scanning the deleted path lets the media store drop any entry for the
                        // removed file.
                        MediaScannerConnection.scanFile(PictureActivity.this, new String[]{wallpaperFile.getAbsolutePath()}, null, null);
                    }
                    return null;
                }

                fout.flush();
                fout.close();

                return wallpaperFile;
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            } finally {
                if (fout != null) {
                    try {
                        fout.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }

            // A read that failed or was interrupted by the cancel leaves no partial file.
            wallpaperFile.delete();
            return null;
        }

        /**
         * Runs on the UI thread and only for tasks that were not cancelled. With saveForCrop set
         * it picks the apply route by goTo; otherwise successDownload reports the save. A null
         * file means failure.
         */
        @Override
        protected void onPostExecute(File file) {
            TextView message = progressDialog.findViewById(R.id.progress_message);
            if (message != null) message.setText(file != null ? "Downloaded" : "Failed");
            if (file != null) {
                ProgressBar progressBar = progressDialog.findViewById(R.id.progress_bar);
                if (progressBar != null) {
                    progressBar.setMax(100);
                    progressBar.setProgress(0);
                }
                if (message != null) {
                    message.setText(String.format("%s / %s",
                            Utils.humanReadableByteCount(0, true),
                            Utils.humanReadableByteCount(100, true)));
                }
                // Remembered for the Snackbar OPEN action in successDownload.
                savedFile = file;
                StorageHelper.scanFile(PictureActivity.this, file);
                if (saveForCrop) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();

                    if (goTo == 0) {
                        setAsWallpaper(file);
                    } else {
                        SetWallpaperActivity.uri_setwall = Uri.fromFile(file);

                        Intent intent = new Intent(PictureActivity.this, SetWallpaperActivity.class);
                        startActivity(intent);
                        goTo = 0;
                    }


                } else {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    successDownload(true, file.getAbsolutePath());
                }

            } else {
                successDownload(false, null);
            }
        }

        /**
         * values[0] is the byte count so far and values[1] the total; both are shown as bar
         * progress and as formatted text.
         */
        @Override
        protected void onProgressUpdate(Long... values) {
            if (progressDialog != null && progressDialog.isShowing()) {
                ProgressBar progressBar = progressDialog.findViewById(R.id.progress_bar);
                if (progressBar != null) {
                    progressBar.setMax(values[1].intValue());
                    progressBar.setProgress(values[0].intValue());
                }
                TextView message = progressDialog.findViewById(R.id.progress_message);
                if (message != null) {
                    message.setText(String.format("%s / %s",
                            Utils.humanReadableByteCount(values[0], true),
                            Utils.humanReadableByteCount(values[1], true)));

                }
            }
        }
    }


    /**
     * Completion callback for performScan; it does nothing with the path or the URI.
     */
    private static class MyOnScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {
        @Override
        public void onScanCompleted(String path, Uri uri) {
        }
    }

    /**
     * Damped oscillation 1 - e^(-t/a) * cos(f*t) that starts at 0, overshoots 1 and settles there.
     * With a = 0.1 and f = 20, t = 0.1 gives 1 + 0.368 * 0.416, about 1.15, and t = 1 gives about
     * 1.0.
     */
    class MyBounceInterpolator implements Interpolator {
        private double mAmplitude;
        private double mFrequency;

        MyBounceInterpolator(double amplitude, double frequency) {
            mAmplitude = amplitude;
            mFrequency = frequency;
        }

        public float getInterpolation(float time) {
            return (float) (-1 * Math.pow(Math.E, -time / mAmplitude) *
                    Math.cos(mFrequency * time) + 1);
        }




    }

}
