/*
 * A fragment activity that, in onCreate, creates its disk image cache in an images folder under
 * the app's cache directory; diskCache stays null until onCreate has run.
 */
package jp.gartador.seedhair2018;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import java.io.File;

import jp.gartador.seedhair2018.common.cache.DiskImageCache;

/**
 * The app's screen base: it holds the disk cache that the image loaders read and fill.
 */
public class RootActivityImpl extends FragmentActivity {

    public DiskImageCache diskCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        diskCache = new DiskImageCache(new File(getCacheDir(), "images"));
    }
}
