package com.raldelio.yiguanmap.activity.resource;

import android.support.v4.a.l;

/**
 * 素材Fragment基类
 */

public class ResourceFragment extends l{

    /**
     * Does nothing by default; subclasses override it to reload their data when
     * ResourceManageActivity broadcasts a change.
     */
    public void refresh(){

    }
}
