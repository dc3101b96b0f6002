/*
 * Builds the browsable catalog for an account and fetches per-item details. For playlist accounts,
 * load downloads the playlist and hands it to M3uParser. Otherwise load authenticates through the
 * API, then fetches a category map and a stream list for each of three sections. A failed section
 * becomes a warning rather than an error. episodes and details both read get_series_info and share
 * parseEpisodes, while epg turns a short listing into display text. Every JSON download goes
 * through object or array, so every response is capped at responseLimit.
 */
package com.welnodor.app;

import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Xtream Codes + M3U üreticisi. */
public final class SourceClient {
    /**
     * load calls this before the account check and once before each section, always on the calling
     * thread.
     */
    public interface Progress { void update(String message); }
    /**
     * warning is empty when every section loaded, and always empty for playlists; accountInfo is
     * display text.
     */
    public static final class Catalog {
        public final List<MediaEntry> entries; public final String warning, accountInfo;
        Catalog(List<MediaEntry> all, String warn, String info) { entries = Collections.unmodifiableList(all); warning = warn; accountInfo = info; }
    }
    public static final class Detail {
        public final String plot, year, duration, genre, cast, director, rating, poster; public final List<MediaEntry> episodes;
        /**
         * Each field takes the first usable key among its alternatives; poster falls back to the
         * entry's own logo when neither movie_image nor cover has a value.
         */
        Detail(JSONObject i, MediaEntry e, List<MediaEntry> ep) { plot = value(i, "plot", "description"); year = value(i, "releasedate", "releaseDate", "year"); duration = value(i, "duration"); genre = value(i, "genre"); cast = value(i, "cast", "actors"); director = value(i, "director"); rating = value(i, "rating", "rating_5based"); String p = value(i, "movie_image", "cover"); poster = p.isEmpty() ? e.logo : p; episodes = Collections.unmodifiableList(ep); }
        /**
         * Empty strings and the literal text "null" count as missing, and values are cut to 12000
         * chars; e.g. rating "" with rating_5based "4.2" yields "4.2".
         */
        private static String value(JSONObject o, String... keys) { for (String k : keys) { String v = o.optString(k, ""); if (!v.isEmpty() && !v.equals("null")) return v.substring(0, Math.min(v.length(), 12000)); } return ""; }
    }
    private final int responseLimit;
    public SourceClient() { this(HttpClient.MAX_BYTES); }
    /**
     * Clamps into HttpClient.MAX_BYTES, but the 4 MiB floor is applied last and wins; e.g. a 1 MiB
     * request still allows 4 MiB.
     */
    SourceClient(int playlistLimit) { responseLimit = Math.max(4 * 1024 * 1024, Math.min(HttpClient.MAX_BYTES, playlistLimit)); }
    private JSONObject object(String url) throws Exception { return new JSONObject(HttpClient.get(url, responseLimit)); }
    private JSONArray array(String url) throws Exception { return new JSONArray(HttpClient.get(url, responseLimit)); }

