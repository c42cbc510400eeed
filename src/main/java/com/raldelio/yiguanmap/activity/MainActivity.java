/*
 * The home screen. It fills a horizontal strip with advertisement images read from the app's
 * assets, and has buttons that open the object scanner and the user centre.
 */
package com.raldelio.yiguanmap.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.raldelio.yiguanmap.R;
import com.raldelio.yiguanmap.activity.user.UserCenterActivity;
import com.raldelio.yiguanmap.ar.ObjectScanActivity;
import com.raldelio.yiguanmap.model.ADInfo;
import com.raldelio.yiguanmap.util.GeneralUtils;

import java.io.InputStream;
import java.util.List;

/**
 * 首页：广告，扫描，个人中心
 */
public class MainActivity extends BaseActivity {
    /**
     * Ad picture addresses begin with this prefix. Removing it leaves the path that
     * AssetManager.open expects, so the prefix followed by "ads/a.jpg" becomes "ads/a.jpg".
     */
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private void loadAds() {
        LinearLayout container = (LinearLayout) findViewById(R.id.ll_ads);
        List<ADInfo> ads = GeneralUtils.loadAds(this);
        // A null list adds no ads and leaves the strip empty.
        if (ads == null) {
            return;
        }
        for (ADInfo ad : ads) {
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            try {
                InputStream is = getAssets().open(ad.getPic().substring(ASSET_PREFIX.length()));
                // If opening or decoding fails, the exception is printed and the ImageView is
                // still added, empty, so the number of pages still matches the list.
                imageView.setImageBitmap(BitmapFactory.decodeStream(is));
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Each image is one screen wide and fills the strip's height, so the ads sit side by
            // side as full-width pages.
            container.addView(imageView, new LinearLayout.LayoutParams(
                    getResources().getDisplayMetrics().widthPixels, LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set first, because initBackButton, loadAds and the button
        // lookups all search it.
        setContentView(R.layout.activity_main);
        initBackButton();
        loadAds();
        findViewById(R.id.btn_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ObjectScanActivity.class));
            }
        });
        findViewById(R.id.btn_user_center).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, UserCenterActivity.class));
            }
        });
    }
}
