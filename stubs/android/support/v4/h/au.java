/*
 * Stand-in for the support library's ViewPager under its shrunk name "au", with "au.j" for
 * ViewPager.SimpleOnPageChangeListener (a(int) = onPageSelected, b(int) = onPageScrollStateChanged).
 * It hands on to android.support.v4.view.ViewPager (support-v4 r7).
 */
package android.support.v4.h;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class au extends ViewPager {

    public au(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static class j extends ViewPager.SimpleOnPageChangeListener {
        public void a(int position) {
        }

        public void b(int state) {
        }

        @Override
        public final void onPageSelected(int position) {
            a(position);
        }

        @Override
        public final void onPageScrollStateChanged(int state) {
            b(state);
        }
    }
}
