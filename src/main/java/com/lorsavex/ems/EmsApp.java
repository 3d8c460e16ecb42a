package com.lorsavex.ems;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.lorsavex.ems.utils.ImageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The application: the analytics tracker and the image loader the screens share.
 */
public class EmsApp extends Application {

    private static EmsApp instance;

    private Tracker mTracker;
    private ImageLoader mImageLoader;
    private DisplayImageOptions mImageLoaderOptions;
    private DisplayImageOptions mImageLoaderProfileOptions;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mImageLoader = ImageUtils.initImageloader(this);
        mImageLoaderOptions = ImageUtils.optionsFadeImageLoader();
        mImageLoaderProfileOptions = ImageUtils.optionsProfileImageLoader();
    }

    public static EmsApp getInstance() {
        return instance;
    }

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
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
