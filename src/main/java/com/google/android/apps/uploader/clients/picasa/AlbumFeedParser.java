package com.google.android.apps.uploader.clients.picasa;

import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

/**
 * Parser for responses to album feed and album creation. Parses out necessary fields
 * for album display. See {@link AccountInfo} for more details.
 */
public final class AlbumFeedParser implements ElementListener {
    /**
     * Account album is associated with.
     */
    private final String accountName;
    /**
     * Is this the result of an album creation or is it a feed response.
     */
    private final boolean isFeed;
    /**
     * Local list for entries in response.
     */
    private List entries;
    /**
     * Parser for handling response data stream.
     */
    private ContentHandler contentHandler;
    /**
     * Object storing the current entry.
     */
    AccountInfo currentEntry;

    /**
     * When feed is true, the root is <feed> with <entry> children; when false, a single <entry> is
     * the root. Both use the Atom namespace.
     */
    public AlbumFeedParser(String account, boolean feed) {
        this.accountName = account;
        this.isFeed = feed;
        entries = new ArrayList();
        RootElement root;
        Element entry;
        if (isFeed) {
            root = new RootElement("http://www.w3.org/2005/Atom", "feed");
            entry = root.getChild("http://www.w3.org/2005/Atom", "entry");
        } else {
            entry = root = new RootElement("http://www.w3.org/2005/Atom", "entry");
        }
        // start() makes a fresh AccountInfo for each entry and end() appends it. The child
        // listeners write into that current entry, so they only work inside an entry.
        entry.setElementListener(this);
        Element title = entry.getChild("http://www.w3.org/2005/Atom", "title");
        title.setEndTextElementListener(new TitleTextListener(this));
        // The album id comes from the photos namespace "id" element, not from the Atom id.
        Element id = entry.getChild("http://schemas.google.com/photos/2007", "id");
        id.setEndTextElementListener(new EntryIdListener(this));
        Element numPhotos = entry.getChild("http://schemas.google.com/photos/2007", "numphotos");
        numPhotos.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentEntry.setPhotoCount(Integer.parseInt(body.trim()));
            }
        });
        Element albumType = entry.getChild("http://schemas.google.com/photos/2007", "albumType");
        albumType.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentEntry.setAlbumType(body.trim());
            }
        });
        contentHandler = root.getContentHandler();
    }

    /**
     * Returns the parser's own list, filled as parsing runs.
     */
    public final List getEntries() {
        return entries;
    }

    public final ContentHandler getContentHandler() {
        return contentHandler;
    }

    @Override
    public final void end() {
        // Entries are appended even when their title or id never appeared.
        entries.add(currentEntry);
    }

    @Override
    public final void start(Attributes attributes) {
        // Every entry is tagged with the parser's account; bulkInsert uses this to decide which
        // rows to replace.
        currentEntry = new AccountInfo(accountName);
    }
}
