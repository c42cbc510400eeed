/*
 * Opens the main screen and checks the ad strip's two children, the second being an image with a
 * drawable. It also checks that the scan and user-centre buttons start the expected activities.
 */
package com.raldelio.yiguanmap.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.LinearLayout;

import com.raldelio.yiguanmap.R;
import com.raldelio.yiguanmap.activity.user.UserCenterActivity;
import com.raldelio.yiguanmap.ar.ObjectScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void showsAdsAndOpensScanAndUserCentre() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout ads = a.findViewById(R.id.ll_ads);
        assertEquals(2, ads.getChildCount());
        assertNotNull(((ImageView) ads.getChildAt(1)).getDrawable());
        a.findViewById(R.id.btn_scan).performClick();
        // getNextStartedActivity takes the intent off the recorded queue, so the next check sees
        // only the user-centre button's intent.
        assertEquals(ObjectScanActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.btn_user_center).performClick();
        assertEquals(UserCenterActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
