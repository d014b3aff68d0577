/*
 * Binds each provider row in the manager's list to an item view. It rebuilds an UploadItem from
 * the cursor, remembers it by id for getUpload, and fills in the thumbnail, names, size, state
 * label and progress. Decoded thumbnails are cached through the activity's app object, so a blob
 * is normally decoded once per id. Active items show a paused label while the service is paused;
 * otherwise an uploading item shows its progress bar and percentage and hands those views to the
 * activity.
 */
package com.google.android.apps.uploader;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import java.util.HashMap;

final class UploadListAdapter extends ResourceCursorAdapter {
  private ManagerActivity activity;
  /**
   * Filled only by bindView, so it holds items for rows that have been bound, each at its latest
   * bound state.
   */
  private HashMap itemsById = new HashMap();

  public UploadListAdapter(ManagerActivity activity, Cursor cursor) {
    super(activity, R.layout.upload_list_item, cursor);
    this.activity = activity;
  }

  public final UploadItem getUpload(long uploadId) {
    return (UploadItem) itemsById.get(uploadId);
  }

  @Override
  public final void bindView(View view, Context context, Cursor cursor) {
    ImageView thumbnailView;
    TextView nameView, destinationView, sizeView, stateView, detailView, percentView;
    ProgressBar progressBar;
    UploadItem item = UploadDatabase.readUpload(cursor);
    Bitmap thumbnail;

    itemsById.put(item.getId(), item);
    thumbnailView = (ImageView) view.findViewById(R.id.thumbnail);
    nameView = (TextView) view.findViewById(R.id.name);
    destinationView = (TextView) view.findViewById(R.id.destination);
    sizeView = (TextView) view.findViewById(R.id.size);
    stateView = (TextView) view.findViewById(R.id.state);
    detailView = (TextView) view.findViewById(R.id.detail);
    progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
    percentView = (TextView) view.findViewById(R.id.percent);

    thumbnail = activity.app.getThumbnail(item.getId());
    if (thumbnail == null) {
      byte[] blob = item.getThumbnail();
      // An empty blob from an item without a thumbnail cannot be decoded and gives null, which
      // clears the image.
      thumbnail = BitmapFactory.decodeByteArray(blob, 0, blob.length);
      activity.app.putThumbnail(item.getId(), thumbnail);
    }
    thumbnailView.setImageBitmap(thumbnail);
    nameView.setText(item.getFileName());
    destinationView.setText(item.getName());
    sizeView.setText(Formatter.formatFileSize(activity, item.getBytesTotal()));
    // Visibilities are reset first because views are reused and may still carry a previous row's
    // progress layout.
    progressBar.setVisibility(View.GONE);
    percentView.setVisibility(View.GONE);
    detailView.setVisibility(View.VISIBLE);

    int stateLabel = item.getState().getStateLabel();
    // The paused check comes first, so an uploading item shows the paused label and no progress
    // while the service is paused.
    if (activity.service != null && activity.service.isPaused() && item.isActive()) {
      stateLabel = R.string.state_paused;
      detailView.setVisibility(View.GONE);
    } else if (item.getState() == UploadState.UPLOADING) {
      int progress = item.getProgressPercent();
      progressBar.setProgress(progress);
      percentView.setText(progress + "%");

      progressBar.setVisibility(View.VISIBLE);
      percentView.setVisibility(View.VISIBLE);
      detailView.setVisibility(View.GONE);

      // Ensure gadgets on the screen are updated as we upload them.
      activity.progressBar = progressBar;
      activity.statusView = percentView;
    }
    stateView.setText(stateLabel);
    // Hidden in the paused and uploading cases, but the text is still set.
    detailView.setText(item.getStateDetail());
  }
}
