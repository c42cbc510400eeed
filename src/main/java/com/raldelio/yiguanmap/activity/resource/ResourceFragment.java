/*
 * Base fragment for the resource tabs; refresh() does nothing unless a subclass overrides it.
 */
package com.raldelio.yiguanmap.activity.resource;

import android.support.v4.app.Fragment;

/**
 * 素材Fragment基类
 */

public class ResourceFragment extends Fragment {

    public void refresh(){

    }
}
