/*
 * Fills a horizontal row with one 248 by 185 dp thumbnail per comma-separated path, loaded with
 * Glide, and on a tap opens ShowWebImageActivity with the whole list and the tapped index.
 */
package com.raldelio.yiguanmap.ar;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.raldelio.yiguanmap.R;
import com.raldelio.map.mobile.mapengine.projection.DisplayUtil;

public class PicsLinearLayout extends LinearLayout {

    private Context context;

    public PicsLinearLayout(Context context) {
        super(context);
        this.context = context;
    }

    public PicsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void loadImages(String images, int currentPosition) {
        // Existing thumbnails are removed, so each call replaces the row.
        this.removeAllViews();

        String[] imageUrlsTemp = images.split(",");
        String imageUrls = "";
        for (int j = 0; j < imageUrlsTemp.length; j++) {
            imageUrls += "file:///" + imageUrlsTemp[j] + ",";
        }
        if (imageUrls != "") {
            imageUrls = imageUrls.substring(0, imageUrls.length() - 1);
        }

        // 图片的宽
        int imageWidth = DisplayUtil.dpToPx(context, 248f);
        // 图片的高
        int imageHeight = DisplayUtil.dpToPx(context, 185f);
        // 将宽高关联到图片
        LinearLayout.LayoutParams imgLp = new LinearLayout.LayoutParams(imageWidth, imageHeight);

        // One LayoutParams object is shared by every thumbnail, giving each the same size,
        // vertical centring and a 5 dp gap on the right.
        imgLp.gravity = Gravity.CENTER_VERTICAL;
        imgLp.rightMargin = DisplayUtil.dpToPx(context, 5f);
        // 设置横向布局属性
        this.setOrientation(LinearLayout.HORIZONTAL);
        String[] imgaeList = images.split(",");

        for(int i = 0; i < imgaeList.length; i++){
            ImageView imageView = new ImageView(context);
            imageView.setClickable(true);
            imageView.setLayoutParams(imgLp);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;

            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setBackgroundResource(R.drawable.selector_bg_gallery_image);

            String url = imgaeList[i];
            Glide
                    .with(context)
                    .load(url)
                    .crossFade()
                    .into(imageView);
            // 将图片关联到布局
            this.addView(imageView);

            // Final copies let the click listener capture the list and this thumbnail's index,
            // which becomes the viewer's position extra.
            final String finalImages = imageUrls;
            final int finalI = i;
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("image_urls", finalImages);
                    intent.putExtra("position", finalI);
                    intent.setClass(context, ShowWebImageActivity.class);
                    context.startActivity(intent);
                }
            });
        }
    }

}
