/*
 * The wait loop counts callbacks, not loaders, so it ends only once as many callbacks have arrived
 * as names were given, whether each was answered from a cache or from the server.
 */
package jp.gartador.seedhair2018.network.pallet;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;

import jp.gartador.seedhair2018.RootActivityImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part, run by name (-Dtest=PalletImageExample): a RootActivityImpl asks for the images
 * named in the system property "names" (comma-separated) and prints what each callback got.
 */
@RunWith(RobolectricTestRunner.class)
public class PalletImageExample {

    @Test
    public void requestNamedImages() throws InterruptedException {
        RootActivityImpl activity = Robolectric.buildActivity(RootActivityImpl.class).setup().get();
        PalletImageLoaderCallbacks callbacks = new PalletImageLoaderCallbacks(activity);
        AtomicInteger answered = new AtomicInteger();
        callbacks.setCallback((bmp, name) -> {
            System.out.println(name + ": " + (bmp == null ? "null" : bmp.getWidth() + " x " + bmp.getHeight()));
            answered.incrementAndGet();
        });
        // With the property unset, split gives one empty name, so one request with the body
        // "name=" is made and one answer is awaited.
        String[] names = System.getProperty("names", "").split(",");
        for (String name : names) {
            callbacks.requestImage(activity, "name=" + name, name);
        }
        // The loop has no limit. If requestImage returns false, as it does without a callback, no
        // answer comes and the loop keeps waiting.
        while (answered.get() < names.length) {
            Thread.sleep(25);
            // Callbacks are posted to the main looper, which Robolectric runs only when it is
            // idled here.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
