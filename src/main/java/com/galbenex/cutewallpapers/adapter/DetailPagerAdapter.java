/*
 * PagerAdapter for wallpaper pages. addItems appends previews, and instantiateItem inflates the
 * given layout for a page, wires taps and long presses to the listener as "click" and "long", and
 * shows that page's picture. The picture is read from a cache file named after the url's last path
 * segment. When that file is empty or absent, a shared OkHttp client downloads it on a background
 * thread into a temporary .part file, renames it into place, and posts the decode back to the
 * image view.
 */
package com.galbenex.cutewallpapers.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.galbenex.cutewallpapers.R;
import com.galbenex.cutewallpapers.model.entities.Preview;
import com.galbenex.cutewallpapers.util.StorageHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The wallpaper pages: each shows its picture from a cached copy, fetched once from the preview's
 * url. A long press reports "long" to the listener, a tap "click".
 */
public class DetailPagerAdapter extends PagerAdapter {
    /**
     * Static, so every page of every adapter shares one client and its connection pool.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final Context context;
    private final int layout;
    private final OnActionListener listener;
    private final List<Preview> items = new ArrayList<>();

    public interface OnActionListener {
        void onAction(String action);
    }

    public DetailPagerAdapter(Context context, int layout, OnActionListener listener) {
        this.context = context;
        this.layout = layout;
        this.listener = listener;
    }

    /**
     * Appends rather than replaces, so calling it twice with the same previews lists them twice;
     * notifyDataSetChanged makes the pager read the new count.
     */
    public void addItems(Preview[] previews) {
        items.addAll(Arrays.asList(previews));
        notifyDataSetChanged();
    }

    public Preview getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Each page's key object is the View returned by instantiateItem, so an identity
        // comparison is enough.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(layout, container, false);
        ImageView image = page.findViewById(R.id.image);
        // Returning true consumes the long press, so the tap listener does not also fire for it.
        image.setOnLongClickListener(view -> {
            listener.onAction("long");
            return true;
        });
        image.setOnClickListener(view -> listener.onAction("click"));
        String url = items.get(position).getUrl();
        File cached = StorageHelper.getCacheImage(context, Uri.parse(url).getLastPathSegment());
        // length() is 0 for a missing file and for an empty one, so both lead to a download; for
        // example, a url ending in /kitten.jpg maps to kitten.jpg in the cache directory.
        if (cached.length() > 0) {
            image.setImageBitmap(BitmapFactory.decodeFile(cached.getPath()));
        } else {
            CLIENT.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    // An error response is closed and nothing is cached, so the page stays blank
                    // until it is created again.
                    if (!response.isSuccessful()) {
                        response.close();
                        return;
                    }
                    // Writing to a uniquely named temporary file in the same folder keeps a
                    // half-written download away from the final name, which the length check above
                    // would otherwise accept.
                    File part = File.createTempFile(cached.getName(), ".part", cached.getParentFile());
                    try (InputStream in = response.body().byteStream()) {
                        Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        part.renameTo(cached);
                    } finally {
                        // After a successful rename the part file no longer exists, so this delete
                        // only removes what is left by a failed copy or rename.
                        part.delete();
                    }
                    // The callback runs on OkHttp's thread; post moves both the decode and
                    // setImageBitmap onto the view's UI thread.
                    image.post(() -> image.setImageBitmap(BitmapFactory.decodeFile(cached.getPath())));
                }
            });
        }
        // The adapter must add the page to the container itself; destroyItem removes that same
        // view.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
