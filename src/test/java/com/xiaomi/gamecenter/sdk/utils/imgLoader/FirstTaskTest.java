/*
 * Checks that a task created by from() while the cache is still initialising works once it gets
 * its view. The view is bound only after the main looper has run, and the load must still show the
 * image.
 */
package com.xiaomi.gamecenter.sdk.utils.imgLoader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A fresh process of its own: the first task is bound to its view after the cache has initialised. */
@RunWith(RobolectricTestRunner.class)
public class FirstTaskTest {

    @Test
    public void firstTaskBoundAfterInitShowsItsImage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestImages images = new TestImages();
        String url = images.serve("/first.png", 20, 20, Color.GREEN);

        ImgLoadTask task = ImageLoader.getInstance().from(context, url);
        // Idling runs the initialisation work the first from() started, so setImgView and load
        // come after it.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView view = new ImageView(context);
        task.setImgView(view).load();

        assertEquals(Color.GREEN, TestImages.shownBitmap(view).getPixel(10, 10));
        images.stop();
    }
}
