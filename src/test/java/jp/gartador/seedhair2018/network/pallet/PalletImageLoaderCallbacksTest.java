/*
 * Each test builds a fresh activity and callbacks whose single callback records every delivered
 * name and bitmap in order. It then asserts on those lists, on the server's request count and on
 * the caches. Network loads deliver through the main looper, so tests must call awaitLoaders
 * before checking them. Cache hits are delivered synchronously inside the request call.
 */
package jp.gartador.seedhair2018.network.pallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;

import jp.gartador.seedhair2018.RootActivityImpl;
import jp.gartador.seedhair2018.config.AppConfig;
import jp.gartador.seedhair2018.data.AppDataManager;
import okhttp3.Credentials;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What PalletImageLoaderCallbacks does on a RootActivityImpl, against an https test server that
 * answers every request with a 1280 px wide PNG unless a test queues another answer.
 */
@RunWith(RobolectricTestRunner.class)
public class PalletImageLoaderCallbacksTest {

    /**
     * One localhost certificate shared by all tests: the server presents it and the client trusts
     * it.
     */
    private static final HeldCertificate LOCALHOST =
            new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();

    private final MockWebServer server = new MockWebServer();
    private final List<String> names = new ArrayList<>();
    private final List<Bitmap> bitmaps = new ArrayList<>();
    private RootActivityImpl activity;
    private PalletImageLoaderCallbacks callbacks;

