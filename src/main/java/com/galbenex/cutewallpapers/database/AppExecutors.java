package com.galbenex.cutewallpapers.database;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Runs the database queries off the main thread, one at a time. */
public class AppExecutors {
    private static final AppExecutors INSTANCE = new AppExecutors();
    private final Executor diskIO = Executors.newSingleThreadExecutor();

    public static AppExecutors getInstance() {
        return INSTANCE;
    }

    public Executor diskIO() {
        return diskIO;
    }
}
