/*
 * Builds the resumable multipart POST that uploads one video to a user's YouTube GData uploads
 * feed. createUploadRequest reads the title, tags, description and public flag from the video's
 * settings map. It passes each text field through restrictField, using limits and defaults from
 * app resources, then sets the auth and GData headers. It adds two body parts in order: the Atom
 * XML entry from getUploadMetadata, then the raw video stream. The username and auth token come
 * from the authorization provider supplied by the base class.
 */
package com.google.android.apps.uploader.youtube.network;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.apps.uploader.R;
import com.google.android.apps.uploader.common.UploadInfo;
import com.google.android.apps.uploader.common.network.MasfUploadConnector;
import unnamed.StringUtil;
import com.cyterel.masf.InputStreamProvider;
import com.cyterel.masf.protocol.BodyPart;
import com.cyterel.masf.services.resume.ResumableHttpRequest;

import java.util.Map;
import java.util.StringTokenizer;

public class MasfYouTubeConnector extends MasfUploadConnector implements YouTubeConnector {

    private static final String CLIENT_ID = "YOUR_CLIENT_ID";

    private static final String DEVELOPER_ID
        = "YOUR_DEVELOPER_KEY";

    // Developer tag attached to every uploaded video.
    private static final String DEV_TAG = "android";

    public MasfYouTubeConnector(Context context) {
        super(context);
    }

    public MasfYouTubeConnector(MASFProvider testMasfProvider) {
        super(testMasfProvider);
    }

    @Override
    protected ResumableHttpRequest createUploadRequest(UploadInfo video,
            InputStreamProvider in) {
        Map<String, String> settings = video.getSettings();

        String title = settings.get(VIDEO_TITLE);
        String rawTags = settings.get(VIDEO_TAGS);
        String description = settings.get(VIDEO_DESCRIPTION);
        // Boolean.parseBoolean yields false for a missing value or anything but "true" (any case),
        // so an unset flag makes the video private.
        boolean publicAccess = Boolean.parseBoolean(settings.get(VIDEO_PUBLIC_ACCESS));

        Resources res = context.getResources();

        String videoName = video.getName();
        // extPos > 0 keeps a name such as ".mp4" whole while "clip.mp4" becomes "clip"; this is
        // the fallback title.
        int extPos = videoName.lastIndexOf('.');
        if (extPos > 0) {
            videoName = videoName.substring(0, extPos);
        }

        title = restrictField(title, res.getInteger(R.integer.yt_max_title_length), videoName);

        StringBuilder tagsBuilder = new StringBuilder();
        int maxTotalTagsLength = res.getInteger(R.integer.yt_max_total_tags_length);
        if (!StringUtil.isEmpty(rawTags)) {
            // Turning whitespace into commas lets the tokenizer split on whitespace, commas and
            // semicolons alike; StringTokenizer drops the empty tokens that runs of separators
            // produce.
            rawTags = rawTags.replaceAll("\\s+", ",");
            StringTokenizer tokenizer = new StringTokenizer(rawTags, ",;");
            int minTagLength = res.getInteger(R.integer.yt_min_tag_length);
            int maxTagLength = res.getInteger(R.integer.yt_max_tag_length);
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                int len = token.length();
                // A tag is kept only if its length is within the min/max range and the joined
                // length plus the tag stays strictly below the total limit; the comma is not
                // counted. For example, with a limit of 10, "abcd" plus "efgh" checks 4+4=8<10 and
                // gives "abcd,efgh". A tag that fails is skipped, but a later shorter one can
                // still be added.
                if (minTagLength <= len && len <= maxTagLength &&
                        (tagsBuilder.length() + len) < maxTotalTagsLength) {
                    tagsBuilder.append(tagsBuilder.length() > 0 ? "," : "").append(token);
                }
            }
        }
        String tags = tagsBuilder.toString();
        // If no tag survived the filter, the default tag from resources is used; the result is
        // also truncated and escaped.
        tags = restrictField(tags, maxTotalTagsLength,
                res.getString(R.string.yt_default_tag));

