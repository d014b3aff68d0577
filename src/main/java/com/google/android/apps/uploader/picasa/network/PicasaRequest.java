/*
 * Builds the pieces of Picasa Web Albums HTTP calls: a resumable upload of one media item to an
 * existing album, or the Atom XML body that creates a new album. Each constructor fills only the
 * fields its own path needs and leaves the rest null. So newUploadRequest and getUploadUrl need
 * the four-argument constructor, and getNewAlbumMetadata needs the two-argument one. An upload is
 * a POST to the album URL carrying the login token header, an Atom metadata part, and then the
 * media part read from the given stream provider.
 */
package com.google.android.apps.uploader.picasa.network;

import com.cyterel.masf.InputStreamProvider;
import com.cyterel.masf.protocol.BodyPart;
import com.cyterel.masf.services.resume.ResumableHttpRequest;

/**
 * A PicasaRequest creates the HTTP requests for uploading media to Picasa.
 */
public class PicasaRequest {

    public static final String AUTH_HEADER_KEY = "Authorization";
    /**
     * Prefix of the Authorization value; newUploadRequest appends the raw token directly after it.
     */
    public static final String AUTH_HEADER_VALUE = "GoogleLogin auth=";

    public static final String NEW_ALBUM =
            "https://picasaweb.google.com/data/feed/tiny/user/default/";
    public static final String GET_ALBUMS =
            "https://picasaweb.google.com/data/feed/tiny/user/default/";

    /**
     * getUploadUrl appends the album id, so id 123 yields the feed base followed by albumid/123.
     */
    public static final String POST_TO_ALBUM =
            "https://picasaweb.google.com/data/feed/tiny/user/default/" + "albumid/";

    /**
     * Atom entry sent as the first body part of an upload; getUploadMetadata fills both
     * placeholders, which sit inside CDATA sections.
     */
    private static final String META_DATA =
            "<entry xmlns='http://www.w3.org/2005/Atom'>"
            + "<title><![CDATA[@@@TITLE@@@]]></title>"
            + "<summary><![CDATA[@@@SUMMARY@@@]]></summary>"
            + "<category scheme=\"http://schemas.google.com/g/2005#kind\""
            + " term=\"http://schemas.google.com/photos/2007#photo\"/>"
            + "</entry>";

    // the body of the POST request to create a new album.
    private static final String NEW_ALBUM_BODY =
        "<entry xmlns='http://www.w3.org/2005/Atom'"
        + " xmlns:media='http://search.yahoo.com/mrss/'"
        + " xmlns:gphoto='http://schemas.google.com/photos/2007'>"
        + "<title type='text'><![CDATA[@@@TITLE@@@]]></title>"
        + "<gphoto:access>@@@ACCESS@@@</gphoto:access>"
        + "<gphoto:commentingEnabled>true</gphoto:commentingEnabled>"
        + "<category scheme='http://schemas.google.com/g/2005#kind'"
        + " term='http://schemas.google.com/photos/2007#album'>"
        + "</category></entry>";

    private final String title;
    private final String caption;
    private final String albumId;
    private final String mimeType;

    private final String albumTitle;
    private final String albumAccess;

    /**
     * Creates a PicasaRequest to upload to the given Picasa album.
     */
    public PicasaRequest(String title, String caption, String uploadAlbumId, String mimeType) {
        this.title = title;
        this.caption = caption;
        this.albumId = uploadAlbumId;
        this.mimeType = mimeType;

        this.albumAccess = null;
        this.albumTitle = null;
    }

    /**
     * Creates PicasaRequest which will create a new album with this title and this access level.
     */
    public PicasaRequest(String albumTitle,String albumAccess) {
        this.albumTitle = albumTitle;
        this.albumAccess = albumAccess;

        this.title = null;
        this.caption = null;
        this.albumId = null;
        this.mimeType = null;
    }

    /**
     * Removes every ]]> from the title and caption, since it would end the CDATA section early;
     * for example, a]]>b becomes ab. A null caption gives an empty summary, but the title must be
     * non-null.
     */
    private String getUploadMetadata() {
        String metadata = META_DATA.replace(
                "@@@TITLE@@@", title.replaceAll("\\]\\]>", ""));
        return metadata.replace(
                "@@@SUMMARY@@@", (caption == null) ? "" : caption.replaceAll("\\]\\]>", ""));
    }

    public String getNewAlbumMetadata() {
        // remove ]]> from the string, since it would terminate CDATA early
        String doctoredTitle = albumTitle.replaceAll("\\]\\]>", "");
        // The access value is inserted as-is, outside CDATA, and both albumTitle and albumAccess
        // must be non-null for String.replace to succeed.
        return NEW_ALBUM_BODY.replace("@@@TITLE@@@", doctoredTitle)
                             .replace("@@@ACCESS@@@", albumAccess);
    }

    public ResumableHttpRequest newUploadRequest(String authToken, InputStreamProvider in) {
        ResumableHttpRequest req = new ResumableHttpRequest(getUploadUrl());
        req.setMethod("POST");
        req.setConnectionProperty(AUTH_HEADER_KEY, AUTH_HEADER_VALUE + authToken);
        // The metadata part is added before the media part, and mimeType labels the media bytes.
        req.addBodyPart(new BodyPart("application/atom+xml", getUploadMetadata()));
        req.addBodyPart(new BodyPart(mimeType, in));
        return req;
    }

    public String getUploadUrl() {
        return POST_TO_ALBUM + albumId;
    }
}
