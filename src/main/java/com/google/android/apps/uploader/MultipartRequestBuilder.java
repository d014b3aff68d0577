package com.google.android.apps.uploader;

import java.util.HashMap;
import java.util.Iterator;

import unnamed.DataSource;
import unnamed.HttpRequest2;
import unnamed.MultipartRequest;

public final class MultipartRequestBuilder {
  /**
   * Rebuilds a multipart POST request for the given URL from its serialized
   * form. Binary parts take their data from sourceData.
   */
  public final MultipartRequest buildMultipartRequest(String baseUrl, String serializedRequest, DataSource sourceData) {

    // The rebuilt request is always a POST, whatever the serialized form held.
    MultipartRequest request = new MultipartRequest(baseUrl);
    request.setMethod("POST");

    // The first entry holds the request headers, the others hold the parts.
    String[] entryStrings = serializedRequest.split("%=_boundary_line_=&");

    // Entry 0 is never a part; if the boundary never appears, the request gets headers and no
    // parts.
    HashMap<String, String> entryHeaders = UploadListener
        .parseHeaders(entryStrings[0]);
    Iterator<String> headerIterator = entryHeaders.keySet().iterator();
    while (headerIterator.hasNext()) {
      String key = headerIterator.next();
      request.put(key, entryHeaders.get(key));
    }

    for (int idx = 1; idx < entryStrings.length; idx++) {
      String entry = entryStrings[idx];
      // Each part is a header block, a blank line (CRLF CRLF), then the body; a part lacking that
      // blank line makes substring throw.
      int headerBodyDelimIndex = entry.indexOf("\r\n\r\n");
      String data = entry.substring(0, headerBodyDelimIndex);
      // The body is trimmed, so a text value loses leading and trailing whitespace, and a padded
      // binary marker still matches.
      String value = entry.substring(headerBodyDelimIndex
          + "\r\n\r\n".length()).trim();
      HashMap<String, String> headers = UploadListener
          .parseHeaders(data);
      String contentType = headers
          .get("Content-Type");
      HttpRequest2 requestPart;
      // The binary marker means the part's body comes from the data source.
      if ("%=_binary_=&".equals(value)) {
        requestPart = new HttpRequest2(contentType,
            sourceData);
      } else {
        requestPart = new HttpRequest2(contentType, value);
      }
      Iterator<String> iterator = headers.keySet().iterator();
      while (iterator.hasNext()) {
        String key = iterator.next();
        // Content-Type already went to the HttpRequest2 constructor, so it is not copied twice.
        if (!"Content-Type".equals(key)) {
          requestPart.put(key, headers.get(key));
        }
      }
      request.addPart(requestPart);
    }
    return request;
  }
}
