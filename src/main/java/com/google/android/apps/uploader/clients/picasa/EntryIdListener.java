package com.google.android.apps.uploader.clients.picasa;

import android.sax.EndTextElementListener;

/**
 * Stores the text of an entry's id element, from the photos namespace, as the id of the parser's
 * current entry.
 */
final class EntryIdListener implements EndTextElementListener {
    private AlbumFeedParser parser;

    EntryIdListener(AlbumFeedParser parser) {
        this.parser = parser;
    }
    @Override
    public final void end(String body) {
        this.parser.currentEntry.setId(body);
    }
}
