/*
 * Launches ExampleActivity under Robolectric with the URL of a 100×100 red PNG from a local
 * server. It then checks the shown bitmap: red at the centre, transparent at a corner the circle
 * crop leaves out, and exactly one request to the server.
 */
package com.xiaomi.gamecenter.sdk.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.xiaomi.gamecenter.sdk.utils.imgLoader.TestImages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {

    @Test
    public void showsTheImageFromItsUrlCroppedToACircle() throws Exception {
        TestImages images = new TestImages();
        String url = images.serve("/red.png", 100, 100, Color.RED);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_URL, url);

        // setup() runs onCreate through to resume, so the load has started by the time it returns.
        // shownBitmap then idles the main looper until the result is shown.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        Bitmap shown = TestImages.shownBitmap(activity.mImgView);
        images.stop();

        assertNotNull(shown);
        assertEquals(Color.RED, shown.getPixel(50, 50));
        // (0,0) lies outside the circle inscribed in the bitmap.
        assertEquals(Color.TRANSPARENT, shown.getPixel(0, 0));
        assertEquals(1, images.requests("/red.png"));
    }
}
