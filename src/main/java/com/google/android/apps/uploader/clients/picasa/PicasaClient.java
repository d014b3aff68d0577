/*
 * Talks to the Picasa Web Albums feed. fetchAlbums and createAlbum each build an HTTP request to
 * the user's album feed and add a GoogleLogin authorization header with a token from the
 * AuthProvider. Each then attaches, as the request's meta, a request object that holds the
 * callback and the request itself, and hands it to a RequestForwarder queue. parseFeed is the
 * static step that reads a feed response from a block source and turns it into album entries
 * through AlbumFeedParser.
 */
package com.google.android.apps.uploader.clients.picasa;

import android.content.Context;
import android.util.Xml;

import java.io.IOException;
import java.util.List;

import org.xml.sax.SAXException;

import unnamed.AbstractBlockSource;
import unnamed.HttpRequest2;
import unnamed.RecordReader;

import com.google.android.apps.uploader.AuthProvider;
import com.google.android.apps.uploader.RequestForwarder;
import com.google.android.apps.uploader.UploadException;

/**
 * Picasa Web Album implementation.
 */
public final class PicasaClient implements AlbumService {

    private Context context;
    /**
     * Shared by both request methods; every request built here is handed to this one forwarder.
     */
    RequestForwarder requestQueue;

    public PicasaClient(Context context) {
        super();

        this.context = context;
        requestQueue = new RequestForwarder();
    }

    @SuppressWarnings("all")
    public static List parseFeed(String account, AbstractBlockSource records, boolean isAllAlbums) throws UploadException {
        try {
            final RecordReader reader = new RecordReader(records);
            final AlbumFeedParser parser = new AlbumFeedParser(account, isAllAlbums);
            // The input is parsed with UTF-8 as the given encoding; the parser's content handler
            // collects the entries, which are read back once parsing ends.
            Xml.parse(reader.getInput(), Xml.findEncodingByName("UTF-8"), parser.getContentHandler());
            return parser.getEntries();
        } catch (IOException e) {
            // Read failures and parse failures both surface as an UploadException with no message
            // and the original exception as its cause.
            throw new UploadException(null, e);
        } catch (SAXException e) {
            throw new UploadException(null, e);
        }
    }

    public static void addAuthHeader(HttpRequest2 request, String authToken) {
        // Given a null token, string concatenation sends the literal text "auth=null".
        request.put("Authorization", "GoogleLogin auth=" + authToken);
    }

    @Override
    public final void fetchAlbums(String account, AuthProvider authProvider, AlbumCallback callback) {
        HttpRequest2 request = new HttpRequest2("https://picasaweb.google.com/data/feed/tiny/user/default/");
        String authToken = authProvider.getAuthToken(account);
        addAuthHeader(request, authToken);
        request.setMeta(new NewAlbumRequest(this, context, account, authProvider, true, callback, account, request));
        requestQueue.addRequest(request);
    }

    @Override
    public final void createAlbum(String account, AuthProvider authProvider, String title, String visibility, AlbumCallback callback) {
        HttpRequest2 request = new HttpRequest2("https://picasaweb.google.com/data/feed/tiny/user/default/");
        request.put("Content-Type", "application/atom+xml");
        String authToken = authProvider.getAuthToken(account);
        addAuthHeader(request, authToken);
        request.setMethod("POST");
        // Removing "]]>" keeps the title from ending the CDATA section early, so "a]]>b" becomes
        // "ab"; the visibility text is inserted as given.
        request.setBody("<entry xmlns='http://www.w3.org/2005/Atom' xmlns:media='http://search.yahoo.com/mrss/' xmlns:gphoto='http://schemas.google.com/photos/2007'><title type='text'><![CDATA[@@@TITLE@@@]]></title><gphoto:access>@@@ACCESS@@@</gphoto:access><gphoto:commentingEnabled>true</gphoto:commentingEnabled><category scheme='http://schemas.google.com/g/2005#kind' term='http://schemas.google.com/photos/2007#album'></category></entry>"
                .replace("@@@TITLE@@@", title.replaceAll("\\]\\]>", "")).replace("@@@ACCESS@@@", visibility).getBytes());
        request.setMeta(new AlbumRequest(this, context, account, authProvider, true, callback, account, request));
        requestQueue.addRequest(request);
    }
}
