/*
 * Turns M3U playlist text into a list of MediaEntry items, resolving relative URLs against
 * baseUrl. parse rejects text without the #EXTM3U header and turns an HLS manifest into a single
 * live entry. Otherwise it reads the text line by line. Name, group, logo, EPG id, type and
 * headers from #EXTINF, #EXTGRP and #EXTVLCOPT lines are carried forward until the next stream URL
 * line uses them. Entries are keyed by a hash of their URL in insertion order, so a repeated URL
 * keeps its first occurrence.
 */
package com.welnodor.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class M3uParser {
    /**
     * Matches key=value pairs whose value is double-quoted, single-quoted, or a bare run up to
     * whitespace. Group 2, 3 or 4 holds the value, depending on the form.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s]+))");

    private M3uParser() {
    }

    /**
     * Throws IOException with a user-facing message for non-M3U text, a local HLS manifest, more
     * than 100,000 entries, or no usable stream. source must not be null.
     */
    public static List<MediaEntry> parse(String source, String baseUrl) throws IOException {
        // Strips a leading byte order mark, which would otherwise make the header check fail.
        String body = source.startsWith("\uFEFF") ? source.substring(1) : source;
        if (!body.trim().startsWith("#EXTM3U")) throw new IOException("Dosya geçerli bir M3U listesi değil.");
        // An HLS media/master manifest is a single stream, not a channel list
        if (Pattern.compile("(?m)^#EXT-X-(?:TARGETDURATION|STREAM-INF|MEDIA-SEQUENCE|VERSION):")
                .matcher(body).find()) {
            // The manifest's own URL becomes the stream, so it must be a remote http(s) address.
            // Its hash becomes the id.
            if (!http(baseUrl)) throw new IOException("Yerel HLS manifesti yerine yayın URL’sini ekle.");
            return Collections.singletonList(new MediaEntry(
                    MediaEntry.hash(baseUrl), "HLS yayını", "live", baseUrl,
                    "Doğrudan yayın", "", "", Collections.<String, String>emptyMap()));
        }
        Map<String, MediaEntry> entries = new LinkedHashMap<>();
        Map<String, String> headers = new LinkedHashMap<>();
        String name = "", group = "", logo = "", epg = "", type = "";
        try (BufferedReader reader = new BufferedReader(new StringReader(body))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                if (line.startsWith("#EXTINF:")) {
                    // A fresh header map here drops options gathered before this #EXTINF, so
                    // option lines count only when they follow it.
                    headers = new LinkedHashMap<>();
                    // Splitting at the first unquoted comma keeps group-title="News, Sports"
                    // inside the metadata.
                    int comma = separator(line);
                    String meta = comma >= 0 ? line.substring(0, comma) : line;
                    name = comma >= 0 ? line.substring(comma + 1).trim() : "";
                    Map<String, String> attributes = new HashMap<>();
                    Matcher matcher = ATTRIBUTE.matcher(meta);
                    // Keys are lower-cased so TVG-LOGO matches tvg-logo. A repeated attribute
                    // keeps its last value.
                    while (matcher.find()) attributes.put(matcher.group(1).toLowerCase(Locale.ROOT),
                            matcher.group(2) != null ? matcher.group(2) :
                                    matcher.group(3) != null ? matcher.group(3) : matcher.group(4));
                    if (name.isEmpty()) name = Compat.getOrDefault(attributes, "tvg-name", "");
                    group = Compat.getOrDefault(attributes, "group-title", "");
                    logo = Compat.getOrDefault(attributes, "tvg-logo", "");
                    epg = Compat.getOrDefault(attributes, "tvg-id", "");
                    type = Compat.getOrDefault(attributes, "tvg-type", "");
                    continue;
                } else if (line.startsWith("#EXTGRP:")) {
                    // 8 is the length of "#EXTGRP:". A #EXTGRP line after the #EXTINF replaces its
                    // group-title.
                    group = line.substring(8).trim();
                    continue;
                } else if (line.startsWith("#EXTVLCOPT:http-user-agent=")) {
                    // 27 and 25 are the prefix lengths, so the rest of the line is the header
                    // value.
                    header(headers, "User-Agent", line.substring(27));
                    continue;
                } else if (line.startsWith("#EXTVLCOPT:http-referrer=")) {
                    header(headers, "Referer", line.substring(25));
                    continue;
                } else if (line.startsWith("#")) continue;
                // Stream line, optionally followed by "|key=value&..." header options
                String urlPart = line; String query = "";
                String[] split = line.split("\\|", 2);
                if (split.length > 1) { urlPart = split[0].trim(); query = split[1]; }
                String url = resolve(baseUrl, urlPart.trim());
                // This skip bypasses the reset below, so the pending name, group and headers carry
                // over to the next stream line.
                if (!http(url)) continue;
                for (String part : query.split("&")) {
                    String[] pair = part.split("=", 2);
                    // A malformed percent escape throws IllegalArgumentException, and only that
                    // pair is dropped.
                    if (pair.length == 2) try {
                        String key = URLDecoder.decode(pair[0], "UTF-8");
                        String value = URLDecoder.decode(pair[1], "UTF-8");
                        if (key.equalsIgnoreCase("User-Agent")) header(headers, "User-Agent", value);
                        if (key.equalsIgnoreCase("Referer") || key.equalsIgnoreCase("Referrer"))
                            header(headers, "Referer", value);
                    } catch (IllegalArgumentException ignored) {}
                }
                String path = "";
                try { path = URI.create(url).getPath().toLowerCase(Locale.ROOT); } catch (Exception ignored) {}
                // tvg-type movie, a /movie/ path or a video file extension makes a movie;
                // otherwise the item is live. A series type or a /series/ path then overrides to
                // episode. For example, ".../series/u/p/12.mkv" becomes episode.
                String kind = "movie".equalsIgnoreCase(type) || path.contains("/movie/") ||
                        path.matches(".*\\.(mp4|mkv|avi|mov|webm)$") ? "movie" : "live";
                if ("series".equalsIgnoreCase(type) || path.contains("/series/")) kind = "episode";
                String id = MediaEntry.hash(url);
                // Untitled entries are numbered from the current count, so duplicates skipped by
                // putIfAbsent do not advance the numbering.
                String title = name.isEmpty() ? "Yayın " + (entries.size() + 1) : name;
                Compat.putIfAbsent(entries, id, new MediaEntry(
                        id, title, kind, url, group.isEmpty() ? "Genel" : group,
                        resolve(baseUrl, logo), epg, headers));
                // The check runs after insertion, so parsing fails once the count reaches 100,001.
                if (entries.size() > 100_000) throw new IOException("Liste 100.000 içeriği aşıyor. Daha küçük bir liste kullan.");
                // The reset makes the metadata apply to one stream only.
                name = group = logo = epg = type = ""; headers = new LinkedHashMap<>();
            }
        }
        if (entries.isEmpty()) throw new IOException("Listede desteklenen HTTP/HTTPS yayın adresi bulunamadı.");
        return new ArrayList<>(entries.values());
    }

    /**
     * Empty values and values containing CR or LF are ignored, so a value cannot span extra header
     * lines.
     */
    private static void header(Map<String, String> headers, String name, String value) {
        if (!value.contains("\r") && !value.contains("\n") && !value.isEmpty()) headers.put(name, value);
    }

    // Index of the first comma outside quotes, or -1
    private static int separator(String line) {
        char quote = 0;
        for (int i = 0; i < line.length(); i++) {
            char value = line.charAt(i);
            // A quote character opens a quoted run, and only the same character closes it. A quote
            // of the other kind inside is treated as plain text.
            if ((value == '"' || value == '\'') && (quote == 0 || quote == value)) quote = quote == 0 ? value : 0;
            else if (value == ',' && quote == 0) return i;
        }
        return -1;
    }

    /**
     * Accepts only http or https with a host and no user-info. Null or unparsable input gives
     * false.
     */
    public static boolean http(String value) {
        if (value == null) return false;
        try {
            URI uri = new URI(value);
            return ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null && uri.getRawUserInfo() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String resolve(String base, String value) {
        if (value.isEmpty()) return "";
        try {
            return URI.create(base).resolve(value).toString();
        } catch (Exception ignored) {
            return value;
        }
    }
}
