package com.google.android.picasasync;

import android.database.MatrixCursor;

/**
 * A cursor over rows built in memory, such as the settings row.
 */
public class PicasaMatrixCursor extends MatrixCursor {
    public PicasaMatrixCursor(String[] projection) {
        super(projection);
    }
}
