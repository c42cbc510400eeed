/*
 * The about screen, which shows the app's installed version name under the shared title bar.
 */
package com.raldelio.yiguanmap.activity.about;

import android.os.Bundle;
import android.widget.TextView;

import com.raldelio.yiguanmap.R;
import com.raldelio.yiguanmap.activity.BaseActivity;

/**
 * 关于我们
 */
public class AboutAppActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initBackButton();
        try {
            // If the package lookup or the text update fails, the error is printed and the
            // layout's own text stays.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.tv_version)).setText("版本 " + version);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
