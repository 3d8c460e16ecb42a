package com.lorsavex.ems.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.lorsavex.ems.EmsApp;
import com.lorsavex.ems.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ImageUtils {


    /**
     * Method to init the image loader library
     *
     * @param context context used to build the loader configuration
     */
    public static ImageLoader initImageloader(Context context) {
        // Configures the singleton only once; later calls return it unchanged, so a different
        // context has no effect after the first call.
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            // Init imageLoader
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                    .build();
            imageLoader.init(config);
        }
        return imageLoader;
    }

    /**
     * This method creates the image loader options with RGB_565 bitmaps and disk and memory cache
     *
     * @return the display options
     */
    public static DisplayImageOptions optionsFadeImageLoader() {
        // RGB_565 uses half the memory of ARGB_8888 but has no alpha, so transparent images lose
        // their transparency.
        return new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(false)
                .cacheOnDisk(true).cacheInMemory(true).build();

    }

    /**
     * This method creates the image loader options for profile images, showing the default user image on failure
     *
     * @return the display options
     */
    public static DisplayImageOptions optionsProfileImageLoader() {
        return new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(false)
                .cacheOnDisk(true).cacheInMemory(true).showImageOnFail(R.drawable.img_user_default).build();

    }


    /**
     * Method to get drawable ID from drawable name
     *
     * @param name    name of the drwable resource
     * @param context context of the application
     * @return resource ID
     */
    public static int getImageIdByName(String name, Context context) {
        // Returns 0 when no drawable with that name exists in the app package.
        return context.getResources().getIdentifier(name, "drawable",
                context.getPackageName());
    }


    /**
     * This method loads the full image async and places it on the view.
     *
     * @param imageView target view
     * @param image     drawable resource ID
     */
    public static void loadImageFromDrawable(final ImageView imageView, int image) {
        EmsApp.getInstance().getmImageLoader()
                .displayImage("drawable://" + Integer.toString(image), imageView, EmsApp.getInstance().getmImageLoaderOptions(),
                        null, (imageUri, view, current, total) -> {
                        });
    }

    /**
     * This method loads the full image async and places it on the view.
     *
     * @param imageView target view
     * @param image     image URL
     */
    public static void loadImageFromUrl(final ImageView imageView, String image) {
        EmsApp.getInstance().getmImageLoader()
                .displayImage(image, imageView, EmsApp.getInstance().getmImageLoaderOptions(),
                        null, (imageUri, view, current, total) -> {
                        });
    }

    /**
     * This method loads the full image async and places it on the view.
     *
     * @param imageView target view
     * @param image     image URL
     */
    public static void loadImageProfileFromUrl(final ImageView imageView, String image) {
        // Uses the profile options, so a failed load shows the default user image.
        EmsApp.getInstance().getmImageLoader()
                .displayImage(image, imageView, EmsApp.getInstance().getmImageLoaderProfileOptions(),
                        null, (imageUri, view, current, total) -> {
                        });
    }
}
