/*
 * Builds a resumable multipart POST that uploads one photo, together with an Atom metadata entry,
 * to a per-user dropbox album URL. createUploadRequest reads the title, position, user email and
 * auth token from the upload's settings map. It gets the request from getResumableHttpRequest,
 * which builds the URL in getUploadUrl, and then sets the login auth header. It then adds two body
 * parts in a fixed order: the XML from getUploadMetadata, then the photo stream with the photo's
 * MIME type.
 */
package com.google.android.apps.uploader.panoramio.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.apps.uploader.common.UploadInfo;
import com.google.android.apps.uploader.common.network.MasfUploadConnector;
import com.cyterel.masf.InputStreamProvider;
import com.cyterel.masf.protocol.BodyPart;
import com.cyterel.masf.services.resume.ResumableHttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class MasfPanoramioConnector extends MasfUploadConnector implements PanoramioConnector {
    private static final String POST_PREFIX = "http://upload.panoramio.com/feed/api/user/";

    private static final String POST_POSTFIX = "/album/dropbox";

    private static final String META_DATA = "<entry xmlns='http://www.w3.org/2005/Atom' xmlns:gml='http://www.opengis.net/gml'"
            + " xmlns:georss='http://www.georss.org/georss'>"
            + "<summary>@@@SUMMARY@@@</summary>"
            + "<georss:where>"
            + "<gml:Point>"
            + "<gml:pos>@@@POSITION@@@</gml:pos>"
            + "</gml:Point>"
            + "</georss:where>"
            + "<category scheme=\"http://schemas.google.com/g/2005#kind\" "
            + "term=\"http://schemas.google.com/photos/2007#photo\"/>" + "</entry>";

    public MasfPanoramioConnector(Context context) {
        super(context);
    }

    @Override
    protected ResumableHttpRequest createUploadRequest(UploadInfo photo, InputStreamProvider in) {
        Map<String, String> settings = photo.getSettings();
        String title = settings.get(PHOTO_TITLE);
        String position = settings.get(PHOTO_POSITION);
        String username = settings.get(USER_EMAIL);
        String token = settings.get(AUTH_TOKEN);

        // The URL comes from the username alone; if URL encoding fails, getUploadUrl yields an
        // empty string and the request is built with it.
        ResumableHttpRequest req = getResumableHttpRequest(username);
        req.setMethod("POST");
        req.setConnectionProperty(AUTH_HEADER_KEY, AUTH_HEADER_VALUE + token);
        // Body parts go out in the order they are added, so the metadata part must be added before
        // the photo stream.
        req.addBodyPart(new BodyPart("application/atom+xml", getUploadMetadata(title, position)));
        req.addBodyPart(new BodyPart(photo.getMimeType(), in));
        return req;
    }

    /**
     * Formats metadata using provided metadata.
     */
    public String getUploadMetadata(String title, String position) {
        // Every "]]>" is removed and the rest is HTML-escaped, so quotes, < and & cannot break the
        // XML; e.g. title "A&B]]>" becomes "A&amp;B". Both arguments must be non-null, since
        // replaceAll is called on them.
        String metadata = META_DATA
                .replace("@@@SUMMARY@@@", TextUtils.htmlEncode(title.replaceAll("\\]\\]>", "")));
        return metadata.replace("@@@POSITION@@@",
                TextUtils.htmlEncode(position.replaceAll("\\]\\]>", "")));
    }

    /**
     * Returns Panoramio upload URL.
     */
    public String getUploadUrl(String username) {
        String uploadUrl = "";
        try {
            uploadUrl = String.format("%s%s%s",
                            POST_PREFIX, URLEncoder.encode(username, ENCODING), POST_POSTFIX);
        } catch (UnsupportedEncodingException e) {
            // The failure is only logged, and the method returns the empty string it started with.
            Log.i("MediaUploader", "Error encoding URL" + e.getMessage());
        }

        return uploadUrl;
    }

    /**
     * Protected factory; createUploadRequest gets its request only through this method, so a
     * subclass can supply a different request object.
     */
    protected ResumableHttpRequest getResumableHttpRequest(String username) {
        return new ResumableHttpRequest(getUploadUrl(username));
    }
}
