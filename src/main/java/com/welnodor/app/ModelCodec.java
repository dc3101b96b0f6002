/*
 * Converts Account and MediaEntry objects to and from org.json objects. Encoding writes every
 * field. Decoding uses opt lookups, so missing keys become empty strings rather than exceptions.
 * List decoding skips elements that are not objects and returns read-only lists.
 */
package com.welnodor.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ModelCodec {
    public static JSONObject account(Account account) throws JSONException {
        return new JSONObject().put("name", account.name).put("server", account.server)
                .put("username", account.username).put("password", account.password)
                .put("playlist", account.playlist).put("mode", account.mode);
    }

    /**
     * Each absent key reads as "" through optString, so a partial object still yields an Account.
     */
    public static Account account(JSONObject o) {
        return new Account(o.optString("name"), o.optString("server"), o.optString("username"),
                o.optString("password"), o.optString("playlist"), o.optString("mode"));
    }

    public static JSONObject entry(MediaEntry entry) throws JSONException {
        return new JSONObject().put("id", entry.id).put("name", entry.name).put("kind", entry.kind)
                .put("url", entry.url).put("group", entry.group).put("logo", entry.logo)
                .put("epgId", entry.epgId).put("parentGroup", entry.parentGroup)
                .put("parentSeriesId", entry.parentSeriesId)
                .put("headers", new JSONObject(entry.headers));
    }

    /**
     * Header values are read back as strings. When parentGroup is absent it falls back to group,
     * matching the constructor default, so records without that key decode the same way.
     */
    public static MediaEntry entry(JSONObject o) {
        Map<String, String> headers = new LinkedHashMap<>();
        JSONObject object = o.optJSONObject("headers");
        if (object != null) for (Iterator<String> i = object.keys(); i.hasNext();) {
            String key = i.next(); headers.put(key, object.optString(key));
        }
        return new MediaEntry(o.optString("id"), o.optString("name"), o.optString("kind"),
                o.optString("url"), o.optString("group"), o.optString("logo"), o.optString("epgId"),
                headers, o.optString("parentGroup", o.optString("group")),
                o.optString("parentSeriesId", ""));
    }

    public static JSONArray entries(List<MediaEntry> entries) throws JSONException {
        JSONArray array = new JSONArray(); for (MediaEntry entry : entries) array.put(entry(entry));
        return array;
    }

    public static List<MediaEntry> entries(JSONArray array) {
        List<MediaEntry> out = new ArrayList<>();
        // A null array yields an empty read-only list instead of throwing.
        if (array == null) return Collections.unmodifiableList(out);
        for (int i = 0; i < array.length(); i++) {
            // Elements that are not objects, such as strings or nulls, are skipped, so the result
            // can be shorter than the array.
            JSONObject object = array.optJSONObject(i); if (object != null) out.add(entry(object));
        }
        return Collections.unmodifiableList(out);
    }
}
