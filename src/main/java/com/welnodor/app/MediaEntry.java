/*
 * Holds one catalog item: id, display and stream fields, request headers, and links to a parent
 * group and a parent series. The shorter constructors chain into the ten-argument one, which fills
 * defaults and builds a search key through CatalogTools.searchKey. hash supplies the hex SHA-256
 * ids used for entries.
 */
package com.welnodor.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class MediaEntry {
    public final String id;
    public final String name;
    public final String kind;
    public final String url;
    public final String group;
    public final String logo;
    public final String epgId;
    public final Map<String, String> headers;
    public final String parentGroup;
    public final String parentSeriesId;
    final String searchText;

    /**
     * The parent group defaults to the entry's own group, and the parent series defaults to "".
     */
    public MediaEntry(String id, String name, String kind, String url, String group, String logo, String epgId, Map<String, String> headers) {
        this(id, name, kind, url, group, logo, epgId, headers, group);
    }

    public MediaEntry(String id, String name, String kind, String url, String group, String logo, String epgId, Map<String, String> headers, String parentGroup) {
        this(id, name, kind, url, group, logo, epgId, headers, parentGroup, "");
    }

    public MediaEntry(String id, String name, String kind, String url, String group, String logo, String epgId, Map<String, String> headers, String parentGroup, String parentSeriesId) {
        // A null parentSeriesId becomes "". The other fields are stored as given.
        this.parentSeriesId = parentSeriesId == null ? "" : parentSeriesId;
        // The search key is built once, from name and group joined by a space.
        this.searchText = CatalogTools.searchKey(name + " " + group);
        this.parentGroup = parentGroup;
        this.id = id; this.name = name; this.kind = kind; this.url = url; this.group = group;
        // Copying the headers before wrapping them read-only means later changes to the caller's
        // map do not reach the entry. A null map throws.
        this.logo = logo; this.epgId = epgId; this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(headers));
    }

    /**
     * Kind comparisons are case-sensitive.
     */
    public boolean live() { return "live".equals(kind); }

    public boolean series() { return "series".equals(kind); }

    public static String hash(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // item & 255 turns a signed byte into 0–255, so -1 becomes "ff". The result is always
            // 64 lowercase hex characters.
            for (byte item : bytes) out.append(String.format(Locale.ROOT, "%02x", item & 255));
            return out.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }
}
