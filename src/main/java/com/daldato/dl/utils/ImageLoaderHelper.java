/*
 * Wraps universal-image-loader's process-wide ImageLoader in a lazily created helper. The first
 * getInstance call configures the loader, unless it was already initialised, with the application
 * context and memory-and-disk caching as the default display options. Later calls reuse the same
 * helper. displayImage and loadImage pass straight to the loader, so getInstance must run before
 * either.
 */
package com.daldato.dl.utils;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * The SDK's image loading, through universal-image-loader, set going on first use.
 */
public class ImageLoaderHelper {
    private static ImageLoaderHelper instance;

    private final ImageLoader imageLoader = ImageLoader.getInstance();

    private ImageLoaderHelper(Context context) {
        // The loader is shared by the whole process, so a loader the host already initialised
        // keeps its own configuration.
        if (!imageLoader.isInited()) {
            // The application context keeps the loader from holding on to whatever activity was
            // passed in.
            imageLoader.init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .defaultDisplayImageOptions(getDefaultOptions()).build());
        }
    }

    /**
     * Synchronized, so two racing first calls cannot build two helpers; the context passed on any
     * later call is ignored.
     */
    public static synchronized ImageLoaderHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoaderHelper(context);
        }
        return instance;
    }

    /** Kept in memory and on disk, so a prefetched image shows at once. */
    public static DisplayImageOptions getDefaultOptions() {
        return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
    }

    public void displayImage(String url, ImageView view, DisplayImageOptions options) {
        imageLoader.displayImage(url, view, options);
    }

    public void loadImage(String url, DisplayImageOptions options, ImageLoadingListener listener) {
        imageLoader.loadImage(url, options, listener);
    }
}
