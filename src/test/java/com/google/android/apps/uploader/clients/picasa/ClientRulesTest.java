/*
 * Checks that PicasaClient.parseFeed turns an Atom album feed into AccountInfo values carrying id,
 * title and account. The feed is wrapped in the reply-block format that the connection hands back.
 * The reply helper builds that block by hand, so the test needs neither a network nor the proxy.
 */
package com.google.android.apps.uploader.clients.picasa;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.AbstractBlockSource;
import unnamed.StoredBlock;

/** The album feed parsing and the video tag and text rules that the share screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class ClientRulesTest {
  @Test
  public void albumFeedGivesEachAlbumsIdTitleAndAccount() throws Exception {
    String feed = "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:gphoto='http://schemas.google.com/photos/2007'>"
        + "<entry><id>http://x/1</id><title>Trips</title><gphoto:id>42</gphoto:id></entry>"
        + "<entry><title>Pets</title><gphoto:id>43</gphoto:id></entry></feed>";
    // The last argument is true here, with a feed root, and false below, with a lone entry root;
    // the lone entry still yields a one-element list.
    List albums = PicasaClient.parseFeed("alice@example.com", reply(feed), true);
    assertEquals(2, albums.size());
    ContentValues first = ((AccountInfo) albums.get(0)).toContentValues();
    assertEquals("42", first.getAsString("_id"));
    assertEquals("Trips", first.getAsString("title"));
    assertEquals("alice@example.com", first.getAsString("account"));
    // The second entry has no Atom id element, yet its id still comes out as 43, so the id is
    // taken from gphoto:id.
    assertEquals("43", ((AccountInfo) albums.get(1)).getId());

    String entry = "<entry xmlns='http://www.w3.org/2005/Atom' xmlns:gphoto='http://schemas.google.com/photos/2007'>"
        + "<title>New</title><gphoto:id>44</gphoto:id></entry>";
    assertEquals("44", ((AccountInfo) PicasaClient.parseFeed("a", reply(entry), false).get(0)).getId());
  }

  /** A forwarded reply's body: its header table, then the XML. */
  private static AbstractBlockSource reply(String xml) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The header table is a one-byte count (here 1) followed by each name and value in modified
    // UTF-8; the XML follows with no length prefix.
    out.writeByte(1);
    out.writeUTF("Content-Type");
    out.writeUTF("application/atom+xml");
    out.write(xml.getBytes("UTF-8"));
    return new StoredBlock(200, bytes.toByteArray());
  }
}
