/*
 * The default image is set on the shared loader before from() creates the task. The view and the
 * transformation are then set on that task, and load() ends the chain.
 */
package com.xiaomi.gamecenter.sdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.xiaomi.gamecenter.sdk.utils.imgLoader.ImageLoader;
import com.xiaomi.gamecenter.sdk.utils.imgLoader.ImgTransCircle;

/**
 * The library's example: shows one ImageView and loads the image URL from its Intent into it,
 * cropped to a circle, with a default image for a failed load.
 */
public class ExampleActivity extends Activity {

    public static final String EXTRA_URL = "url";

    /**
     * Package-private so that ExampleActivityTest can read the bitmap this view shows.
     */
    ImageView mImgView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImgView = new ImageView(this);
        setContentView(mImgView);

        // A launch without the extra passes null as the URL.
        ImageLoader.getInstance().setDefaultImg(android.R.drawable.ic_menu_report_image)
                .from(this, getIntent().getStringExtra(EXTRA_URL))
                .setImgView(mImgView)
                .setTransformation(new ImgTransCircle())
                .load();
    }
}
