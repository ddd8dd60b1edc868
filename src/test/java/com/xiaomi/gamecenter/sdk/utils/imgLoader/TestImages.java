/*
 * Runs a JDK HttpServer whose one handler counts each request by path, waits on a latch if that
 * path is held, then answers with the stored PNG or a 404. serve() and hold() fill the maps the
 * handler reads, so they come before the URL is loaded. The static helpers pump Robolectric's main
 * looper, where the tests look for load results.
 */
package com.xiaomi.gamecenter.sdk.utils.imgLoader;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: PNGs made here, served from 127.0.0.1 with a count of requests per path, and a
 * wait on the main looper for a load's result.
 */
public class TestImages {

    private final HttpServer mServer;
    private final Map<String, byte[]> mImages = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> mRequests = new ConcurrentHashMap<>();
    /**
     * A released latch stays in this map, and await on it returns at once, so later requests for
     * that path pass straight through.
     */
    private final Map<String, CountDownLatch> mHeld = new ConcurrentHashMap<>();

    public TestImages() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back. A backlog of 0 takes
        // the system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Requests are counted before the hold, so a held request already shows in requests().
            mRequests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            CountDownLatch held = mHeld.get(path);
            try {
                if (held != null) {
                    held.await();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and answers anyway.
                Thread.currentThread().interrupt();
            }
            byte[] body = mImages.get(path);
            if (body == null) {
                // A length of -1 sends headers with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().add("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(body);
                }
            }
            exchange.close();
        });
        // A pool rather than the default single thread, so a held request does not block others,
        // such as the newer image in aViewShowsOnlyItsNewestTask.
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    /** Serves a PNG of one colour at path and returns its URL. */
    public String serve(String path, int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG ignores the quality value and is lossless, so decoded pixels match the colour
        // exactly.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        mImages.put(path, bos.toByteArray());
        return url(path);
    }

    /** Holds the answers for path until the returned latch counts down. */
    public CountDownLatch hold(String path) {
        CountDownLatch latch = new CountDownLatch(1);
        mHeld.put(path, latch);
        return latch;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    public int requests(String path) {
        AtomicInteger count = mRequests.get(path);
        return count == null ? 0 : count.get();
    }

    public void stop() {
        // Stops with no grace period for exchanges still in progress.
        mServer.stop(0);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling runs whatever background threads have posted to the main looper so far, and
            // the sleep gives them time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** The bitmap a view shows once it has one, or null after ten seconds. */
    public static Bitmap shownBitmap(ImageView view) throws InterruptedException {
        waitFor(() -> view.getDrawable() != null);
        // The drawable is cast to BitmapDrawable, so any other kind of drawable throws
        // ClassCastException here.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
