/*
 * Stand-in for the support library's Fragment under its shrunk name "l" (the first commit calls it so).
 * It hands on to android.support.v4.app.Fragment (com.google.android:support-v4:r7):
 * d(Bundle) = onCreate, a(LayoutInflater, ViewGroup, Bundle) = onCreateView, n() = onResume,
 * b(Bundle) = setArguments, b() = getArguments, c() = getActivity.
 */
package android.support.v4.a;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class l extends Fragment {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        d(savedInstanceState);
    }

    public void d(Bundle savedInstanceState) {
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public final void onResume() {
        super.onResume();
        n();
    }

    public void n() {
    }

    public void b(Bundle args) {
        setArguments(args);
    }

    public Bundle b() {
        return getArguments();
    }

    public FragmentActivity c() {
        return getActivity();
    }
}
