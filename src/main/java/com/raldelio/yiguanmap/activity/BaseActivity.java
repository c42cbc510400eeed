/*
 * Base class for the app's screens. It registers each screen with MyApplication while the screen
 * is alive, and offers helpers that wire up the shared title bar and switch the shared loading
 * view. The helpers find views in the current content view, so subclasses call them after
 * setContentView.
 */
package com.raldelio.yiguanmap.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.raldelio.yiguanmap.MyApplication;
import com.raldelio.yiguanmap.R;

/**
 * Base of the app's screens: the title bar (layout/title_bar: iv_back, tv_page_title) and the
 * loading view (layout/loading_view: loading_view). Screens are tracked for MyApplication.exitApp.
 */
public class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        // The screen is removed before super.onDestroy, so exitApp never finishes a screen that is
        // already destroyed.
        MyApplication.getInstance().removeActivity(this);
        super.onDestroy();
    }

    /** 返回按钮：结束当前界面；标题为界面的名称 */
    protected void initBackButton() {
        // Layouts without a title bar are allowed, and the null checks skip whatever is missing.
        View back = findViewById(R.id.iv_back);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        TextView title = (TextView) findViewById(R.id.tv_page_title);
        if (title != null) {
            // The text comes from getTitle(), which is normally the label the screen has in the
            // manifest.
            title.setText(getTitle());
        }
    }

    protected void showLoading(boolean show) {
        // Does nothing if the layout has no loading view.
        View view = findViewById(R.id.loading_view);
        if (view != null) {
            view.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
