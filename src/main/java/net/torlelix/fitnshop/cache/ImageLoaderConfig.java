package net.torlelix.fitnshop.cache;

import android.content.Context;

import java.io.File;

/**
 * Settings of an ImageLoader2: the name of its disk cache folder and the share of the heap its
 * memory cache may take.
 */
public class ImageLoaderConfig {

    /** The disk cache folder: under the external cache dir when there is one, else the app's. */
    public static File getCacheDir(Context context, String name) {
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        return new File(base, name);
    }

    public static class Builder {
        final Context context;
        final String name;
        float memoryCacheRatio = 0.1f;

        public Builder(Context context, String name) {
            this.context = context;
            this.name = name;
        }

        /** Ratio of the maximum heap, between 0.01 and 0.8. */
        public Builder setMemoryCacheRatio(float ratio) {
            if (ratio < 0.01f || ratio > 0.8f) {
                throw new IllegalArgumentException("ratio must be between 0.01 and 0.8");
            }
            memoryCacheRatio = ratio;
            return this;
        }

        File getCacheDir() {
            return ImageLoaderConfig.getCacheDir(context, name);
        }

        int getMemoryCacheSize() {
            return Math.round(memoryCacheRatio * Runtime.getRuntime().maxMemory() / 1024);
        }
    }
}
