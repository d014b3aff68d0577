package com.google.android.apps.uploader;

import android.content.ContentValues;

/**
 * A Picasa Web album: its id and title, as the album providers store them.
 */
public class Album {
  private String id;
  private String title;

  public Album() {
  }

  public Album(String id, String title) {
    this.id = id;
    this.title = title;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * The values go under the keys "_id" and "title".
   */
  public ContentValues toContentValues() {
    ContentValues values = new ContentValues();
    values.put("_id", id);
    values.put("title", title);
    return values;
  }
}
