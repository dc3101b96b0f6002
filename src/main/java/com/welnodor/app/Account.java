/*
 * Turns user-entered connection details into an immutable account and builds Xtream-style URLs
 * from them. The constructor trims the input, cleans the server address and derives a stable id.
 * api and stream then append URL-encoded credentials to that server base.
 */
package com.welnodor.app;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class Account {
    public final String id, name, server, username, password, playlist, mode;
    public Account(String rawName, String rawServer, String rawUser, String pass,
                   String url, String kind) {
        name = rawName.trim().isEmpty() ? "Hesabım" : rawName.trim();
        String cleanServer = rawServer.trim().replaceAll("/+$", "");
        if (cleanServer.endsWith("/player_api.php")) {
            cleanServer = cleanServer.substring(0, cleanServer.length() - "/player_api.php".length());
        }
        server = cleanServer;
        username = rawUser.trim(); password = pass; playlist = url.trim(); mode = kind;
        // For xtream the id hashes the mode, server and username; otherwise it hashes the mode and
        // playlist URL. Renaming the account or changing the password keeps the same id.
        id = MediaEntry.hash(mode + "|" + ("xtream".equals(mode) ? server + "|" + username : playlist));
    }
    public boolean xtream() { return "xtream".equals(mode); }
    public String api(String action) {
        return server + "/player_api.php?username=" + encode(username) + "&password=" + encode(password)
                + (action.isEmpty() ? "" : "&action=" + encode(action));
    }
    public String stream(String type, String streamId, String extension) {
        // Any type other than "live" or "movie" goes to the series path.
        String leaf = "live".equals(type) ? "live" : "movie".equals(type) ? "movie" : "series";
        // The extension must be 1–10 ASCII letters or digits. "m3u8" is kept, while "ts?x" or ""
        // falls back to "mp4".
        String ext = extension.matches("[A-Za-z0-9]{1,10}") ? extension : "mp4";
        return server + "/" + leaf + "/" + encode(username) + "/" + encode(password) + "/" + encode(streamId) + "." + ext;
    }
    public static String encode(String value) {
        // URLEncoder turns spaces into "+", which is swapped for "%20" so the result also works in
        // the path segments built by stream. UTF-8 is always supported, so the catch cannot run.
        try { return URLEncoder.encode(value, "UTF-8").replace("+", "%20"); }
        catch (UnsupportedEncodingException impossible) { throw new AssertionError(impossible); }
    }
}
