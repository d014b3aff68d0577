/*
 * Collects albums from a Picasa Atom response through android.sax listeners: each entry element
 * starts a new Album, its Atom title and Picasa id texts fill it, and the entry's end adds it to
 * the list. With parseFeed true the root is a feed holding many entries; with false the root is
 * itself the single entry. The caller passes getContentHandler to a SAX parser and reads getAlbums
 * afterwards.
 */
package com.google.android.apps.uploader.picasa.network;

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
  
  /**
   * Album of the entry being parsed; the title and id listeners write into it, so they rely on
   * start having run for the enclosing entry.
   */
  private Album album;
  private List<Album> albums;
  private ContentHandler handler = null;
  private final boolean parseFeed;
    
  private static final String ATOM_NAMESPACE = 
    "http://www.w3.org/2005/Atom";
  private static final String PICASA_NAMESPACE = 
    "http://schemas.google.com/photos/2007";

  public PicasaAlbumHandler(boolean parseFeed) {
    albums = new ArrayList<Album>();
    this.parseFeed = parseFeed;
    init();
  }
  
  public List<Album> getAlbums() {
    return albums;
  }
  
  private void init() {
    RootElement root;
    Element entry;
    if (parseFeed) {
      root = new RootElement(ATOM_NAMESPACE, "feed");
      entry = root.getChild(ATOM_NAMESPACE, "entry");
    } else {
      root = new RootElement(ATOM_NAMESPACE, "entry");
      entry = root;
    }
    entry.setElementListener(this);
    entry.getChild(ATOM_NAMESPACE, "title").setEndTextElementListener(
        new EndTextElementListener() {
      @Override
      public void end(String body) {
        album.setTitle(body);      
      }
    });
    entry.getChild(PICASA_NAMESPACE, "id").setEndTextElementListener(
        new EndTextElementListener() {
      @Override
      public void end(String body) {
        album.setId(body);
      }
    });
    handler = root.getContentHandler();
  }

  @Override
  public void start(Attributes attributes) {
    album = new Album();
  }

  @Override
  public void end() {
    albums.add(album);    
  }
  
  public ContentHandler getContentHandler() {
    return handler;
  }
}
