package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.apps.uploader.UploadFileInfo;
import com.google.android.apps.uploader.UploadItem;
import com.google.android.apps.uploader.UploadService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/**
 * Provides helper methods for creating and processing intents for uploads.
 */
public class UploadIntentHelper {
    /**
     * Context used to create the service request.
     */
    private Context context;

    private UploadIntentHelper() {
    }

    /**
     * Creates an instance to be used with UploadService.
     * @param context The context on which to invoke startService().
     */
    public UploadIntentHelper(Context context) {
        this.context = context;
    }

    /**
     * Processes a single file ACTION_SEND intent to generate upload items.
     * @param fileUri URI of the file to upload.
     * @param intent Intent to process.
     * @return Upload item based on the intent or null if the intent is missing
     * required information.
     */
    private UploadItem buildUploadInfo(Uri fileUri, Intent intent) {
        String url = intent.getStringExtra("com.google.android.apps.uploader.extra.url");
        String postBodyTemplate = intent
                .getStringExtra("com.google.android.apps.uploader.extra.requestTemplate");
        String account =
                intent.getStringExtra("com.google.android.apps.uploader.extra.account");
        String authTokenType =
                intent.getStringExtra("com.google.android.apps.uploader.extra.authTokenType");
        String destination =
                intent.getStringExtra("com.google.android.apps.uploader.extra.destination");
        
        // The URL and request template are required. account, authTokenType and destination may be
        // null and are passed on as they are.
        if (url != null && postBodyTemplate != null) {
            UploadFileInfo info = new UploadFileInfo(context);
            // If the source cannot be set, no item is built, and the caller gets null.
            if (info.setSource(fileUri, intent.getType())) {
                return info.createUpload(account, authTokenType, url, postBodyTemplate,
                        destination);
            } else {
                Log.w("MediaUploader",
                         "Could not retrieve file info from upload intent");
                return null;
            }
        } else {
            Log.w("MediaUploader",
                     "Upload intent missing URL or request template");
            return null;
        }
    }

    /**
     * Copy a vector into another vector, source should not been modified during
     * the copy. Copying always starts at index 0.
     * 
     * @param src the vector to copy from
     * @param start unused
     * @param dest the vector to insert the elements into
     */
    public static void copyVector(Vector src, int start, Vector dest) {
        // Only dest is locked. src.size() is read on every pass, so src must not change during the
        // copy.
        synchronized (dest) {
            for (int iterator = 0; iterator < src.size(); iterator++) {
                // Elements go to positions 0..n-1. They end up ahead of anything dest already
                // held, in src order.
                dest.insertElementAt(src.elementAt(iterator), iterator);
            }
        }
    }

    /**
     * Determines whether an intent represents a request to upload a single
     * file.
     * @param intent Intent to check.
     * @return true if the intent can be used to upload a single file, false
     * otherwise.
     */
    public static boolean isUploadAction(Intent intent) {
        // Comparing from the constant makes a null action give false. The intent itself must not
        // be null.
        return "com.google.android.apps.uploader.action.UPLOAD".equals(intent.getAction());
    }

    /**
     * Determines whether an intent represents a request to upload multiple
     * files.
     * @param intent Intent to check.
     * @return true if the intent can be used to upload multiple files, false
     * otherwise.
     */
    public static boolean isUploadMultipleAction(Intent intent) {
        return "com.google.android.apps.uploader.action.UPLOAD_MULTIPLE".equals(intent.getAction());
    }

    /**
     * Creates an intent for starting an upload service.
     * @param uploadItem Item to be uploaded.
     * @return Intent for sending to the uploader service.
     */
    public Intent createUploadIntent(UploadItem uploadItem) {
        Intent intent = new Intent("com.google.android.apps.uploader.action.UPLOAD");
        // An explicit class makes the intent resolve only to UploadService.
        intent.setClass(this.context, UploadService.class);
        // Single and multiple uploads use the same extra key; the action tells which form to read.
        intent.putExtra("com.google.android.apps.uploader.extra.uploadInfo", uploadItem);
        return intent;
    }

    /**
     * Creates an intent for starting an upload service for multiple items.
     * @param uploadItems List of items to be uploaded.
     * @return Intent for sending to the uploader service.
     */
    public Intent createMultipleUploadIntent(
            ArrayList uploadItems) {
        // We don't check that the array list is non-empty.  That's left up to
        // whoever processes the resulting intent.
        Intent intent = new Intent("com.google.android.apps.uploader.action.UPLOAD_MULTIPLE");
        intent.setClass(this.context, UploadService.class);
        intent.putParcelableArrayListExtra("com.google.android.apps.uploader.extra.uploadInfo",
                uploadItems);
        return intent;
    }

    /**
     * Retrieves the upload item bundled with an intent. Works with either an
     * ACTION_UPLOAD intent or an ACTION_SEND.
     * @param intent Intent to process.
     * @return Upload item to be processed or null if the extra wasn't found in
     * the intent.
     */
    public UploadItem getUploadInfo(Intent intent) {
        // The presence of the extra alone decides the path. Its value is returned without any
        // further checks.
        if (intent.hasExtra("com.google.android.apps.uploader.extra.uploadInfo")) {
            return (UploadItem) intent
                    .getParcelableExtra("com.google.android.apps.uploader.extra.uploadInfo");
        } else {
            // No upload info in the intent, so assume it's a media ACTION_SEND.
            Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // A missing stream URI gives null, not an exception.
            if (fileUri == null) {
                Log.w("MediaUploader",
                         "Single upload intent missing file URI");
                return null;
            } else {
                return buildUploadInfo(fileUri, intent);
            }
        }
    }

    /**
     * Retrieves a list of upload item bundled with an intent. Works with either
     * an ACTION_UPLOAD_MULTIPLE intent or an ACTION_SEND_MULTIPLE.
     * @param intent Intent to process.
     * @return List of upload items to be processed or null if the extra wasn't
     * found in the intent.
     */
    public ArrayList getUploadInfoList(Intent intent) {
        if (intent.hasExtra("com.google.android.apps.uploader.extra.uploadInfo")) {
            // The stored list is returned without checking its elements.
            return intent.getParcelableArrayListExtra("com.google.android.apps.uploader.extra.uploadInfo");
        } else {
            // No upload info in the intent, so assume it's a media
            // ACTION_SEND_MULTIPLE
            ArrayList fileUriList =
                    intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (fileUriList == null) {
                Log
                        .w("MediaUploader",
                                "Multiple upload intent missing files URI list");
                return null;
            }

            // Non-recursively convert the list of file URIs from the intent
            // into upload info objects.
            ArrayList uploadInfoList =
                    new ArrayList(fileUriList.size());
            Iterator uriIter = fileUriList.iterator();
            while (uriIter.hasNext()) {
                UploadItem uploadItem =
                        buildUploadInfo((Uri) uriIter.next(), intent);
                // Files that cannot be described are dropped. The result may be empty but is never
                // null on this path.
                if (uploadItem != null) {
                    uploadInfoList.add(uploadItem);
                }
            }

            return uploadInfoList;
        }
    }
}
