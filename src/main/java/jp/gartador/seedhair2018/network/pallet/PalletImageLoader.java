/*
 * Downloads one image per load on a background thread and hands it back to the loader framework as
 * a Bitmap. The constructor stores the URL, POST body and Basic-auth credentials, and records the
 * display size. fetchBitmap chooses a path by URL prefix. Plain "http:" URLs are POSTed once and
 * decoded at full size. Every other URL gets Basic auth and a bounds-only decode that picks a
 * power-of-two sample size from the screen width, then a second identical request whose bytes are
 * decoded with that sample size.
 */
package jp.gartador.seedhair2018.network.pallet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import androidx.loader.content.AsyncTaskLoader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class PalletImageLoader extends AsyncTaskLoader<Bitmap> {
    private final String tag = "PalletImageLoader";
    private String url;
    private String requestBody;
    private String username;
    private String password;
    /**
     * Display width in pixels at construction time; the authenticated branch compares the image
     * width against it to choose inSampleSize.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Reset to false at the start of every fetchBitmap; PalletImageLoaderCallbacks reads it after
     * a load finishes.
     */
    public boolean maintenance;
    /**
     * When true, the authenticated branch skips downsampling and decodes at full resolution.
     */
    public boolean keepOriginalSize = false;

    public PalletImageLoader(Context context, String request_url, String request_body, String user_name, String pass_word, boolean keepOriginalSize) {
        super(context);
        this.keepOriginalSize = keepOriginalSize;
        url = request_url;
        requestBody = request_body;
        username = user_name;
        password = pass_word;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();

        // Display.getSize only exists from API 13 (HONEYCOMB_MR2), so older devices use the
        // deprecated getWidth/getHeight.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
            screenWidth = disp.getWidth();
            screenHeight = disp.getHeight();
        }else{
            Point size = new Point();
            disp.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        }
    }

    /**
     * MalformedURLException and IOException are swallowed, so the method returns whatever bitmap
     * was decoded before the failure, or null if none was. An OutOfMemoryError forces null.
     */
    public Bitmap fetchBitmap() {
        maintenance = false;
        Bitmap bitmap = null;
        StringBuilder builder = null;
        HttpURLConnection connection1 = null;
        HttpsURLConnection connection2 = null;

        try {
            // The staticmap prefix also starts with "http:", so every http URL takes this
            // unauthenticated branch. Any other URL is opened as an HttpsURLConnection.
            if (url.startsWith("http://maps.google.com/maps/api/staticmap") || url.startsWith("http:")) {
                connection1 = (HttpURLConnection) new URL(url).openConnection();
                connection1.setRequestMethod("POST");
                connection1.setDoOutput(true);
                connection1.setConnectTimeout(10000);
                connection1.setReadTimeout(10000);
                connection1.setUseCaches(true);
                // The body is written only when it is non-null and non-empty; otherwise no output
                // stream is opened.
                if (requestBody != null && !requestBody.isEmpty() && !requestBody.equals("")) {
                    OutputStream os = connection1.getOutputStream();
                    os.write(requestBody.getBytes());
                    os.flush();
                    os.close();
                }

                InputStream is = connection1.getInputStream();
                InputStream buffer = new BufferedInputStream(is);
                bitmap = BitmapFactory.decodeStream(buffer);
                // After the decode, any bytes left on the raw stream are read as text into
                // builder. That text is only trimmed in finally and is not part of the result.
                InputStreamReader reader = new InputStreamReader(is);
                builder = new StringBuilder();
                char[] array = new char[1024];
                while (true) {
                    int len = reader.read(array);
                    if (len < 0) {
                        break;
                    }
                    builder.append(array, 0, len);
                }

            }else {
                connection2 = (HttpsURLConnection) new URL(url).openConnection();
                connection2.setRequestMethod("POST");
                connection2.setDoOutput(true);
                connection2.setConnectTimeout(10000);
                connection2.setReadTimeout(10000);
                connection2.setUseCaches(true);

                // Credentials are joined as "user:password" and Base64-encoded without line
                // breaks, as the HTTP Basic scheme expects.
                String auth = Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
                connection2.setRequestProperty("Authorization", "Basic " + auth);
                // This branch has no null check, so requestBody must be non-null here; an empty
                // body sends no payload.
                if (!requestBody.isEmpty()) { // for POST method
                    if (!requestBody.equals("")) {
                        OutputStream os = connection2.getOutputStream();
                        os.write(requestBody.getBytes());
                        os.flush();
                        os.close();
                    }
                }
                InputStream is = connection2.getInputStream();
                InputStream buffer = new BufferedInputStream(is);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode reads just the image header into outWidth/outHeight and
                // allocates no pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(buffer, null, options);

                int imageWidth = options.outWidth;


                if (!keepOriginalSize) {
                    // Example: a 3000 px wide image on a 1080 px screen gives a rate of about
                    // 2.78. The loop sets inSampleSize to 2, then i becomes 4 > 2.78 and the loop
                    // stops, so the image decodes at 1500 px. A rate of exactly 2 is not > 2, so
                    // it decodes at full size.
                    float imageRate = (float) imageWidth / (float) screenWidth;

                    if (imageRate > 2) {
                        for (int i = 2; i <= imageRate; i *= 2) {
                            options.inSampleSize = i;
                        }
                    }
                }
                // Switched back so the second decode allocates pixels while keeping the chosen
                // inSampleSize.
                options.inJustDecodeBounds = false;
                is.close();


                // The bounds pass consumed the stream, so the image is requested again
                connection2 = (HttpsURLConnection) new URL(url).openConnection();
                connection2.setRequestMethod("POST");
                connection2.setDoOutput(true);
                connection2.setConnectTimeout(10000);
                connection2.setReadTimeout(10000);
                connection2.setUseCaches(true);

                connection2.setRequestProperty("Authorization", "Basic " +  auth);
                if (!requestBody.isEmpty()) { // for POST method
                    if (!requestBody.equals("")) {
                        OutputStream os = connection2.getOutputStream();
                        os.write(requestBody.getBytes());
                        os.flush();
                        os.close();
                    }
                }

                // The whole second response is buffered in 1 KB chunks so decodeByteArray receives
                // the complete image in one array.
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                is = connection2.getInputStream();

                byte[] readBuffer = new byte[1024];
                byte[] imageBytes = null;


                try {
                    int n;
                    while (-1 != (n = is.read(readBuffer))) {
                        output.write(readBuffer, 0, n);
                    }
                    imageBytes = output.toByteArray();
                } finally {
                    output.close();
                }
                // Returns null if the bytes are not a decodable image.
                bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);



            }
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        }
        catch (OutOfMemoryError e){
            // An oversized image that exhausts memory yields a null result instead of crashing the
            // loader thread.
            bitmap = null;
        }
        finally {
            if (builder != null) {
                builder.trimToSize();
            }

            if (connection1 != null) {
                connection1.disconnect();
            }

            // On the authenticated branch this variable holds the second request's connection by
            // now.
            if (connection2 != null) {
                connection2.disconnect();
            }
        }

        return bitmap;
    }

    @Override
    public Bitmap loadInBackground() {
        // Runs on the loader's worker thread, off the main thread.
        return fetchBitmap();

    }

    public void deliverBitmap(Bitmap bmp) {
        super.deliverResult(bmp);
    }

    @Override
    public void deliverResult(Bitmap data) {
        // Results are routed through deliverBitmap to the superclass, which passes them to the
        // registered LoaderCallbacks.
        deliverBitmap(data);
    }

    @Override
    public void onStartLoading() {
        // The loader keeps no previous result, so each start triggers a fresh download.
        forceLoad();
    }

    @Override
    public void onStopLoading() {
        // Requests cancellation of any load in progress.
        cancelLoad();
    }

    @Override
    public void onReset() {
        super.onReset();
    }

}
