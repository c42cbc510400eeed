/*
 * Checks the flag browser opened from a scanned object, where a data.csv of continent, country and
 * image file drives the tabs, the per-continent grids and the images. The test writes that CSV and
 * solid red PNGs under the app data root, then starts the activity with an object intent made by
 * ResDetailActivityTest. texts gathers every TextView's text from a view tree, and grid finds a
 * pager page's GridView through the tag the pager gives its fragment. Native graphics mode lets
 * the drawn flag be read pixel by pixel.
 */
package com.raldelio.yiguanmap.ar;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;


import com.raldelio.yiguanmap.R;
import com.raldelio.yiguanmap.util.GeneralUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlagActivityTest {

    /**
     * Walks the tree depth first, adding each TextView's text in child order; views of any other
     * kind add nothing.
     */
    static void texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    static GridView grid(FlagActivity a, int page) {
        // The "android:switcher:" tag with pager id and position is the one FragmentPagerAdapter
        // assigns, so the lookup works only once that page's fragment exists.
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_flags + ":" + page);
        return (GridView) f.getView().findViewById(R.id.gv_flags);
    }

    @Test
    public void showsEachContinentsFlags() throws Exception {
        File dir = new File(GeneralUtils.getDataRootPath(RuntimeEnvironment.getApplication()) + "b3/flags/");
        // The first continent appears twice, so its grid must list two countries in file order.
        ResDetailActivityTest.write(new File(dir, "data.csv"), "亚洲,中国,cn.png\n欧洲,法国,fr.png\n亚洲,日本,jp.png\n");
        for (String f : new String[]{"cn", "fr", "jp"}) ResDetailActivityTest.image(new File(dir, "flags/" + f + ".png"), Color.RED);

        FlagActivity a = Robolectric.buildActivity(FlagActivity.class,
                ResDetailActivityTest.objectIntent(FlagActivity.class, "b3_1", "Flags", "flags", "b3/flags/")).setup().get();
        List<String> tabs = new ArrayList<>();
        texts(a.findViewById(R.id.tab_continents), tabs);
        // Six tabs appear although the CSV names only two continents, so the tab list is a set
        // list and not taken from the data.
        assertEquals(Arrays.asList("亚洲", "欧洲", "北美洲", "南美洲", "非洲", "大洋洲"), tabs);

        // The third continent has no rows, so its grid must contain no text.
        List<List<String>> expected = Arrays.asList(Arrays.asList("中国", "日本"), Arrays.asList("法国"), Arrays.<String>asList());
        ViewGroup strip = (ViewGroup) ((ViewGroup) a.findViewById(R.id.tab_continents)).getChildAt(0);
        for (int page = 0; page < 3; page++) {
            // Clicking a tab and idling the looper makes the pager create and show that page
            // before grid looks for it.
            strip.getChildAt(page).performClick();
            ShadowLooper.idleMainLooper();
            List<String> names = new ArrayList<>();
            texts(grid(a, page), names);
            assertEquals(expected.get(page), names);
        }

        // the first flag's image, with rounded corners (ViewHolder.setImage(.., true))
        strip.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        // Reads the first cell's image view on the first page.
        ImageView iv = grid(a, 0).getChildAt(0).findViewById(R.id.iv_flag);
        Drawable d = null;
        // The image is set asynchronously; this polls up to 200 times at 20 ms, about 4 seconds,
        // idling the looper each round so posted results reach the view.
        for (int i = 0; i < 200 && d == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            d = iv.getDrawable();
        }
        // Renders the drawable at its natural size into an ARGB bitmap so its pixels can be read.
        Bitmap bm = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, bm.getWidth(), bm.getHeight());
        d.draw(new android.graphics.Canvas(bm));
        // The centre keeps the file's red, while the corner pixel is fully transparent.
        assertEquals(Color.RED, bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2));
        assertEquals(0, Color.alpha(bm.getPixel(0, 0)));
    }
}
