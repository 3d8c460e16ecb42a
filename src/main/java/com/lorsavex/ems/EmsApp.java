/*
 * Builds, once per process, the image loader with its two display option sets, the shared vest
 * model and the UDP server that is built over that model. It then publishes itself through a
 * static field so screens can reach these objects through the static getters. The analytics
 * tracker is made lazily on first request. isTablet classifies a screen by its configured size
 * bucket.
 */
package com.lorsavex.ems;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.lorsavex.ems.server.ServerAppModel;
import com.lorsavex.ems.server.UDPServer;
import com.lorsavex.ems.utils.ImageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The application: the analytics tracker, the image loader and the vest server the screens share.
 */
public class EmsApp extends Application {

    private static EmsApp instance;

    private Tracker mTracker;
    private ImageLoader mImageLoader;
    private DisplayImageOptions mImageLoaderOptions;
    private DisplayImageOptions mImageLoaderProfileOptions;
    private ServerAppModel data;
    private UDPServer server;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before anything calls getInstance, getData or getServer; the static getters
        // dereference it and would throw a NullPointerException if called before onCreate.
        instance = this;
        mImageLoader = ImageUtils.initImageloader(this);
        mImageLoaderOptions = ImageUtils.optionsFadeImageLoader();
        mImageLoaderProfileOptions = ImageUtils.optionsProfileImageLoader();
        // The model is created first and handed to the server, so getData and the server work on
        // the same object.
        server = new UDPServer(this, data = new ServerAppModel());
    }

    public static EmsApp getInstance() {
        return instance;
    }

    public static ServerAppModel getData() {
        return instance.data;
    }

    public static UDPServer getServer() {
        return instance.server;
    }

    /**
     * Synchronized so that two threads asking at once get one tracker rather than two.
     */
    public synchronized Tracker getTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        }
        return mTracker;
    }

    public ImageLoader getmImageLoader() {
        return mImageLoader;
    }

    public DisplayImageOptions getmImageLoaderOptions() {
        return mImageLoaderOptions;
    }

    public DisplayImageOptions getmImageLoaderProfileOptions() {
        return mImageLoaderProfileOptions;
    }

    public static boolean isTablet(Context context) {
        // Masks out only the size bits and compares them, so large and xlarge screens count as
        // tablets while small and normal ones don't.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
