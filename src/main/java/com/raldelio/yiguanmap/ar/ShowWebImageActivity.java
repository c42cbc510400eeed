/*
 * A full-screen, swipeable viewer for a set of images, with a "current/total" counter. The image
 * addresses arrive as one comma-separated extra. Each page's ImageView is created only when the
 * pager asks for it and is loaded through Glide, and the counter follows the selected page.
 */
package com.raldelio.yiguanmap.ar;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.raldelio.yiguanmap.R;
import com.raldelio.yiguanmap.activity.BaseActivity;

/**
 * Full-size viewer of the images PicsLinearLayout sends ("image_urls": comma-separated "file:///"
 * URLs), one page per image, opened at "position".
 */
public class ShowWebImageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_web_image);
        initBackButton();

        // The "image_urls" extra is required. Splitting a single address with no comma gives one
        // page.
        final String[] urls = getIntent().getStringExtra("image_urls").split(",");
        final TextView indexText = (TextView) findViewById(R.id.tv_image_index);
        ViewPager pager = (ViewPager) findViewById(R.id.vp_images);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the ImageView itself as the page key, so comparing by
                // identity matches a page to its view.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(ShowWebImageActivity.this);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Glide.with(ShowWebImageActivity.this).load(urls[position]).crossFade().into(imageView);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Pages that move out of the pager's kept range are removed from the container, so
                // only a few ImageViews exist at any time.
                container.removeView((View) object);
            }
        });
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Positions start at 0 but the counter starts at 1, so position 2 of 5 shows
                // "3/5".
                indexText.setText((position + 1) + "/" + urls.length);
            }
        });
        int position = getIntent().getIntExtra("position", 0);
        pager.setCurrentItem(position);
        // The counter is set here as well, because opening at position 0 changes no page, so
        // onPageSelected may not run for the first page.
        indexText.setText((position + 1) + "/" + urls.length);
    }
}
