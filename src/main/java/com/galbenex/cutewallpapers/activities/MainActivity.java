/*
 * Launcher screen: it reads the premium flag from preferences, asks the server for the wallpaper
 * list through the shared Volley queue, and shows one row per wallpaper, labelled with its tags.
 * Gson turns the JSON response into Preview objects. A tapped row starts PictureActivity with that
 * preview's url, the raw response and the row index. The static gotoPosition is applied as the
 * list selection on resume and again once the rows arrive, so another screen can set where the
 * list lands.
 */
package com.galbenex.cutewallpapers.activities;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.galbenex.cutewallpapers.R;
import com.galbenex.cutewallpapers.model.VolleySingleton;
import com.galbenex.cutewallpapers.model.entities.Preview;
import com.google.gson.Gson;

/** The launcher: the server's wallpapers, one row each; a tap opens PictureActivity there. */
public class MainActivity extends AppCompatActivity implements Response.Listener<String>, Response.ErrorListener {
    /**
     * Static so other classes can read it; it is read again from the PREF_PREMIUM preferences on
     * every create.
     */
    public static boolean mIsPremium = false;
    public static int gotoPosition = 0;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mIsPremium = getSharedPreferences("PREF_PREMIUM", MODE_PRIVATE).getBoolean("premium", false);
        listView = findViewById(R.id.list);
        findViewById(R.id.settings_button).setOnClickListener(view -> SettingActivity.start(this));
        VolleySingleton.getInstance(this).addToRequestQueue(
                new StringRequest(VolleySingleton.WALLPAPERS_API_URL + "?action=list", this, this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume the response has not arrived and the list has no rows yet, so
        // onResponse applies the same position again after setting the adapter.
        listView.setSelection(gotoPosition);
    }

    @Override
    public void onResponse(String response) {
        // Each element of the JSON array becomes one Preview, and row i of the adapter is the tags
        // of previews[i]. The click listener captures this array, so a list position indexes it
        // directly.
        Preview[] previews = new Gson().fromJson(response, Preview[].class);
        String[] rows = new String[previews.length];
        for (int i = 0; i < previews.length; i++) rows[i] = previews[i].getTags();
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener((parent, view, position, id) ->
                PictureActivity.start(this, previews[position].getUrl(), response, position));
        listView.setSelection(gotoPosition);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Toast.makeText(this, R.string.bad_connection, Toast.LENGTH_SHORT).show();
    }
}
