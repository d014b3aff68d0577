/*
 * Stand-in for the services behind the proxy: the album feed (GET lists albums with an etag and
 * answers 304 while the client's etag holds; POST creates one), photo upload into an album, video
 * upload, and the panoramio photo upload. Each checks the GoogleLogin token against the sign-in
 * stand-in's and answers 401 to any other. Albums and uploaded files are kept, so that a later
 * album list and a test can see them.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MediaServices {
  /** One uploaded file: where it went, its type, its bytes and the metadata sent with it. */
  public static final class Upload {
    public final String album;
    public final String contentType;
    public final byte[] data;
    public final String metadata;

    Upload(String album, String contentType, byte[] data, String metadata) {
      this.album = album;
      this.contentType = contentType;
      this.data = data;
      this.metadata = metadata;
    }
  }

  /** A part of a request body: its content type and bytes. */
  public static final class Part {
    final String contentType;
    final byte[] data;

    public Part(String contentType, byte[] data) {
      this.contentType = contentType;
      this.data = data;
    }
  }

  /** An HTTP reply: status, content type, body and, for the album feed, its etag. */
  public static final class Reply {
    public final int status;
    public final String contentType;
    public final byte[] body;
    public String etag;

    public Reply(int status, String contentType, byte[] body) {
      this.status = status;
      this.contentType = contentType;
      this.body = body;
    }

    Reply(int status, String contentType, String body) {
      this(status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }
  }

  private static final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
  private static final Pattern TITLE = Pattern.compile("<title[^>]*>(?:<!\\[CDATA\\[)?(.*?)(?:\\]\\]>)?</title>", Pattern.DOTALL);
  private static final Pattern ACCESS = Pattern.compile("<gphoto:access>([^<]*)</gphoto:access>");

  /** Album titles by id, in creation order. */
  public final Map<String, String> albums = Collections.synchronizedMap(new LinkedHashMap<String, String>());
  /** The album types ("Default", "InstantUpload", "Buzz") of the albums that have one, by id. */
  public final Map<String, String> albumTypes = Collections.synchronizedMap(new HashMap<String, String>());
  public final List<Upload> uploads = Collections.synchronizedList(new ArrayList<Upload>());
  private int nextAlbumId = 5000;

  /** The sign-in stand-in hands out a token: it is valid until invalidated. */
  public static void issue(String token) {
    tokens.add(token);
  }

  public static void revoke(String token) {
    tokens.remove(token);
  }

  public Reply handle(String method, String url, Map<String, String> headers, List<Part> parts) {
    String auth = headers.get("Authorization");
    String token = auth == null ? null : auth.trim().replaceFirst("^GoogleLogin auth=", "");
    if (token == null || !tokens.contains(token)) {
      return new Reply(401, "text/plain", "Token invalid");
    }
    String path = url.replaceFirst("^[a-z]+://[^/]*", "").replaceFirst("\\?.*", "");
    Matcher album = Pattern.compile("/albumid/([^/]+)$").matcher(path);
    if (method.equals("POST") && album.find()) {
      String id = album.group(1).equals("default") ? "0" : album.group(1);
      if (!id.equals("0") && !albums.containsKey(id)) {
        return new Reply(404, "text/plain", "No album " + id);
      }
      return store(id, parts, "photo");
    }
    if (method.equals("POST") && path.matches("/feed/api/user/[^/]+/album/dropbox")) {
      return store("panoramio", parts, "photo");
    }
    if (method.equals("POST") && path.endsWith("/uploads") && path.contains("/users/")) {
      return store("videos", parts, "video");
    }
    if (path.contains("/data/feed/") && path.contains("/user/")) {
      if (method.equals("GET")) {
        return feed(headers.get("If-None-Match"));
      }
      if (method.equals("POST") && !parts.isEmpty()) {
        String entry = new String(parts.get(0).data, StandardCharsets.UTF_8);
        Matcher title = TITLE.matcher(entry);
        if (!title.find() || title.group(1).trim().isEmpty()) {
          return new Reply(400, "text/plain", "Album title missing");
        }
        String id;
        synchronized (this) {
          id = Integer.toString(nextAlbumId++);
        }
        albums.put(id, title.group(1));
        Matcher access = ACCESS.matcher(entry);
        return new Reply(201, "application/atom+xml", entry(id, title.group(1), 0,
            access.find() ? access.group(1) : "private", null));
      }
    }
    return new Reply(404, "text/plain", "No service at " + path);
  }

  private Reply store(String album, List<Part> parts, String kind) {
    String metadata = null;
    for (Part part : parts) {
      if (part.contentType != null && part.contentType.contains("xml")) {
        metadata = new String(part.data, StandardCharsets.UTF_8);
      } else {
        uploads.add(new Upload(album, part.contentType, part.data, metadata));
        return new Reply(201, "application/atom+xml",
            "<entry xmlns='http://www.w3.org/2005/Atom'><id>" + kind + uploads.size() + "</id></entry>");
      }
    }
    return new Reply(400, "text/plain", "No media part");
  }

  /** The album list; "not modified" while the client's etag is that of the list. */
  private Reply feed(String knownEtag) {
    StringBuilder feed = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>"
        + "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:gphoto='http://schemas.google.com/photos/2007'>");
    synchronized (albums) {
      for (Map.Entry<String, String> album : albums.entrySet()) {
        int photos = 0;
        synchronized (uploads) {
          for (Upload upload : uploads) {
            photos += upload.album.equals(album.getKey()) ? 1 : 0;
          }
        }
        feed.append(entry(album.getKey(), album.getValue(), photos, "private",
            albumTypes.get(album.getKey())));
      }
    }
    String body = feed.append("</feed>").toString();
    String etag = "\"" + Integer.toHexString(body.hashCode()) + "\"";
    Reply reply = etag.equals(knownEtag) ? new Reply(304, "text/plain", "")
        : new Reply(200, "application/atom+xml", body);
    reply.etag = etag;
    return reply;
  }

  /** An album's entry; the type is left out when it has none. */
  private static String entry(String id, String title, int photos, String access, String type) {
    return "<entry xmlns='http://www.w3.org/2005/Atom' xmlns:gphoto='http://schemas.google.com/photos/2007'>"
        + "<title>" + title + "</title><gphoto:id>" + id + "</gphoto:id>"
        + "<gphoto:numphotos>" + photos + "</gphoto:numphotos>"
        + "<gphoto:access>" + access + "</gphoto:access>"
        + (type == null ? "" : "<gphoto:albumType>" + type + "</gphoto:albumType>") + "</entry>";
  }
}
