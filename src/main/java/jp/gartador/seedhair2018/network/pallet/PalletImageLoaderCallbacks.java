/*
 * Serves named images to an ImageCallback. It tries the memory cache first, then a disk cache or a
 * stored Base64 copy, and otherwise starts a PalletImageLoader through the activity's
 * LoaderManager. Each network request gets an integer loader id, and imageNames and filePaths map
 * that id to the request name and a local file path. When the load finishes, deliverLoadedBitmap
 * uses those maps to identify the result, destroys the loader, caches the image under its name and
 * calls back. setCallback must come before any request, and release nulls the maps that both the
 * request and delivery methods dereference.
 */
package jp.gartador.seedhair2018.network.pallet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import jp.gartador.seedhair2018.RootActivityImpl;
import jp.gartador.seedhair2018.common.cache.MemoryImageCache;
import jp.gartador.seedhair2018.config.AppConfig;
import jp.gartador.seedhair2018.data.AppDataManager;

import org.apache.commons.lang.math.NumberUtils;

public class PalletImageLoaderCallbacks implements LoaderManager.LoaderCallbacks<Bitmap> {

    private String tag = "PalletImageData";
    /**
     * Passed into each new loader's constructor as its keepOriginalSize argument.
     */
    public boolean maintenance;
    private Context context;
    private ImageCallback callback;
    /**
     * Holds the most recently created loader; deliverLoadedBitmap reads this loader's maintenance
     * flag whichever request finished.
     */
    private PalletImageLoader loader = null;
    /**
     * Starts at 20000 and grows with each request; its value becomes the loader id and the key
     * into the maps below.
     */
    private int requestId = 20000;
    private LoaderManager loaderManager;
    private RootActivityImpl activity;
    private HashMap<Integer, String> requestUrls = new HashMap<Integer, String>();
    /**
     * Loader id to request name, which is also the cache key passed to the callback.
     */
    private HashMap<Integer, String> imageNames = new HashMap<Integer, String>();
    /**
     * Loader id to the path filesDir/storageDirectory/name, checked for a local file on delivery.
     */
    private HashMap<Integer, String> filePaths = new HashMap<Integer, String>();


    /**
     * Receives the bitmap, possibly null, with its request name, or null with "maintenance".
     */
    public interface ImageCallback {
        void onImageLoaded(Bitmap bmp, String name);
    }


    public PalletImageLoaderCallbacks(Context context) {
        this.context = context;
    }

