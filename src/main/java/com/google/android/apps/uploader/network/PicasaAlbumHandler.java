/*
 * Turns a Picasa Atom response into Album objects using android.sax listeners wired once in init.
 * Each entry element starts a new Album, its Atom title and Picasa id texts fill it, and the
 * entry's end appends it. The root is either a feed holding entries or a lone entry, chosen by the
 * constructor flag. getContentHandler is handed to the parser, after which getAlbums holds the
 * results.
 */
package com.google.android.apps.uploader.network;

import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import com.google.android.apps.uploader.Album;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

public class PicasaAlbumHandler implements ElementListener {

  private static final String ATOM_NAMESPACE = "http://www.w3.org/2005/Atom";
  private static final String PICASA_NAMESPACE = "http://schemas.google.com/photos/2007";

  private final boolean parseFeed;
  
  /**
   * The entry being filled; title and id listeners write to it, so they rely on start having run
   * for the enclosing entry.
   */
  private Album album;
  private ContentHandler handler;
  /**
   * Stays empty when the response has no entry elements.
   */
  private List<Album> albums = new ArrayList<Album>();

  public PicasaAlbumHandler(boolean isFeed) {
    parseFeed = isFeed;
    init();
  }
  
  public List<Album> getAlbums() {
    return albums;
  }

  private void init() {
    Element entryElement;
    RootElement root;
    if (parseFeed) {
      root = new RootElement(ATOM_NAMESPACE, "feed");
      entryElement = root.getChild(ATOM_NAMESPACE, "entry");
    } else {
      root = new RootElement(ATOM_NAMESPACE, "entry");
      entryElement = root;
    }
    
    entryElement.setElementListener(this);

    Element titleElement = entryElement.getChild(ATOM_NAMESPACE, "title");
    titleElement.setEndTextElementListener(new EndTextElementListener() {
      public void end(String body) {
        album.setTitle(body);
      }
    });
    Element idElement = entryElement.getChild(PICASA_NAMESPACE, "id");
    idElement.setEndTextElementListener(new EndTextElementListener() {
      public void end(String body) {
        album.setId(body);
      }
    });

    handler = root.getContentHandler();
  }

  public void start(Attributes attributes) {
    album = new Album();
  }

  public void end() {
    albums.add(album);
  }

  public ContentHandler getContentHandler() {
    return handler;
  }
}
