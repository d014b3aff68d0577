/*
 * Runs off the UI thread and turns the shared files into intents for UploadService. One file
 * becomes a single UPLOAD intent. Several files are validated one by one and grouped into
 * UPLOAD_MULTIPLE intents of at most MAX_UPLOAD_COUNT items. If any item is over the limit while
 * Wi-Fi is off, a wait message replaces the queued message. Both paths end by dismissing the
 * progress dialog and finishing.
 */
package com.google.android.apps.uploader.clients;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.apps.uploader.R;
import com.google.android.apps.uploader.UploadItem;
import com.google.android.apps.uploader.UploadService;

import java.util.ArrayList;

final class UploadTask implements Runnable {

  private SettingsActivity activity;

  UploadTask(SettingsActivity activity) {
    this.activity = activity;
  }

  @Override public final void run() {
    // Make sure an account and its authToken are available.
    int messageId = 0;
    // Both values are needed; authToken stays null until AuthTokenCallback succeeds.
    if (activity.accountName == null || activity.authToken == null) {
      activity.showToast(R.string.account_error);
      Log.w("MediaUploader", "Upload clicked but no account information, bailing out.");
    } else {
      ArrayList<Intent> intents = null;
      Intent intent = activity.getIntent();
      if (activity.getUploadCount() > 1) {
        intents = new ArrayList<Intent>();
        String type = intent.getType();
        String client = activity.getClientId();
        String url = activity.getUploadUrl();
        String folder = activity.getFolder();
        ArrayList<Uri> multipleUris = intent.getParcelableArrayListExtra(
            Intent.EXTRA_STREAM);
        ArrayList<UploadItem> uploadInfo = new ArrayList<UploadItem>(SettingsActivity.MAX_UPLOAD_COUNT);
        // Reset before the loop, so any one over-limit item sets it for the whole share.
        activity.waitingForWifi = false;
        for (int i = 0; i < multipleUris.size(); ++i) {
          Uri uri = multipleUris.get(i);
          boolean last = (i == (multipleUris.size() - 1));
          // validateFile reloads mediaSource with this file, so createUpload below describes this
          // uri; a file that fails gets its own toast and is skipped.
          if (activity.validateFile(uri, type)) {
            UploadItem info = activity.mediaSource.createUpload(
                activity.accountName, client, url, activity.getMediaDescription(
                    activity.mediaSource), folder);
            uploadInfo.add(info);
            if (activity.app.isOverLimit(info)) {
              activity.waitingForWifi = true;
            }
          }
          // Send a block once it is full or every file has been checked.
          if (!uploadInfo.isEmpty()
              && ((uploadInfo.size() == SettingsActivity.MAX_UPLOAD_COUNT) || last)) {
            // With 23 valid files this sends blocks of 10, 10 and 3. The last index closes the
            // final block even if that file was skipped, as long as the block holds something.
            Intent intentUploadMultiple = new Intent(
                activity, UploadService.class);
            intentUploadMultiple.setAction("com.google.android.apps.uploader.action.UPLOAD_MULTIPLE");
            intentUploadMultiple.putExtra("com.google.android.apps.uploader.extra.uploadInfo",
                uploadInfo);
            intents.add(intentUploadMultiple);
            if (!last) {
              // We have more to do, so create a new 'block' for it.
              uploadInfo = new ArrayList<UploadItem>(SettingsActivity.MAX_UPLOAD_COUNT);
            }
          }
        }
        if (intents.size() > 0) {
          messageId = activity.getResourceId(SettingsActivity.TOAST_BULK_UPLOAD_QUEUED);
        } else {
          // Null means no file was valid, so no service is started and no queued message is set.
          intents = null;
        }
      } else {
        // Upload a single file.
        Intent intentUploadSingle = new Intent(activity,
            UploadService.class);
        intentUploadSingle.setAction("com.google.android.apps.uploader.action.UPLOAD");
        UploadItem uploadInfo = activity.mediaSource.createUpload(
            activity.accountName, activity.getClientId(), activity.getUploadUrl(),
            activity.getMediaDescription(activity.mediaSource), activity.getFolder());
        activity.waitingForWifi = activity.app.isOverLimit(uploadInfo);
        intentUploadSingle.putExtra("com.google.android.apps.uploader.extra.uploadInfo",
            uploadInfo);
        if (intentUploadSingle != null) {
          activity.startService(intentUploadSingle);
          messageId = activity.getResourceId(SettingsActivity.TOAST_UPLOAD_QUEUED);
        }
      }
      if (intents != null) {
        for (Intent i : intents) {
          activity.startService(i);
        }
      }
      // The Wi-Fi message overrides the queued message, but only when some item was over the limit
      // and Wi-Fi is not connected.
      if (activity.waitingForWifi && !activity.app.isWifiConnected()) {
        if (activity.app.isUnlimited()) {
          messageId = R.string.dialog_first_wifi;
        } else {
          messageId = activity.getResourceId(SettingsActivity.DIALOG_FIRST_LIMIT);
        }
      }

      // messageId stays 0 only when a multi-file share yielded no valid file.
      if (messageId != 0) {
        activity.showToast(messageId);
      }

      activity.onUploadComplete();
      // Set only after the services are started; otherwise the RESULT_CANCELED from onCreate
      // holds.
      activity.setResult(Activity.RESULT_OK);
    }

    activity.progressDialog.dismiss();
    activity.finish();
  }
}
