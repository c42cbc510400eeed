/*
 * Stand-in for the support library's AppCompatActivity under its shrunk name "d".
 * The app runs on a framework theme without an action bar, so it is a plain
 * android.support.v4.app.FragmentActivity (support-v4 r7); f() = getSupportFragmentManager().
 */
package android.support.v7.a;

import android.support.v4.a.q;
import android.support.v4.app.FragmentActivity;

public class d extends FragmentActivity {

    public q f() {
        return new q(getSupportFragmentManager());
    }
}
