/*
 * A static store shared by every caller in the process, so an entry put by one loader is seen by
 * all of them for as long as it stays cached.
 */
package jp.gartador.seedhair2018.common.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Images of this process by name, the least recently used dropped first past an eighth of the
 * heap.
 */
public class MemoryImageCache {

    /**
     * Sizes are counted in kilobytes. With a 256 MB maximum heap, the limit is 262144 / 8 = 32768
     * KB, and a 320 x 16 ARGB bitmap costs 320 * 16 * 4 / 1024 = 20 KB.
     */
    private static final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String name, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };

    /** A null name or bitmap keeps nothing. */
    public static void put(String name, Bitmap bitmap) {
        if (name != null && bitmap != null) {
            cache.put(name, bitmap);
        }
    }

    public static Bitmap get(String name) {
        return cache.get(name);
    }

    public static boolean contains(String name) {
        // Only true while the entry is still cached. The lookup also marks the entry as recently
        // used.
        return get(name) != null;
    }
}