        description = restrictField(description,
                res.getInteger(R.integer.yt_max_description_length),
                context.getString(R.string.yt_default_description));

        String username = getAuthorizationProvider().getUsername();
        String authToken = getAuthorizationProvider().getAuthToken();

        ResumableHttpRequest req = new ResumableHttpRequest(getUploadUrl(username));
        req.setMethod("POST");
        // The token from the authorization provider is sent in GoogleLogin form.
        req.setConnectionProperty("Authorization", "GoogleLogin auth=" + authToken);
        req.setConnectionProperty("GData-Version", "2");
        req.setConnectionProperty("X-GData-Client", CLIENT_ID);
        req.setConnectionProperty("X-GData-Key", "key=" + DEVELOPER_ID);
        // Slug carries the full file name, extension included, unlike the title fallback.
        req.setConnectionProperty("Slug", video.getName());

        // write the head of request,an XML containing video data
        String metadata = getUploadMetadata(
                username, title, tags, description, publicAccess);
        req.addBodyPart(new BodyPart("application/atom+xml", metadata));

        // write the body of request
        BodyPart binary = new BodyPart(video.getMimeType(), in);

        // The second part is the raw video stream under the video's own MIME type.
        binary.setConnectionProperty("Content-Transfer-Encoding", "binary");
        req.addBodyPart(binary);

        return req;
    }

    /**
     * Replaces an empty field with defaultValue, cuts it to maxLength, then strips '<' and '>' and
     * escapes '&'. Escaping runs after the cut, so each '&' adds four characters beyond maxLength.
     */
    private String restrictField(String field, int maxLength, String defaultValue) {
        if (StringUtil.isEmpty(field)) {
            field = defaultValue;
        }
        if (field.length() > maxLength) {
            field = field.substring(0, maxLength);
        }
        return field.replaceAll("[<>]", "").replaceAll("&", "&amp;");
    }

    private String getUploadUrl(String username) {
        return "https://uploads.gdata.youtube.com/feeds/api/users/" + username + "/uploads";
    }

    /**
     * The entry is assembled by string concatenation, so title, tags and description must already
     * have passed through restrictField. The title fills both the title and caption elements, the
     * category is always Entertainment, and yt:private is emitted only when publicAccess is false.
     */
    private String getUploadMetadata(String username, String title, String tags, String description,
            boolean publicAccess) {
        String metadata =
            "<?xml version=\"1.0\"?>\n" +
                // Initialize the Atom namespace and default XML namespace
                "<entry xmlns='http://www.w3.org/2005/Atom' " +
                // Initialize the namespaces for the extensions
                "  xmlns:media='http://search.yahoo.com/mrss/' " +
                " xmlns:yt='http://gdata.youtube.com/schemas/2007'>\n" +
                "  <author>\n    <name>" + username + "</name>\n" +
                "  </author>\n" +
                "  <category scheme='http://schemas.google.com/g/2005#kind'\n" +
                "      term='http://schemas.google.com/videos/2007#video'/>\n" +
                "  <media:group>\n" +
                "    <media:title type='plain'>" + title + "</media:title>\n" +
                "    <media:caption type='plain'>" + title + "</media:caption>\n" +
                "    <media:description type='plain'>" + description + "</media:description>\n" +
                "    <media:category " +
                "scheme='http://gdata.youtube.com/schemas/2007/categories.cat'>\n" +
                "      Entertainment" + "</media:category>\n" +
                "    <media:category " +
                "scheme='http://gdata.youtube.com/schemas/2007/developertags.cat'>\n" +
                                  DEV_TAG  + "</media:category>\n" +
                "    <media:keywords>" + tags + "</media:keywords>\n" +
                "    " + (publicAccess ? "" : "<yt:private/>\n") +
                "  </media:group>\n" +
                "</entry>";
        return metadata;
    }
}
