package com.raldelio.yiguanmap.ar;

import android.content.Intent;

import com.raldelio.yiguanmap.activity.BaseActivity;
import com.raldelio.yiguanmap.activity.resource.ResourceManageActivity;
import com.raldelio.yiguanmap.util.GeneralUtils;

import java.io.File;

/**
 * Base of the screens an AR object opens: checks that the object's resource is on the device and
 * otherwise opens the resources screen at the object's book.
 */
public class ResourceDownloadActivity extends BaseActivity {

    public boolean isResourceDownloaded(ArObjectInfo object) {
        // The resource counts as present when its src file exists under the data root.
        return new File(GeneralUtils.getDataRootPath(this) + object.getSrc()).exists();
    }

    public void openResourceDownload(ArObjectInfo object) {
        Intent intent = new Intent(this, ResourceManageActivity.class);
        // The book id is the object id up to its last "_", e.g. "b12_3" gives "b12". An id without
        // "_" makes substring throw.
        intent.putExtra("BookID", object.getId().substring(0, object.getId().lastIndexOf("_")));
        startActivity(intent);
    }
}
