package com.galbenex.cutewallpapers.activities;

import androidx.appcompat.app.AppCompatActivity;

/** The favourites screen: only its remembered position, which PictureActivity lowers on a removal. */
public class FavouritesActivity extends AppCompatActivity {
    public static int gotoPosition = 0;
}
