/*
 * Keeps one manager bound to the application context and reads app-private storage through it: the
 * absolute path of the files directory, and strings kept in the image_base64 preferences.
 */
package jp.gartador.seedhair2018.data;

import android.content.Context;

/**
 * The app's own stored data: its files folder and the Base64 images kept in its preferences.
 */
public class AppDataManager {

    private static AppDataManager instance;
    private final Context context;

    private AppDataManager(Context context) {
        this.context = context;
    }

    public static synchronized AppDataManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        // The manager is rebuilt whenever a different application context is passed, so it never
        // reads through a stale one. Holding the application context instead of the caller's keeps
        // no activity alive.
        if (instance == null || instance.context != application) {
            instance = new AppDataManager(application);
        }
        return instance;
    }

    /** The app's files folder, ending in a slash. */
    public String getDataDirectory() {
        return context.getFilesDir().getAbsolutePath() + "/";
    }

    /** The Base64 image kept under the name, "" when there is none. */
    public String getImageBase64(String name) {
        // The name is the preference key. A stored value is returned as it is, still Base64 and
        // not decoded.
        return context.getSharedPreferences("image_base64", Context.MODE_PRIVATE).getString(name, "");
    }
}
