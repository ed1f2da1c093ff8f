package com.sap.gateway.core.api.util;

/**
 * Service versions in URLs: the version is the matrix parameter "v" of the service segment, as in
 * ".../SERVICE;v=2/"; a segment without it is version 1.
 */
public class VersionUtils {

  /**
   * @return the URL with the version in its last path segment set to the given one, e.g.
   *         ".../SRV/" and 2 give ".../SRV;v=2/", ".../SRV;v=3;o=SYS/" and 2 give ".../SRV;v=2;o=SYS/"
   */
  public static String putVersionIntoURL(String url, int version) {
    String trailer = url.endsWith("/") ? "/" : "";
    String base = url.substring(0, url.length() - trailer.length());
    int start = base.lastIndexOf('/') + 1;
    String[] parts = base.substring(start).split(";");
    StringBuilder segment = new StringBuilder(parts[0]).append(";v=").append(version);
    for (int i = 1; i < parts.length; i++) {
      if (!parts[i].startsWith("v=")) {
        segment.append(';').append(parts[i]);
      }
    }
    return base.substring(0, start) + segment + trailer;
  }
}
