package com.google.android.apps.uploader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.picasasync.PicasaUploadService;

/**
 * Hears the upload engine's progress reports ("...manual_upload_report") and hands them to the
 * upload service, whose notification shows them.
 */
public class PicasaUploadProgressReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClass(context, PicasaUploadService.class));
    }
}
