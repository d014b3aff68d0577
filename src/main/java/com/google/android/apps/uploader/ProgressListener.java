/*
 * Receives upload progress as a whole-number percentage.
 */
package com.google.android.apps.uploader;

public interface ProgressListener {
  void onProgressChanged(int percent);
}
