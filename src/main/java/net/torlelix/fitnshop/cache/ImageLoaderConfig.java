package net.torlelix.fitnshop.cache;

import android.content.Context;

import java.io.File;

/**
 * Settings of an image loader: its cache folder name and the share of the heap its memory cache
 * may take.
 */
public class ImageLoaderConfig {

    /** The disk-cache folder of this name: in the external cache dir, else in the app's cache dir. */
    public static File getCacheDir(Context context, String name) {
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        return new File(cacheDir, name);
    }

    public static class Builder {
        public final Context context;
        public final String name;
        public float memoryCacheRatio = 0.1f;

        public Builder(Context context, String name) {
            this.context = context;
            this.name = name;
        }

        /** Share (0..1) of the heap for the memory cache. */
        public Builder setMemoryCacheRatio(float ratio) {
            this.memoryCacheRatio = ratio;
            return this;
        }
    }
}
