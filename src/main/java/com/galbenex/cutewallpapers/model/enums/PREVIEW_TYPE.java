package com.galbenex.cutewallpapers.model.enums;

/** The picture variants the server serves, as the path segment of PAGES_URL. */
public enum PREVIEW_TYPE {
    orsrc
}
