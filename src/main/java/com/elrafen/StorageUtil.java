package com.elrafen;

import android.os.Environment;

final class StorageUtil {

    /**
     * Only static helpers; the private constructor keeps out instances.
     */
    private StorageUtil () {
    }

    // The cache files live on external storage, which must be mounted for writing.
    static boolean isStorageAvailable () {
        return Environment.MEDIA_MOUNTED.equals (Environment.getExternalStorageState());
    }
}