    /**
     * BitmapFactory returns null when the bytes are not a decodable image.
     */
    private Bitmap decodeBase64(String input) {
        // Malformed Base64 makes Base64.decode throw IllegalArgumentException rather than return
        // null.
        byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    /**
     * Drops the context, activity, callback and id maps.
     */
    public void release() {
        this.context = null;
        this.activity = null;
        this.callback = null;
        if (requestUrls != null) {
            requestUrls.clear();
            requestUrls = null;
        }
        if (imageNames != null) {
            imageNames.clear();
            imageNames = null;
        }
        if (filePaths != null) {
            filePaths.clear();
            filePaths = null;
        }
    }

    /**
     * The loader is destroyed before anything else, including when no callback is set. After that,
     * "request_map" results go straight to the callback without the maintenance check or caching.
     * A set maintenance flag sends null with "maintenance". All other results go through the
     * local-file and caching steps.
     */
    public void deliverLoadedBitmap(Loader<Bitmap> loader, Bitmap bitmap) {
        loaderManager.destroyLoader(loader.getId());
        if (callback == null) {
            return;
        }
        // Every id reaching here was registered by a request method, so info is expected to be
        // non-null before equals is called.
        String info = imageNames.get(loader.getId());
        String fname = filePaths.get(loader.getId());
        if (info.equals("request_map")) {
            callback.onImageLoaded(bitmap, info);
            return;
        }
        if (this.loader != null && this.loader.maintenance) {
            callback.onImageLoaded(null, "maintenance");
            return;
        }
        Bitmap linkIcon = null;
        // A file existing at the request's path causes the timeline link icon to be loaded from
        // the app data directory, and the file to be deleted.
        if (fname != null) {
            File file = new File(fname);
            if (file.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // This decode only fills options with bounds; it allocates no bitmap.
                options.inJustDecodeBounds = true;
                options.inDensity = context.getResources().getDisplayMetrics().densityDpi;
                options.inScaled = true;
                options.inSampleSize = 1;
                BitmapFactory.decodeFile(fname, options);

                // A local file for this request means the timeline link icon is answered instead
                linkIcon = BitmapFactory.decodeFile(new File(AppDataManager.getInstance(activity.getApplicationContext()).getDataDirectory() + "history" + "/timeline_icon_link.png").getAbsolutePath());

                // Deleting the file means a later delivery for the same name will not load the
                // icon again unless the file is recreated.
                file.delete();
            }
        }
        if (bitmap != null) {
            Log.d("checkImageHeader", "PALLET-image: onLoadFinished: url: " + info + "\n bitmap info:\n width:" + bitmap.getWidth() + "\n height:" + bitmap.getHeight() + "\n height:" + bitmap.getConfig());
        }

        // The downloaded bitmap is cached when present; the link icon is cached only when the
        // download yielded null. A FileNotFoundException from the disk cache is ignored, and the
        // memory entry stays.
        try {
            if (bitmap != null) {
                Log.d("checkImageHeader", "PALLET-image: onLoadFinished:: save image to disk cache follow arg1 -- info: "+info);
                // Memory and disk entries are both keyed by the request name.
                MemoryImageCache.put(info, bitmap);
                activity.diskCache.put(info, bitmap);
            } else {
                if (linkIcon != null) {
                    Log.d("checkImageHeader", "PALLET-image: onLoadFinished:: save image to disk cache follow arg1 but bmp condition -- info: "+info);
                    MemoryImageCache.put(info, linkIcon);
                    activity.diskCache.put(info, linkIcon);
                }
            }
        } catch (FileNotFoundException e) {
        }

        // The callback gets the link icon whenever one was loaded, even when a downloaded bitmap
        // was the one cached.
        if (linkIcon != null) {
            Log.d("checkImageHeader", "PALLET-image: onLoadFinished:: response bmp: " + info);
            callback.onImageLoaded(linkIcon, info);
        } else {
            Log.d("checkImageHeader", "PALLET-image: onLoadFinished:: response arg1: " + info);
            callback.onImageLoaded(bitmap, info);
        }

    }

    /**
     * Must be set before requesting, because the request methods return false while it is null.
     */
    public void setCallback(ImageCallback callback) {
        this.callback = callback;
    }

    /**
     * Same as requestImageCached with the caches consulted.
     */
    public boolean requestImage(FragmentActivity activity, String request_str, String info) {
        return requestImageCached(activity, request_str, info, false);
    }

    public boolean requestImageWithContext(FragmentActivity activity, String request_str, String info, Context context) {
        return requestImageCachedWithContext(activity, request_str, info, false, context);
    }

    /**
     * activity is cast to RootActivityImpl before the null check, so it must be that type. Returns
     * true when the image is served from a cache, with the callback already called synchronously,
     * or when a loader is started. Returns false for a null activity, a null callback, or an empty
     * request_str.
     */
    public boolean requestImageCached(FragmentActivity activity, String request_str, String info, boolean nocache) {
        this.activity = (RootActivityImpl) activity;
        if (activity == null) {
            return false;
        }

        if (callback == null) {
            return false;
        }

        try {
            Log.d("checkImageHeader", "PALLET-image: try{");
            // With nocache true both caches are skipped and the image is always downloaded.
            if (!nocache) {
                if (MemoryImageCache.contains(info)) {
                    Log.d("checkImageHeader", "PALLET-image: --have image on memory cache--");
                    Bitmap bmp = MemoryImageCache.get(info);
                    callback.onImageLoaded(bmp, info);
                    return true;
                }else{
                    Log.d("checkImageHeader", "PALLET-image: have no image on memory cache -- info: "+info);

                    // A NullPointerException or IOException during either cache lookup is
                    // swallowed and the request falls through to the network.
                    if (this.activity.diskCache.get(info) != null) {
                        Log.d("checkImageHeader", "PALLET-image: have no image on memory cache - work on disk cache");
                        Bitmap bmp = this.activity.diskCache.get(info);
                        callback.onImageLoaded(bmp, info);
                        return true;
                    }
                }
            }
        } catch (NullPointerException e) {
        } catch (IOException e) {
        }


        Log.d("checkImageHeader", "PALLET-image: plan request to get image: "+info);
        String allocation_url = AppConfig.getInstance().getServerUrl() + AppConfig.getInstance().getImageApiPath();
        // This check follows the cache lookups, so a cached image is served even without a request
        // string.
        if (request_str == null || request_str.isEmpty()) {
            return false;
        }

        String sub_directory = AppConfig.getInstance().getStorageDirectoryName();
        // The path is built from the constructor's context; deliverLoadedBitmap later checks for a
        // file at this path.
        String extDir = context.getApplicationContext().getFilesDir() + "/" + sub_directory;
        String fname = extDir + "/" + info;

        Bundle bundle = new Bundle();
        bundle.putString("url", allocation_url);
        bundle.putString("params", request_str);

        // Example: from 20000, info "15" gives id 20015, then "abc" gives 20016, then "15" again
        // gives 20031.
        if (!info.equals("StampPlus") && NumberUtils.isNumber(info)) {
            requestId += Integer.valueOf(info);
        } else {
            requestId ++;
        }

        // Kept so deliverLoadedBitmap can destroy the loader. A fresh id makes initLoader create a
        // new loader through onCreateLoader.
        loaderManager = activity.getSupportLoaderManager();
        activity.getSupportLoaderManager().initLoader(requestId, bundle, this);

        // Both maps use the id just given to initLoader, which is the id onLoadFinished reports.
        imageNames.put(requestId, info);
        filePaths.put(requestId, fname);
        return true;
    }

    /**
     * Differs from requestImageCached in using the stored Base64 copy from AppDataManager, read
     * via the context argument, instead of the disk cache. The file path still uses the
     * constructor's context, and only NullPointerException is caught.
     */
    public boolean requestImageCachedWithContext(FragmentActivity activity, String request_str, String info, boolean nocache, Context context) {
        this.activity = (RootActivityImpl) activity;
        if (activity == null) {
            return false;
        }

        if (callback == null) {
            return false;
        }

        try {
            Log.d("checkImageHeader", "PALLET-image: try{");
            if (!nocache) {
                if (MemoryImageCache.contains(info)) {
                    Log.d("checkImageHeader", "PALLET-image: --have image on memory cache--");
                    Bitmap bmp = MemoryImageCache.get(info);
                    callback.onImageLoaded(bmp, info);
                    return true;
                }else{
                    Log.d("checkImageHeader", "PALLET-image: have no image on memory cache -- info: "+info);

                    String base64Bitmap = AppDataManager.getInstance(context).getImageBase64(info);

                    // An empty string falls through to the network. A null one throws
                    // NullPointerException, which is caught and also leads to the network. A
                    // non-decodable string still returns true with a null bitmap.
                    if(!base64Bitmap.isEmpty()) {
                        Bitmap bmp = decodeBase64(base64Bitmap);
                        callback.onImageLoaded(bmp, info);
                        return true;
                    }
                }
            }
        } catch (NullPointerException e) {
        }


        Log.d("checkImageHeader", "PALLET-image: plan request to get image: "+info);
        String allocation_url = AppConfig.getInstance().getServerUrl() + AppConfig.getInstance().getImageApiPath();
        if (request_str == null || request_str.isEmpty()) {
            return false;
        }

        String sub_directory = AppConfig.getInstance().getStorageDirectoryName();
        String extDir = this.context.getApplicationContext().getFilesDir() + "/" + sub_directory;
        String fname = extDir + "/" + info;

        Bundle bundle = new Bundle();
        bundle.putString("url", allocation_url);
        bundle.putString("params", request_str);

        if (!info.equals("StampPlus") && NumberUtils.isNumber(info)) {
            requestId += Integer.valueOf(info);
        } else {
            requestId ++;
        }

        loaderManager = activity.getSupportLoaderManager();
        activity.getSupportLoaderManager().initLoader(requestId, bundle, this);

        imageNames.put(requestId, info);
        filePaths.put(requestId, fname);
        return true;
    }

    @Override
    protected void finalize() throws Throwable {

        super.finalize();
    }


    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
        Loader<Bitmap> loader = null;
        if (args != null) {
            String username = AppConfig.getInstance().getBasicAuthUser();
            String password = AppConfig.getInstance().getBasicAuthPassword();
            String url = args.getString("url");
            String params = "";
            if (args.containsKey("params")) {
                params = args.getString("params");
            }
            this.loader = new PalletImageLoader(context, url ,params, username, password, maintenance);
            loader = this.loader;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Bitmap> loader, Bitmap data) {
        // deliverLoadedBitmap destroys this loader, so each id delivers once.
        deliverLoadedBitmap(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {

    }
}