    @Before
    public void setUp() throws IOException {
        // Sets the process-wide default socket factory so that HttpsURLConnection accepts the test
        // certificate. tearDown does not reset it.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(LOCALHOST.certificate()).build().sslSocketFactory());
        // false: the server is not a tunnel proxy.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(LOCALHOST).build()
                .sslSocketFactory(), false);
        ((QueueDispatcher) server.getDispatcher()).setFailFast(image(1280));
        server.start();
        // AppConfig reads this on every call, so it must be set before any request is made.
        System.setProperty("server_url", "https://localhost:" + server.getPort());
        activity = Robolectric.buildActivity(RootActivityImpl.class).setup().get();
        callbacks = new PalletImageLoaderCallbacks(activity);
        callbacks.setCallback((bmp, name) -> {
            names.add(name);
            bitmaps.add(bmp);
        });
    }

    @After
    public void tearDown() throws IOException {
        // Cleared so that later tests see the file's server_url again.
        System.clearProperty("server_url");
        server.shutdown();
    }

    private static byte[] png(int width) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A black RGB image 16 px high; the tests vary and assert only the width.
        ImageIO.write(new BufferedImage(width, 16, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static MockResponse image(int width) throws IOException {
        return new MockResponse().setBody(new Buffer().write(png(width)));
    }

    /** Idles the main looper until every started loader has delivered. */
    private void awaitLoaders() throws InterruptedException {
        // Waits for at most 400 polls of 25 ms, about 10 seconds. A hung loader then ends the
        // wait, and the asserts fail instead of the test hanging.
        for (int i = 0; i < 400 && activity.getSupportLoaderManager().hasRunningLoaders(); i++) {
            Thread.sleep(25);
            // Runs the work posted to the main thread, which is how finished loads reach the
            // callback.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void fetchesByNameOverHttpsWithBasicAuthDownsampledAndKeepsIt() throws Exception {
        // true means the request was accepted.
        assertTrue(callbacks.requestImage(activity, "name=fetched", "fetched"));
        awaitLoaders();

        assertEquals(Arrays.asList("fetched"), names);
        // The 1280 px PNG arrives as a 320 px bitmap, a quarter of its width.
        assertEquals(320, bitmaps.get(0).getWidth());
        // One fetch makes two requests to the server; only the first one is inspected below.
        assertEquals(2, server.getRequestCount());
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals(AppConfig.getInstance().getImageApiPath(), request.getPath());
        assertEquals("name=fetched", request.getBody().readUtf8());
        assertEquals(Credentials.basic(AppConfig.getInstance().getBasicAuthUser(),
                AppConfig.getInstance().getBasicAuthPassword()), request.getHeader("Authorization"));
        // The downsampled bitmap, not the original, is the one kept on disk.
        assertEquals(320, activity.diskCache.get("fetched").getWidth());
    }

    @Test
    public void servesMemoryThenDiskCacheWithoutNetwork() throws Exception {
        callbacks.requestImage(activity, "name=remembered", "remembered");
        awaitLoaders();
        // Answered from the memory cache during the call, with the same Bitmap object, so no
        // awaitLoaders is needed.
        assertTrue(callbacks.requestImage(activity, "name=remembered", "remembered"));
        assertSame(bitmaps.get(0), bitmaps.get(1));

        // Stored straight on disk under a new name, so only the disk cache can answer the next
        // request.
        activity.diskCache.put("on-disk", bitmaps.get(0));
        assertTrue(callbacks.requestImage(activity, "name=on-disk", "on-disk"));
        assertEquals(Arrays.asList("remembered", "remembered", "on-disk"), names);
        assertEquals(320, bitmaps.get(2).getWidth());
        // Still only the two requests of the first fetch: neither cache hit reached the server.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void refetchSkipsBothCaches() throws Exception {
        callbacks.requestImage(activity, "name=again", "again");
        awaitLoaders();
        // true forces a fetch even though the name is cached in memory and on disk. The fetch adds
        // two requests, bringing the count to 4.
        assertTrue(callbacks.requestImageCached(activity, "name=again", "again", true));
        awaitLoaders();

        assertEquals(Arrays.asList("again", "again"), names);
        assertEquals(4, server.getRequestCount());
    }

    @Test
    public void withContextServesMemoryThenBase64ThenServer() throws Exception {
        // commit writes synchronously, so the value can be read at once.
        activity.getSharedPreferences("image_base64", Context.MODE_PRIVATE).edit()
                .putString("stored", Base64.encodeToString(png(24), Base64.DEFAULT)).commit();
        // Answered during the call from the Base64 preference, at the stored 24 px width without
        // downsampling, and with no request.
        assertTrue(callbacks.requestImageWithContext(activity, "name=stored", "stored", activity));
        assertEquals(24, bitmaps.get(0).getWidth());
        assertEquals(0, server.getRequestCount());

        callbacks.requestImageWithContext(activity, "name=unstored", "unstored", activity);
        awaitLoaders();
        // false means the fetch is not forced, so the memory cache answers with the same object
        // the previous fetch delivered.
        callbacks.requestImageCachedWithContext(activity, "name=unstored", "unstored", false, activity);

        assertEquals(Arrays.asList("stored", "unstored", "unstored"), names);
        assertSame(bitmaps.get(1), bitmaps.get(2));
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void mapImageIsDeliveredButNeverCached() throws Exception {
        // Under the key request_map nothing is kept: the repeat goes to the server again (4
        // requests in all), and the disk cache stays empty.
        callbacks.requestImage(activity, "name=map", "request_map");
        awaitLoaders();
        callbacks.requestImage(activity, "name=map", "request_map");
        awaitLoaders();

        assertEquals(Arrays.asList("request_map", "request_map"), names);
        assertNotNull(bitmaps.get(1));
        assertEquals(4, server.getRequestCount());
        assertNull(activity.diskCache.get("request_map"));
    }

    @Test
    public void localFileMarkerAnswersTheLinkIconAndIsRemoved() throws Exception {
        // A file named like the image, under the configured storage directory in the files folder,
        // acts as a marker for that name.
        File marker = new File(activity.getFilesDir(),
                AppConfig.getInstance().getStorageDirectoryName() + "/marked");
        File icon = new File(AppDataManager.getInstance(activity).getDataDirectory()
                + "history/timeline_icon_link.png");
        marker.getParentFile().mkdirs();
        icon.getParentFile().mkdirs();
        // The marker's own content is not what gets delivered.
        Files.write(marker.toPath(), png(1280));
        Files.write(icon.toPath(), png(8));

        callbacks.requestImage(activity, "name=marked", "marked");
        awaitLoaders();

        assertEquals(Arrays.asList("marked"), names);
        // The 8 px link icon is delivered instead of the server's 1280 px image, and the marker is
        // deleted.
        assertEquals(8, bitmaps.get(0).getWidth());
        assertFalse(marker.exists());

        // With no image from the server, the icon is what the caches keep for the name.
        server.enqueue(new MockResponse().setResponseCode(500));
        // A marker for a name that the server answers with 500.
        Files.write(new File(marker.getParentFile(), "unanswered").toPath(), png(1280));
        callbacks.requestImage(activity, "name=unanswered", "unanswered");
        awaitLoaders();
        // Answered during the call from the memory cache, which kept the icon.
        callbacks.requestImage(activity, "name=unanswered", "unanswered");
        assertEquals(Arrays.asList("marked", "unanswered", "unanswered"), names);
        assertEquals(8, bitmaps.get(1).getWidth());
        assertSame(bitmaps.get(1), bitmaps.get(2));
    }

    @Test
    public void maintenanceKeepsTheOriginalSize() throws Exception {
        // With maintenance set, no downsampling happens, so the 1280 px PNG arrives at full width.
        callbacks.maintenance = true;
        callbacks.requestImage(activity, "name=full", "full");
        awaitLoaders();

        assertEquals(1280, bitmaps.get(0).getWidth());
    }

    @Test
    public void plainHttpPostsWithoutAuthAtFullSize() throws Exception {
        // A plain http server with no default answer, so every request needs its own enqueued
        // response.
        MockWebServer plain = new MockWebServer();
        plain.enqueue(image(1280));
        plain.start();
        try {
            // Switches server_url to http; tearDown clears it.
            System.setProperty("server_url", "http://localhost:" + plain.getPort());
            callbacks.requestImage(activity, "name=plain", "plain");
            awaitLoaders();

            assertEquals(1280, bitmaps.get(0).getWidth());
            assertEquals(1, plain.getRequestCount());
            RecordedRequest request = plain.takeRequest();
            assertEquals("POST", request.getMethod());
            assertEquals("name=plain", request.getBody().readUtf8());
            // Over plain http, no Authorization header is sent.
            assertNull(request.getHeader("Authorization"));

            // Decoded at full size, this image outgrows the tests' 1 GB heap (pom.xml): the load
            // fails with null.
            ByteArrayOutputStream large = new ByteArrayOutputStream();
            // A grey JPEG that is small on the wire. Decoded to the default ARGB_8888, it would
            // take 20000 * 16384 * 4 = 1,310,720,000 bytes.
            ImageIO.write(new BufferedImage(20000, 16384, BufferedImage.TYPE_BYTE_GRAY), "jpg", large);
            plain.enqueue(new MockResponse().setBody(new Buffer().write(large.toByteArray())));
            callbacks.requestImage(activity, "name=large", "large");
            awaitLoaders();
            assertEquals(Arrays.asList("plain", "large"), names);
            assertNull(bitmaps.get(1));
        } finally {
            plain.shutdown();
        }
    }

    @Test
    public void releaseStopsRequestsAndDeliveries() throws Exception {
        callbacks.requestImage(activity, "name=released", "released");
        // Released before the loader can deliver, so the first request's result never reaches the
        // callback.
        callbacks.release();
        awaitLoaders();

        // After release, requests are refused with false.
        assertFalse(callbacks.requestImage(activity, "name=after", "after"));
        assertTrue(names.isEmpty());
    }

    @Test
    public void emptyRequestOrNoCallbackMakesNoRequest() {
        assertFalse(callbacks.requestImage(activity, "", "empty"));
        // Callbacks with no setCallback refuse requests.
        assertFalse(new PalletImageLoaderCallbacks(activity).requestImage(activity, "name=x", "x"));
        assertTrue(names.isEmpty());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void serverErrorOrNoServerAnswersNull() throws Exception {
        // This 500 is served before the default image.
        server.enqueue(new MockResponse().setResponseCode(500));
        callbacks.requestImage(activity, "name=failing", "failing");
        awaitLoaders();
        // With the server shut down the connection fails, and that also delivers null.
        server.shutdown();
        callbacks.requestImage(activity, "name=unserved", "unserved");
        awaitLoaders();

        assertEquals(Arrays.asList("failing", "unserved"), names);
        assertEquals(Arrays.asList(null, null), bitmaps);
    }
}
