/*
 * Each case drives ImageLoader through its chained calls against a local TestImages server, then
 * reads what the ImageView shows. Request counts and the cache folder tell network, memory and
 * disk hits apart. Each view gets its size from layout(): 0 for an unsized view, or a positive
 * size for the sampling and transformation paths. The disk test also reaches into ImgCacheManager
 * and recomputes the cache file name itself.
 */
package com.xiaomi.gamecenter.sdk.utils.imgLoader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.widget.ImageView;

import com.xiaomi.gamecenter.sdk.entry.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;

/**
 * The loader's uses through its public calls. ImageLoader and ImgCacheManager are singletons that
 * live through all of these tests, so each test loads URLs of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    /** The cache initialises once, under the first test's external files dir. */
    private static File sCacheDir;

    private Context mContext;
    private TestImages mImages;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        if (sCacheDir == null) {
            sCacheDir = new File(mContext.getExternalFilesDir(null), "Image_Cache");
        }
        // Each test gets a new server on its own port, so request counts and held paths don't
        // carry over. tearDown stops it.
        mImages = new TestImages();
    }

    @After
    public void tearDown() {
        mImages.stop();
    }

    private ImageView view(int size) {
        ImageView view = new ImageView(mContext);
        // layout() sets the view's width and height without attaching it to a window. With size 0
        // the view has no size, and an image loaded into it is decoded whole.
        view.layout(0, 0, size, size);
        return view;
    }

    /**
     * Runs one load of url into a fresh view of the given size and waits on the main looper for
     * its bitmap. A null transformation means no transformation.
     */
    private Bitmap load(String url, ImgTransformation transform, int size) throws InterruptedException {
        ImageView view = view(size);
        ImageLoader.getInstance().from(mContext, url).setImgView(view).setTransformation(transform).load();
        return TestImages.shownBitmap(view);
    }

    @Test
    public void loadsAnImageThroughItsPath() throws Exception {
        String url = mImages.serve("/entry.png", 20, 20, Color.GREEN);
        ImageView view = view(0);

        // The Image overload must load its path exactly as the plain URL string would be loaded.
        ImageLoader.getInstance().from(mContext, new Image(url)).setImgView(view).load();

        assertEquals(Color.GREEN, TestImages.shownBitmap(view).getPixel(10, 10));
    }

    @Test
    public void failedLoadsShowTheDefaultImage() throws Exception {
        ImageView empty = view(0);
        ImageView missing = view(0);

        // An empty URL fails without contacting the server. The default shown here was set on the
        // loader before from().
        ImageLoader.getInstance().setDefaultImg(android.R.drawable.ic_delete)
                .from(mContext, "").setImgView(empty).load();
        // The missing path answers 404. The default set on the task after from() is the one
        // expected for this view.
        ImageLoader.getInstance().from(mContext, mImages.url("/missing.png"))
                .setDefaultImg(android.R.drawable.ic_input_add).setImgView(missing).load();

        // Defaults land on the background rather than the drawable, so the wait polls
        // getBackground for both views.
        assertTrue(TestImages.waitFor(() -> empty.getBackground() != null && missing.getBackground() != null));
        assertEquals(android.R.drawable.ic_delete, shadowOf(empty.getBackground()).getCreatedFromResId());
        assertEquals(android.R.drawable.ic_input_add, shadowOf(missing.getBackground()).getCreatedFromResId());
        // A failed load leaves the foreground drawable unset.
        assertNull(missing.getDrawable());
        assertEquals(1, mImages.requests("/missing.png"));
    }

    @Test
    public void transformationsDrawAtTheViewsSize() throws Exception {
        String url = mImages.serve("/square.png", 100, 100, Color.RED);

        // The circle is drawn at the view's 40×40 and not at the source's 100×100.
        Bitmap circle = load(url, new ImgTransCircle(), 40);
        assertEquals(40, circle.getWidth());
        assertEquals(40, circle.getHeight());
        assertEquals(Color.RED, circle.getPixel(20, 20));
        assertEquals(Color.TRANSPARENT, circle.getPixel(0, 0));

        // In a subclass, transformation() draws the decoded bitmap on a canvas of the output size,
        // which mOutWidth and mOutHeight hold. So x from 0 to 20 is painted blue, while x=30 keeps
        // the red.
        Bitmap own = load(url, new ImgTransformation() {
            @Override
            protected void transformation(Canvas canvas, Bitmap compressBitmap) {
                canvas.drawBitmap(compressBitmap, 0, 0, null);
                Paint paint = new Paint();
                paint.setColor(Color.BLUE);
                canvas.drawRect(0, 0, mOutWidth / 2f, mOutHeight, paint);
            }
        }, 40);
        assertEquals(Color.BLUE, own.getPixel(10, 20));
        assertEquals(Color.RED, own.getPixel(30, 20));
    }

    @Test
    public void cachedTransformedImageForAViewWithNoSizeIsShown() throws Exception {
        String url = mImages.serve("/unsized.png", 30, 30, Color.RED);
        // The first load downloads and caches the image. The second must come from a cache: the
        // server sees one request, and with no view size the circle keeps the source's 30×30.
        load(url, new ImgTransCircle(), 0);

        Bitmap cached = load(url, new ImgTransCircle(), 0);

        assertEquals(1, mImages.requests("/unsized.png"));
        assertEquals(30, cached.getWidth());
        assertEquals(Color.RED, cached.getPixel(15, 15));
        assertEquals(Color.TRANSPARENT, cached.getPixel(0, 0));
    }

    @Test
    public void sampleSizeFollowsTheViewsSize() throws Exception {
        // A 1000×800 image loaded into a 200-pixel view decodes at 250×200, a quarter on each
        // side, so the height meets the view and the width stays above it.
        Bitmap sampled = load(mImages.serve("/sampled.png", 1000, 800, Color.RED), null, 200);
        assertEquals(250, sampled.getWidth());
        assertEquals(200, sampled.getHeight());

        // A view of size 0 gets no sampling.
        Bitmap whole = load(mImages.serve("/whole.png", 1000, 800, Color.RED), null, 0);
        assertEquals(1000, whole.getWidth());
        assertEquals(800, whole.getHeight());
    }

    @Test
    public void memoryCacheServesARepeatedUrl() throws Exception {
        String url = mImages.serve("/memory.png", 20, 20, Color.YELLOW);
        Bitmap first = load(url, null, 0);

        // Getting the same Bitmap instance back shows the second load came from memory.
        assertSame(first, load(url, null, 0));

        ImgCacheManager cache = ImgCacheManager.getInstance();
        // With the memory cache off, the load must come from disk as a new Bitmap holding the same
        // pixels.
        cache.canUseMemoryCache(false);
        try {
            Bitmap fromDisk = load(url, null, 0);
            assertNotSame(first, fromDisk);
            assertEquals(Color.YELLOW, fromDisk.getPixel(10, 10));
        } finally {
            // The flag is restored even if an assertion fails, since the singleton outlives this
            // test.
            cache.canUseMemoryCache(true);
        }
        cache.clearMemoryCache();
        assertNotSame(first, load(url, null, 0));
        // Across all four loads the server saw a single request, so every later load came from
        // memory or disk.
        assertEquals(1, mImages.requests("/memory.png"));
    }

    @Test
    public void diskCacheKeepsTheImageUnderItsName() throws Exception {
        String url = mImages.serve("/disk.png", 20, 20, Color.CYAN);
        load(url, null, 0);

        // The journal line for a cached file begins with its name followed by " & ".
        String name = cacheName(url);
        assertTrue(new File(sCacheDir, name).exists());
        String journal = new String(Files.readAllBytes(new File(sCacheDir, "journal").toPath()));
        assertTrue(journal.contains(name + " & "));
        // loadFromDisk takes the file name and decodes the saved file.
        assertEquals(Color.CYAN, ImgCacheManager.getInstance().loadFromDisk(name).getPixel(10, 10));

        String offDisk = mImages.serve("/offdisk.png", 20, 20, Color.CYAN);
        ImageView view = view(0);
        // disableDiskCache applies to this task only. The image still shows, but no file is
        // written under its name.
        ImageLoader.getInstance().from(mContext, offDisk).disableDiskCache().setImgView(view).load();
        TestImages.shownBitmap(view);
        assertFalse(new File(sCacheDir, cacheName(offDisk)).exists());

        // The cleared folder must be empty, the journal included.
        ImgCacheManager.getInstance().clearDiskCache();
        assertArrayEquals(new String[0], sCacheDir.list());
    }

    @Test
    public void aViewShowsOnlyItsNewestTask() throws Exception {
        String older = mImages.serve("/older.png", 20, 20, Color.RED);
        String newer = mImages.serve("/newer.png", 20, 20, Color.BLUE);
        // Holding the older image's answer makes its task finish after the newer one.
        CountDownLatch gate = mImages.hold("/older.png");
        ImageView view = view(0);

        ImageLoader.getInstance().from(mContext, older).setImgView(view).load();
        ImageLoader.getInstance().from(mContext, newer).setImgView(view).load();
        // The newer image shows while the older answer is still held.
        assertEquals(Color.BLUE, TestImages.shownBitmap(view).getPixel(10, 10));

        File olderOnDisk = new File(sCacheDir, cacheName(older));
        // Once released, the older image downloads and is saved, and the appearance of its file
        // marks that the older task ran to the end.
        gate.countDown();
        assertTrue(TestImages.waitFor(olderOnDisk::exists));
        // The older image is saved just before its result is sent: gives that result time to arrive.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The older result arrives last but must not replace the newer task's image.
        assertEquals(Color.BLUE, TestImages.shownBitmap(view).getPixel(10, 10));
    }

    /** The URL-safe Base64 of the URL's MD5 hex. */
    private static String cacheName(String url) throws Exception {
        // %032x zero-pads the hex to 32 digits, so a digest with leading zero bytes still gives a
        // full-length name.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes());
        return Base64.getUrlEncoder().encodeToString(String.format("%032x", new BigInteger(1, md5)).getBytes());
    }
}
