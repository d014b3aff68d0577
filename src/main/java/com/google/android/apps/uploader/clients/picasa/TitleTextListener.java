package com.google.android.apps.uploader.clients.picasa;

import android.sax.EndTextElementListener;

/**
 * Stores the text of an entry's Atom title element as the title of the parser's current entry.
 */
final class TitleTextListener implements EndTextElementListener {
    private AlbumFeedParser parser;

    TitleTextListener(AlbumFeedParser parser) {
        this.parser = parser;
    }
    @Override
    public final void end(String body) {
        this.parser.currentEntry.setTitle(body);
    }
}
