/*
 * Builds the text sent with a video upload. buildTags filters free-form tag input into a comma
 * list. sanitizeText caps the length, falls back to a default, removes angle brackets and escapes
 * ampersands. buildRequestBody assembles a multipart body from an Atom XML entry and a media part.
 * It inserts values into the XML without escaping, so the settings activity first passes them
 * through the other two methods.
 */
package com.google.android.apps.uploader.clients.youtube;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import java.util.StringTokenizer;

import unnamed.StringUtil;

public class UploadUtils {

    public UploadUtils() {
    }

    public UploadUtils(Context context) {
    }

    /**
     * Splits on whitespace, commas and semicolons. A tag is kept, in input order, if its length is
     * within bounds and the running total stays under the maximum; the added comma is not counted.
     * Example: "cat dog;x" with min 2, max 10 and total 20 gives "cat,dog"; "x" is too short.
     */
    public static String buildTags(String tagsString, int minTagLength, int maxTagLength, int maxTotalTagsLength, String defaultTag) {
        StringBuilder filteredTags = new StringBuilder();
        if (!TextUtils.isEmpty(tagsString)) {
            // Turning whitespace runs into commas lets one tokenizer split on all three
            // separators; StringTokenizer skips adjacent separators, so no empty tokens appear.
            tagsString = tagsString.replaceAll("\\s+", ",");
            StringTokenizer st = new StringTokenizer(tagsString, ",;");
            while (st.hasMoreTokens()) {
                String tag = st.nextToken();
                int tagLength = tag.length();
                // The running length already counts earlier commas, so an accepted tag never
                // pushes the result past maxTotalTagsLength. With a total of 7, "ab cd ef" keeps
                // ab (2 < 7) and cd (2 + 2 = 4 < 7), giving "ab,cd", then rejects ef (2 + 5 = 7).
                if (minTagLength <= tagLength
                        && tagLength <= maxTagLength
                        && tagLength + filteredTags.length() < maxTotalTagsLength) {
                    filteredTags.append(filteredTags.length() > 0 ? "," : "").append(tag);
                }
            }
        }
        // If every tag was rejected the string is empty, and defaultTag is returned instead, cut
        // to the total limit.
        return sanitizeText(filteredTags.toString(), maxTotalTagsLength, defaultTag);
    }

    /**
     * Empty text becomes defaultText before truncation, so the default is cut too. Escaping runs
     * after the cut, so the result can exceed maxLength: "a&b" with maxLength 3 becomes "a&amp;b",
     * 7 characters.
     */
    public static String sanitizeText(String text, int maxLength, String defaultText) {
        String txt = text;
        if (StringUtil.isEmpty(txt)) {
            txt = defaultText;
        }
        if (txt.length() > maxLength) {
            txt = txt.substring(0, maxLength);
        }
        // Angle brackets are removed before the ampersand pass, so & is the only character turned
        // into an entity.
        return txt.replaceAll("[<>]", "").replaceAll("&", "&amp;");
    }

    public static String buildRequestBody(String name, String mimeType, String title, String tags, String description, boolean isPublic, Location location) {
        StringBuilder buffer = new StringBuilder();
        // The auth token, boundary and binary markers are written as literal placeholders; nothing
        // in this method substitutes them.
        buffer.append("Authorization: GoogleLogin auth=%=_auth_token_=%")
                .append("\r\nGData-Version: 2")
                .append("\r\nX-GData-Client: YOUR_CLIENT_ID")
                .append("\r\nX-GData-Key: key=YOUR_DEVELOPER_KEY")
                .append("\r\nSlug: " + name)
                .append("\r\n").append("%=_boundary_line_=&")
                .append("\r\n")
                .append("Content-Type: application/atom+xml; charset=UTF-8")
                .append("\r\n")
                .append("\r\n");
        String yt = "<?xml version=\"1.0\"?>\n" +
                "<entry xmlns='http://www.w3.org/2005/Atom' " +
                " xmlns:media='http://search.yahoo.com/mrss/' " +
                " xmlns:yt='http://gdata.youtube.com/schemas/2007'\n"
                +
                "  xmlns:georss='http://www.georss.org/georss'\n"
                +
                "  xmlns:gml='http://www.opengis.net/gml'>\n"
                +
                "  <category scheme='http://schemas.google.com/g/2005#kind'\n"
                +
                "      term='http://schemas.google.com/videos/2007#video'/>\n"
                +
                "  <media:group>\n"
                +
                "    <media:title type='plain'>" + title + "</media:title>\n" // title
                +
                "    <media:caption type='plain'>" + title + "</media:caption>\n" // same as title
                +
                "    <media:description type='plain'>" + description + "</media:description>\n" // description
                +
                "    <media:category scheme='http://gdata.youtube.com/schemas/2007/categories.cat'>\n"
                +
                "      Entertainment</media:category>\n"
                +
                "    <media:category scheme='http://gdata.youtube.com/schemas/2007/developertags.cat'>\n"
                +
                "android"
                +
                "</media:category>\n"
                +
                "    <media:keywords>" + tags + "</media:keywords>\n"
                +
                "    " + (isPublic ? "" : "<yt:private/>\n")
                +
                "  </media:group>\n";
        // Coordinates go after media:group as "latitude longitude" in degrees, so 37.42 and
        // -122.08 give "37.42 -122.08"; with no location the element is left out.
        if (location != null) {
            yt += "<georss:where><gml:Point><gml:pos>";
            yt += (location.getLatitude() + " " + location.getLongitude());
            yt += ("</gml:pos></gml:Point></georss:where>");
        }

        yt += "</entry>";
        // The XML part is followed by a second boundary, the media part's headers with the given
        // MIME type, the binary placeholder and a closing boundary marker.
        buffer.append(yt)
                .append("\r\n")
                .append("%=_boundary_line_=&")
                .append("\r\n")
                .append("Content-Type: ").append(mimeType)
                .append("\r\n")
                .append("Content-Transfer-Encoding: binary")
                .append("\r\n")
                .append("\r\n")
                .append("%=_binary_=&")
                .append("\r\n")
                .append("%=_boundary_line_=&");

        return buffer.toString();
    }
}
