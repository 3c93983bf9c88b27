/*
 * Normalizes the string as a java.net.URI, dropping . and .. path segments, and returns the
 * resulting text.
 */
package util;

import java.net.URI;
import java.net.URISyntaxException;

// Parses a URL from Dart; a malformed one throws.
public final class UrlParser {
  private UrlParser() {}

  public static Object parse(String url) throws URISyntaxException {
    return new URI(url).normalize().toString();
  }
}
