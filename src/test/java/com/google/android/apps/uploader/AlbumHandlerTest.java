/*
 * Robolectric tests that run PicasaAlbumHandler's SAX content handler over inline Atom XML and
 * count the albums it collects. One test builds the handler with true and parses a feed of four
 * entries. The other builds it with false and parses a single entry.
 */
package com.google.android.apps.uploader;

import android.util.Xml;

import static org.junit.Assert.assertEquals;

import com.google.android.apps.uploader.network.PicasaAlbumHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlbumHandlerTest {
  private PicasaAlbumHandler contentHandler;

  @Test
  public void testCanParseFeed() throws Exception {
    // Four atom:entry elements, each with a title and a gphoto:id, must give four albums.
    contentHandler = new PicasaAlbumHandler(true);
    String xml = "<?xml version=\"1.0\"?><atom:feed"
        + " xmlns:atom=\"http://www.w3.org/2005/Atom\""
        + " xmlns:gphoto=\"http://schemas.google.com/photos/2007\">"
        + "<atom:entry><atom:title>test</atom:title>"
        + "<gphoto:id>5273403196995988881</gphoto:id></atom:entry>"
        + "<atom:entry><atom:title>Z album!</atom:title>"
        + "<gphoto:id>5273000465589710049</gphoto:id></atom:entry>"
        + "<atom:entry><atom:title>Denmark</atom:title>"
        + "<gphoto:id>5271813385007349393</gphoto:id></atom:entry>"
        + "<atom:entry><atom:title>No Agreement at The Cross Kings</atom:title>"
        + "<gphoto:id>5257121996212402193</gphoto:id></atom:entry></atom:feed>";
    // android.util.Xml.parse drives the handler directly from the string, so no network or file is
    // involved.
    Xml.parse(xml, contentHandler.getContentHandler());
    assertEquals(4, contentHandler.getAlbums().size());
  }

  @Test
  public void testCanParseEntry() throws Exception {
    // Here the root element is atom:entry itself rather than a feed, and exactly one album is
    // expected.
    contentHandler = new PicasaAlbumHandler(false);
    String xml = "<?xml version=\"1.0\"?><atom:entry"
        + " xmlns:atom=\"http://www.w3.org/2005/Atom\""
        + " xmlns:gphoto=\"http://schemas.google.com/photos/2007\">"
        + "<atom:title>Trip To Italy</atom:title>"
        + "<gphoto:id>5234895224305218129</gphoto:id></atom:entry>";
    Xml.parse(xml, contentHandler.getContentHandler());
    assertEquals(1, contentHandler.getAlbums().size());
  }
  
  /**
   * The same four-entry feed text that testCanParseFeed builds inline.
   */
  private static final String GOOD_FEED = "<?xml version=\"1.0\"?><atom:feed"
    + " xmlns:atom=\"http://www.w3.org/2005/Atom\""
    + " xmlns:gphoto=\"http://schemas.google.com/photos/2007\">"
    + "<atom:entry><atom:title>test</atom:title>"
    + "<gphoto:id>5273403196995988881</gphoto:id></atom:entry>"
    + "<atom:entry><atom:title>Z album!</atom:title>"
    + "<gphoto:id>5273000465589710049</gphoto:id></atom:entry>"
    + "<atom:entry><atom:title>Denmark</atom:title>"
    + "<gphoto:id>5271813385007349393</gphoto:id></atom:entry>"
    + "<atom:entry><atom:title>No Agreement at The Cross Kings</atom:title>"
    + "<gphoto:id>5257121996212402193</gphoto:id></atom:entry></atom:feed>";

  /**
   * The same single-entry text that testCanParseEntry builds inline.
   */
  private static final String GOOD_ENTRY = "<?xml version=\"1.0\"?>"
    + "<atom:entry xmlns:atom=\"http://www.w3.org/2005/Atom\""
    + " xmlns:gphoto=\"http://schemas.google.com/photos/2007\">"
    + "<atom:title>Trip To Italy</atom:title>"
    + "<gphoto:id>5234895224305218129</gphoto:id></atom:entry>";
}
