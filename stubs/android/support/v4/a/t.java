/*
 * Stand-in for the support library's FragmentPagerAdapter under its shrunk name "t".
 * It hands on to android.support.v4.app.FragmentPagerAdapter (support-v4 r7):
 * a(int) = getItem, b() = getCount, c(int) = getPageTitle, a(ViewGroup, int) = instantiateItem.
 */
package android.support.v4.a;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

public abstract class t extends FragmentPagerAdapter {

    public t(q fm) {
        super(fm.manager);
    }

    public abstract l a(int position);

    public abstract int b();

    public CharSequence c(int position) {
        return null;
    }

    public Object a(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    @Override
    public final Fragment getItem(int position) {
        return a(position);
    }

    @Override
    public final int getCount() {
        return b();
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        return c(position);
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        return a(container, position);
    }
}
