/*
 * Stand-in for the support library's FragmentManager under its shrunk name "q":
 * it carries the android.support.v4.app.FragmentManager (support-v4 r7) that d.f() returns.
 */
package android.support.v4.a;

import android.support.v4.app.FragmentManager;

public class q {
    public final FragmentManager manager;

    public q(FragmentManager manager) {
        this.manager = manager;
    }
}
