/*
 * Opens the context menu of the tapped list item on a plain click; the ManagerActivity passed to
 * the constructor is not kept.
 */
package com.google.android.apps.uploader;

import android.view.View;
import android.widget.AdapterView;

final class ContextMenuItemClickListener implements AdapterView.OnItemClickListener {

  ContextMenuItemClickListener(
      ManagerActivity context) {
  }

  public final void onItemClick(AdapterView<?> parent, View view, 
      int position, long id) {
    view.showContextMenu();
  }
}
