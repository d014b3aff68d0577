/*
 * Hands out one process-wide ContentResolver that opens streams by Uri. By default it is built
 * lazily from the first Context passed in and wraps that Context's platform resolver.
 * setContentResolver replaces it at any time, so a substitute can be installed before or after
 * first use.
 */
package com.google.android.apps.uploader.env;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class ContentResolverFactory {

  private static ContentResolver contentResolver;

  public static ContentResolver getContentResolver(Context ctx) {
    // Only the first caller's Context is kept; later contexts are ignored until setContentResolver
    // puts null back.
    if (contentResolver == null) {
      contentResolver = new ContextBasedContentResolver(ctx);
    }
    return contentResolver;
  }

  public static void setContentResolver(ContentResolver cr) {
    contentResolver = cr;
  }

  public interface ContentResolver {
    InputStream openInputStream(Uri uri) throws FileNotFoundException;
  }

  private static class ContextBasedContentResolver implements ContentResolver {
    private final Context ctx;

    public ContextBasedContentResolver(Context context) {
      this.ctx = context;
    }

    @Override
    public InputStream openInputStream(Uri uri) throws FileNotFoundException {
      return ctx.getContentResolver().openInputStream(uri);
    }
  }
}
