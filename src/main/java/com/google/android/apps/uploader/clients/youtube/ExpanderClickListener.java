/*
 * Toggles the activity's details section on each click: it is shown when it is not visible,
 * whether gone or invisible, and hidden otherwise.
 */
package com.google.android.apps.uploader.clients.youtube;

import android.view.View;

final class ExpanderClickListener implements View.OnClickListener {

    private YouTubeSettingsActivity activity;

    ExpanderClickListener(YouTubeSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        boolean show = activity.detailsView.getVisibility() != View.VISIBLE;
        activity.setDetailsVisible(show);
    }
}
