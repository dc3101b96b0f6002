/*
 * Keeps one downloaded XMLTV guide per account in SecureStore and answers guide queries from it.
 * Each account has a JSON config under epg_config_<id> holding the url, the offset, the update
 * time, the current blob reference and manual channel mappings. The guide bytes live
 * Base64-encoded under a separate epg_data key named by that reference. update downloads, parses
 * and swaps in a new blob; guide, describe and channels read it back through a small in-memory
 * cache; map and remove edit or drop the config.
 */
package com.welnodor.app;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/** Stores XMLTV data in the secure store and keeps a small cache of parsed guides. */
final class EpgStore {
    private final SecureStore store;
    /**
     * Holds parsed guides by account id in insertion order, so putting a third account evicts the
     * one inserted earliest and at most two guides stay parsed in memory.
     */
    private final Map<String, XmlTvGuide> cache = new LinkedHashMap<String, XmlTvGuide>() {
        @Override protected boolean removeEldestEntry(Map.Entry<String, XmlTvGuide> eldest) { return size() > 2; }
    };

    EpgStore(SecureStore store) { this.store = store; }

    private JSONObject config(String accountId) throws Exception {
        String raw = store.read("epg_config_" + accountId);
        // A missing config yields an empty object, so callers see no url, offset 0, updated 0 and
        // no blob.
        return raw == null ? new JSONObject() : new JSONObject(raw);
    }

    Settings settings(Account account) throws Exception {
        JSONObject object = config(account.id);
        // Without a saved url, Xtream accounts fall back to the server's xmltv.php address with
        // URL-encoded credentials; other account types get an empty url.
        String fallback = account.xtream()
                ? account.server + "/xmltv.php?username=" + Account.encode(account.username) + "&password=" + Account.encode(account.password)
                : "";
        return new Settings(object.optString("url", fallback), object.optInt("offset"), object.optLong("updated"));
    }

    void update(Account account, String url, int offsetMinutes) throws Exception {
        if (!M3uParser.http(url)) throw new IOException("Geçerli bir HTTP veya HTTPS XMLTV adresi gir.");
        // The long cast keeps Integer.MIN_VALUE from staying negative under abs; the limit is ±840
        // minutes, so 900 or -900 is rejected.
        if (Math.abs((long) offsetMinutes) > 14 * 60) throw new IOException("Saat kaydırma en fazla 14 saat olabilir.");
        byte[] raw = HttpClient.bytes(url, HttpClient.MAX_BYTES);
        // A body starting with the gzip magic bytes 1f 8b is decompressed here, again capped at
        // MAX_BYTES, so a .xml.gz source is stored decompressed.
        if (raw.length > 2 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b) {
            try (InputStream input = new GZIPInputStream(new ByteArrayInputStream(raw))) {
                raw = HttpClient.readBounded(input, HttpClient.MAX_BYTES);
            }
        }
        // Parsing happens before anything is written, so a malformed guide leaves the stored one
        // untouched.
        XmlTvGuide guide = XmlTvGuide.parse(raw);

        JSONObject object = config(account.id);
        // The nanoTime suffix gives each update a fresh blob key, so the new data is written
        // beside the old blob rather than over it.
        String blobRef = MediaEntry.hash(url + "|" + System.nanoTime());
        String blobKey = "epg_data_" + account.id + "_" + blobRef;
        store.write(blobKey, Base64.encodeToString(raw, Base64.NO_WRAP));
        object.put("url", url).put("offset", offsetMinutes).put("updated", System.currentTimeMillis());
        String previous = object.optString("blob");
        object.put("blob", blobRef);
        // Saving the config is the commit point: if it fails, the new blob is deleted and the old
        // reference stays valid.
        try {
            store.write("epg_config_" + account.id, object.toString());
        } catch (Exception error) {
            store.delete(blobKey);
            throw error;
        }
        // The previous blob is deleted only once the config points at the new one.
        if (!previous.isEmpty()) store.delete("epg_data_" + account.id + "_" + previous);
        // Caching the freshly parsed guide spares the next describe from decoding and parsing the
        // blob again.
        cache.put(account.id, guide);
    }

    private XmlTvGuide guide(String accountId) throws Exception {
        XmlTvGuide cached = cache.get(accountId);
        if (cached != null) return cached;
        JSONObject object = config(accountId);
        String blobRef = object.optString("blob");
        if (blobRef.isEmpty()) return null;
        String raw = store.read("epg_data_" + accountId + "_" + blobRef);
        if (raw == null) return null;
        // The blob was written with NO_WRAP; decoding with DEFAULT also accepts that unwrapped
        // form.
        XmlTvGuide guide = XmlTvGuide.parse(Base64.decode(raw, Base64.DEFAULT));
        cache.put(accountId, guide);
        return guide;
    }

    String describe(Account account, MediaEntry entry) throws Exception {
        XmlTvGuide guide = guide(account.id);
        if (guide == null) return null;
        JSONObject object = config(account.id);
        JSONObject mapping = object.optJSONObject("mapping");
        // An entry without a manual mapping passes an empty channel id to the guide.
        String explicit = mapping == null ? "" : mapping.optString(entry.id);
        String result = guide.describe(entry, explicit, object.optInt("offset"));
        long updated = object.optLong("updated");
        // A guide older than 86,400,000 ms gets a staleness notice prepended; updated 0 always
        // counts as stale.
        if (System.currentTimeMillis() - updated > 24L * 60L * 60L * 1000L)
            result = "Rehber 24 saatten eski; yenileyebilirsin.\n\n" + result;
        return result;
    }

    Map<String, String> channels(String accountId) throws Exception {
        XmlTvGuide guide = guide(accountId);
        // The names are copied, so callers cannot alter the cached guide.
        return guide == null ? Collections.emptyMap() : new LinkedHashMap<>(guide.names);
    }

    void map(String accountId, String entryId, String channelId) throws Exception {
        JSONObject object = config(accountId);
        JSONObject mapping = object.optJSONObject("mapping");
        if (mapping == null) mapping = new JSONObject();
        // Empty selection removes the manual override.
        if (channelId.isEmpty()) mapping.remove(entryId);
        else mapping.put(entryId, channelId);
        // The whole config is rewritten with its other keys kept; the cache is left alone because
        // describe reads mappings from the config on every call.
        object.put("mapping", mapping);
        store.write("epg_config_" + accountId, object.toString());
    }

    void remove(String accountId) throws Exception {
        String blobRef = config(accountId).optString("blob");
        // The blob is deleted first, while the config still names it.
        if (!blobRef.isEmpty()) store.delete("epg_data_" + accountId + "_" + blobRef);
        store.delete("epg_config_" + accountId);
        // Evicting the cache entry makes later reads find no guide instead of the removed one.
        cache.remove(accountId);
    }

    /**
     * Drops all parsed guides; later reads parse them again from the store.
     */
    void clearMemory() { cache.clear(); }

    /**
     * Read-only snapshot of one account's url, offset in minutes and last update time in epoch
     * milliseconds.
     */
    static final class Settings {
        final String url; final int offset; final long updated;
        Settings(String url, int offset, long updated) { this.url = url; this.offset = offset; this.updated = updated; }
    }
}