    /**
     * Only the first failure stops the load; section failures are collected so partial catalogs
     * still display.
     */
    public Catalog load(Account account, Progress progress) throws Exception {
        // Playlist accounts skip authentication and progress updates entirely.
        if (!account.xtream()) return new Catalog(M3uParser.parse(HttpClient.get(account.playlist, responseLimit), account.playlist), "", "M3U listesi");
        progress.update("Hesap doğrulanıyor…");
        JSONObject info = object(account.api("")).optJSONObject("user_info");
        // A missing user_info block and any auth value other than 1 are both rejected.
        if (info == null || info.optInt("auth", 0) != 1) throw new IOException("Kullanıcı adı veya şifre kabul edilmedi.");
        // A missing status is taken as Active, and the comparison ignores case.
        String status = info.optString("status", "Active"); if (!"Active".equalsIgnoreCase(status)) throw new IOException("Abonelik aktif değil. Sağlayıcınla kontrol et.");
        // exp_date is seconds since epoch, so it is scaled to ms; an empty, non-numeric, zero or
        // negative value keeps the plain description.
        String exp = info.optString("exp_date", ""); String description = "Aktif hesap"; try { long e=Long.parseLong(exp)*1000L; if(e>0) description="Aktif hesap · Bitiş: "+DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(e)); } catch(NumberFormatException ignored) {}
        List<MediaEntry> out = new ArrayList<>(); List<String> warnings = new ArrayList<>(); int success = 0;
        // These four arrays are indexed in parallel by section: 0 live, 1 movie, 2 series.
        String[] kinds = {"live", "movie", "series"}, labels = {"Canlı TV", "Filmler", "Diziler"};
        String[] streamActions = {"get_live_streams", "get_vod_streams", "get_series"}, categoryActions = {"get_live_categories", "get_vod_categories", "get_series_categories"};
        for (int section = 0; section < 3; section++) {
            progress.update(labels[section] + " yükleniyor…");
            Map<String,String> categories = new HashMap<>();
            // A failed category request is ignored, so entries fall back to group "Genel"; a
            // repeated category_id keeps the last name.
            try { JSONArray array = array(account.api(categoryActions[section])); for (int i=0;i<array.length();i++) { JSONObject o=array.optJSONObject(i); if(o!=null) categories.put(o.optString("category_id"), o.optString("category_name", "Genel")); } } catch(Exception ignored) {}
            try {
                JSONArray items = array(account.api(streamActions[section]));
                // Series are keyed by series_id and the others by stream_id; items without an id
                // are skipped.
                for (int i=0;i<items.length();i++) { JSONObject o=items.optJSONObject(i); if(o==null) continue; String id=o.optString(section==2?"series_id":"stream_id", ""); if(id.isEmpty()) continue;
                    // Live streams always use m3u8; series get no URL here because playback goes
                    // through their episodes.
                    String ext = section == 0 ? "m3u8" : o.optString("container_extension", "mp4"); String streamUrl = section==2 ? "" : account.stream(kinds[section], id, ext);
                    // The id is kind:rawId, e.g. "movie:42"; episodes, details and epg recover the
                    // raw id by cutting at the first colon.
                    out.add(new MediaEntry(kinds[section]+":"+id, o.optString("name", "İsimsiz yayın"), kinds[section], streamUrl, Compat.getOrDefault(categories,o.optString("category_id"),"Genel"), o.optString(section==2?"cover":"stream_icon",""), o.optString("epg_channel_id", ""), Collections.EMPTY_MAP));
                    // Checked after each add, so the throw happens at 100001 entries; the catch
                    // below rethrows it instead of turning it into a warning.
                    if (out.size() > 100000) throw new IOException("Hesap 100.000 içeriği aşıyor. Daha küçük bir paket kullan."); }
                // Counted only when the whole section list was fetched and walked.
                success++;
            } catch(Exception failure) { if (out.size() > 100000) throw failure; warnings.add(labels[section]+" alınamadı"); }
        }
        // Authentication passed but all three section lists failed.
        if (success == 0) throw new IOException("Hesap doğrulandı ancak içerik listeleri alınamadı. Yeniden dene.");
        if (out.isEmpty()) throw new IOException("Bu hesapta görüntülenebilir içerik bulunmuyor.");
        return new Catalog(out, Compat.join(" · ", warnings), description);
    }
    public List<MediaEntry> episodes(Account account, MediaEntry series) throws Exception {
        // Everything up to the first colon is dropped, e.g. "series:17" becomes "17".
        String id = series.id.substring(series.id.indexOf(':')+1); JSONObject result = object(account.api("get_series_info") + "&series_id=" + Account.encode(id)); return parseEpisodes(account, series, result); }

    /**
     * Seasons are ordered by number(), so non-numeric keys sort as 0, and episodes within each
     * season are ordered by episode_num. A missing title becomes the series name plus episode_num,
     * or position i+1 when that is absent. The image comes from info.movie_image, otherwise the
     * series logo. Entries without an id are skipped, and each episode keeps the series'
     * parentGroup and id.
     */
    private List<MediaEntry> parseEpisodes(Account account, MediaEntry series, JSONObject result) throws Exception { JSONObject seasons = result.optJSONObject("episodes"); if(seasons==null) throw new IOException("Bu dizinin bölüm listesi bulunamadı."); List<String> names=new ArrayList<>(); for(Iterator<String> i=seasons.keys(); i.hasNext();) names.add(i.next()); Compat.sort(names,(first,second)->Integer.compare(number(first), number(second))); List<MediaEntry> out=new ArrayList<>(); for(String season:names){JSONArray arr=seasons.optJSONArray(season); if(arr==null) continue; List<JSONObject> episodes=new ArrayList<>(); for(int i=0;i<arr.length();i++) if(arr.optJSONObject(i)!=null) episodes.add(arr.optJSONObject(i)); Compat.sort(episodes,(first,second)->Integer.compare(first.optInt("episode_num",0),second.optInt("episode_num",0))); for(int i=0;i<episodes.size();i++){JSONObject e=episodes.get(i); if(e==null) continue; String eid=e.optString("id", ""); if(eid.isEmpty()) continue; String img=e.optJSONObject("info")==null?series.logo:e.optJSONObject("info").optString("movie_image",series.logo); out.add(new MediaEntry("episode:"+eid, e.optString("title", series.name+" · Bölüm "+e.optString("episode_num", String.valueOf(i+1))), "episode", account.stream("episode",eid,e.optString("container_extension","mp4")), "Sezon "+season, img, "", Collections.EMPTY_MAP, series.parentGroup, series.id));}}
        if(out.isEmpty()) throw new IOException("Bu dizide izlenebilir bölüm bulunamadı."); return out; }

    /**
     * Playlist accounts, live channels and episodes get an empty Detail without any request;
     * series reuse the same response to build their episode list.
     */
    public Detail details(Account account, MediaEntry entry) throws Exception { if (!account.xtream() || entry.live() || entry.kind.equals("episode")) return new Detail(new JSONObject(), entry, Collections.EMPTY_LIST); String id = entry.id.substring(entry.id.indexOf(':')+1); JSONObject result = object(account.api(entry.series() ? "get_series_info" : "get_vod_info") + (entry.series()?"&series_id=":"&vod_id=") + Account.encode(id)); JSONObject info=result.optJSONObject("info"); if(info==null) info=new JSONObject(); List<MediaEntry> episodes = entry.series() ? parseEpisodes(account, entry, result) : Collections.EMPTY_LIST; return new Detail(info, entry, episodes); }
    /**
     * Any non-integer, including null, maps to 0.
     */
    private static int number(String value) { try { return Integer.parseInt(value); } catch(Exception e) { return 0; } }

    /**
     * Asks for at most 8 listings. Each listing is printed as its start time, then its title and
     * optional description, with a blank line between listings. start_timestamp is in seconds;
     * when it is absent or zero, the raw start text is shown.
     */
    public String epg(Account account, MediaEntry channel) throws Exception { if (!account.xtream() || !channel.live()) return "Bu içerik için Xtream yayın rehberi yok. XMLTV kaynağı eklemek için rehber ayarlarını aç."; String id=channel.id.substring(channel.id.indexOf(':')+1); JSONArray arr=object(account.api("get_short_epg") + "&stream_id=" + Account.encode(id) + "&limit=8").optJSONArray("epg_listings"); if(arr==null || arr.length()==0) return "Sağlayıcı bu kanal için program bilgisi göndermedi."; StringBuilder sb=new StringBuilder(); for(int i=0;i<arr.length();i++){JSONObject item=arr.getJSONObject(i); long start=item.optLong("start_timestamp",0); sb.append(start>0 ? DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT).format(new Date(start*1000L)) : item.optString("start","")).append("\n").append(decode(item.optString("title",""))).append("\n"); String d=decode(item.optString("description","")); if(!d.isEmpty()) sb.append(d).append("\n"); sb.append("\n"); } return sb.toString().trim(); }
    /**
     * Text that is not valid Base64, or whose decoding yields a UTF-8 replacement character, is
     * returned unchanged.
     */
    private static String decode(String value) { try{String r=new String(Base64.decode(value,Base64.DEFAULT),StandardCharsets.UTF_8); return r.contains("\uFFFD")?value:r;}catch(Exception e){return value;} }
}
