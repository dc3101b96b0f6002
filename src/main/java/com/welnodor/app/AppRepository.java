/*
 * Keeps the app's accounts, the active account's catalog, favorites and watch history, and saves
 * them in the store as one JSON state under "state" plus one cached catalog per account. Disk and
 * network work runs on a single worker thread, and results are posted back to the main looper,
 * where fields change and publish() tells listeners. Each mutator builds the next state JSON from
 * a copy, writes it on the worker, and changes the in-memory maps only after the write succeeds,
 * so a failed write leaves memory as it was. The busy flag makes most mutators return early while
 * another operation is pending.
 */
package com.welnodor.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppRepository {
    /**
     * Called with no arguments after any state change; listeners read the public fields
     * themselves.
     */
    public interface Listener { void changed(); }
    /**
     * On success error is null; on failure value is null and error holds a user-facing message.
     * Worker results arrive via the main looper, but precondition failures call done directly on
     * the caller's thread.
     */
    public interface Result<T> { void done(T value, String error); }

    /**
     * One watch-history record; time is System.currentTimeMillis() when it was recorded and drives
     * both the recency sort and the eviction of the oldest record.
     */
    public static final class History {
        public final MediaEntry entry;
        public final long position, duration, time;
        History(MediaEntry e, long p, long d, long t){entry=e;position=p;duration=d;time=t;}
    }

    private final Context context;
    private final SecureStore store;
    /**
     * A single thread runs store reads and writes and network loads in submission order, so a
     * state write queued later cannot overtake an earlier one.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Keeps listeners in registration order; registering the same listener twice has no extra
     * effect.
     */
    private final Set<Listener> listeners = new LinkedHashSet<>();
    /**
     * Keyed by account id; state() writes accounts in this insertion order.
     */
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /**
     * Maps an account id to the store key of its cached catalog; lookups for an id without a
     * mapping fall back to "catalog_" + id.
     */
    private final Map<String, String> catalogKeys = new LinkedHashMap<>();
    /**
     * Keys are "accountId:entryId", so one map holds every account's favorites and per-account
     * views filter by prefix.
     */
    private final Map<String, MediaEntry> favorites = new LinkedHashMap<>();
    private final SourceClient source;
    private final EpgStore epgStore;
    /**
     * Uses the same "accountId:entryId" keys as favorites; remember() caps it at 200 records.
     */
    private final Map<String, History> history = new LinkedHashMap<>();
    /**
     * Incremented after each successful reset(), so observers can tell that a wipe has happened.
     */
    public int resetGeneration = 0;
    public Account active;
    public List<MediaEntry> catalog = Collections.emptyList();
    /**
     * busy starts true and stays true until load() finishes, so no mutator runs before saved state
     * is restored; ready flips to true at that point.
     */
    public boolean busy = true, ready = false, connecting = false;
    private Future<?> connectionJob;
    /**
     * Incremented by connect() and cancelConnection(); each connection job compares its captured
     * value with this one to tell whether its result is still wanted. It is volatile because the
     * worker reads it.
     */
    private volatile long connectionGeneration = 0L;
    /**
     * Upper bound on catalog bytes, used both for device files and by SourceClient.
     */
    private final int catalogByteLimit;
    public String status = "Kayıtlar açılıyor…", error = "", warning = "", accountInfo = "";

    public AppRepository(Context context) {
        this(context, new SecureStore(context));
    }

    AppRepository(Context context, SecureStore store) {
        this.context = context.getApplicationContext();
        this.store = store;
        // Low-RAM devices get 16 * 1024 * 1024 = 16,777,216 bytes; other devices get
        // HttpClient.MAX_BYTES.
        catalogByteLimit = DeviceProfile.isLowRam(this.context)
                ? 16 * 1024 * 1024 : HttpClient.MAX_BYTES;
        source = new SourceClient(catalogByteLimit);
        epgStore = new EpgStore(store);
        // Loading is asynchronous, so the constructor returns with busy true and an empty catalog.
        load();
    }

    public void listen(Listener value) { listeners.add(value); }
    public void unlisten(Listener value) { listeners.remove(value); }
    void notifyPolicy() { publish(); }
    private void publish() {
        // Iterates over a copy so a listener can listen or unlisten inside changed() without a
        // ConcurrentModificationException.
        for (Listener listener : new ArrayList<>(listeners)) listener.changed();
    }

    private void load() {
        // Reads the saved state and the active account's cached catalog on the worker, then hands
        // both to the main thread; no maps are touched here.
        worker.execute(() -> {
            String loadedError = "", loadedInfo = "";
            JSONObject saved = null;
            List<MediaEntry> loadedCatalog = Collections.emptyList();
            try {
                String index = store.read("state");
                if (index != null) {
                    saved = new JSONObject(index);
                    String id = saved.optString("active");
                    if (!id.isEmpty()) {
                        JSONObject keys = saved.optJSONObject("catalogKeys");
                        // Uses the catalogKeys entry when there is one, else the "catalog_" + id
                        // form; for example, active id "a1" with no mapping reads "catalog_a1".
                        String key = keys == null ? "catalog_" + id : keys.optString(id, "catalog_" + id);
                        String cached = store.read(key);
                        if (cached != null) {
                            JSONObject data = new JSONObject(cached);
                            loadedCatalog = ModelCodec.entries(data.optJSONArray("entries"));
                            loadedInfo = data.optString("info");
                        }
                    }
                }
            } catch (Exception ignored) {
                loadedError = "Kaydedilen bilgiler açılamadı. Ayarlardan kayıtları sıfırlayıp hesabını yeniden ekleyebilirsin.";
            }
            JSONObject finalState = saved;
            List<MediaEntry> finalCatalog = loadedCatalog;
            String finalInfo = loadedInfo, finalError = loadedError;
            main.post(() -> {
                if (finalState != null) try { restore(finalState); }
                catch (Exception ignored) { error = "Kayıtlar okunamadı. Hesabı yeniden ekle."; }
                catalog = finalCatalog;
                accountInfo = finalInfo;
                // Busy is cleared even after errors, so the user can still reset or add an
                // account.
                busy = false; ready = true; status = "";
                if (!finalError.isEmpty()) error = finalError;
                publish();
            });
        });
    }

    /**
     * Merges the saved JSON into the maps with put, without clearing them first. getString and
     * getJSONObject throw on a wrong type, which stops the restore partway with the maps partly
     * filled.
     */
    private void restore(JSONObject data) throws JSONException {
        JSONObject keys = data.optJSONObject("catalogKeys");
        if (keys != null) {
            Iterator<String> names = keys.keys();
            while (names.hasNext()) {
                String id = names.next();
                catalogKeys.put(id, keys.getString(id));
            }
        }
        JSONArray accountValues = data.optJSONArray("accounts");
        if (accountValues != null) for (int i = 0; i < accountValues.length(); i++) {
            Account value = ModelCodec.account(accountValues.getJSONObject(i));
            accounts.put(value.id, value);
        }
        // Null when the saved id is missing or names no restored account.
        active = accounts.get(data.optString("active"));
        JSONObject favoriteValues = data.optJSONObject("favorites");
        if (favoriteValues != null) {
            Iterator<String> names = favoriteValues.keys();
            while (names.hasNext()) {
                String id = names.next();
                favorites.put(id, ModelCodec.entry(favoriteValues.getJSONObject(id)));
            }
        }
        JSONObject historyValues = data.optJSONObject("history");
        if (historyValues != null) {
            Iterator<String> names = historyValues.keys();
            while (names.hasNext()) {
                String id = names.next();
                JSONObject value = historyValues.getJSONObject(id);
                history.put(id, new History(ModelCodec.entry(value.getJSONObject("entry")),
                        value.optLong("position"), value.optLong("duration"), value.optLong("time")));
            }
        }
    }

    /**
     * Serializes every map into one JSON string; mutators parse this, edit the copy and write it,
     * so memory stays unchanged until the write succeeds.
     */
    private String state() throws JSONException {
        JSONArray accountValues = new JSONArray();
        for (Account value : accounts.values()) accountValues.put(ModelCodec.account(value));
        JSONObject favoriteValues = new JSONObject();
        for (Map.Entry<String, MediaEntry> value : favorites.entrySet())
            favoriteValues.put(value.getKey(), ModelCodec.entry(value.getValue()));
        JSONObject historyValues = new JSONObject();
        for (Map.Entry<String, History> value : history.entrySet()) {
            History item = value.getValue();
            historyValues.put(value.getKey(), new JSONObject().put("entry", ModelCodec.entry(item.entry))
                    .put("position", item.position).put("duration", item.duration).put("time", item.time));
        }
        return new JSONObject().put("version", 2)
                .put("catalogKeys", new JSONObject(catalogKeys))
                .put("active", active == null ? "" : active.id)
                .put("accounts", accountValues).put("favorites", favoriteValues).put("history", historyValues).toString();
    }

    /**
     * Takes the snapshot now on the calling thread and writes it later on the worker; a failed
     * write is only reported, and memory keeps the change.
     */
    private void persist() {
        final String payload;
        try { payload = state(); }
        catch (JSONException ignored) { error = "Kayıt hazırlanamadı."; publish(); return; }
        worker.execute(() -> {
            try { store.write("state", payload); }
            catch (Exception ignored) {
                main.post(() -> {
                    error = "Değişiklikler cihazda kaydedilemedi. Boş alanı kontrol et.";
                    publish();
                });
            }
        });
    }

    /**
     * Returns a copy, so callers cannot change the map.
     */
    public List<Account> accounts() { return new ArrayList<>(accounts.values()); }

    /**
     * Refused while busy. It increments the generation, loads the catalog on the worker (from a
     * content URI in "file" mode, else through SourceClient), builds the next state on the main
     * thread, then writes the catalog, the state and the old-key deletion in that order before
     * updating memory.
     */
    public void connect(Account account) {
        if (busy) return;
        // For example, a job started with generation 3 is dropped if cancelConnection() or a newer
        // connect() has raised the counter to 4 in the meantime.
        long generation = ++connectionGeneration;
        connecting = true;
        busy = true;
        error = "";
        warning = "";
        status = "Bağlanıyor…";
        publish();
        connectionJob = worker.submit(() -> {
            try {
                SourceClient.Catalog result;
                if ("file".equals(account.mode)) {
                    try (InputStream input = context.getContentResolver().openInputStream(Uri.parse(account.playlist))) {
                        // ContentResolver.openInputStream can return null, which is turned into a
                        // failure here.
                        if (input == null) throw new IOException("Dosya açılamadı.");
                        // Reads at most catalogByteLimit bytes and decodes them as UTF-8 before
                        // parsing.
                        List<MediaEntry> entries = M3uParser.parse(new String(HttpClient.readBounded(
                                input, catalogByteLimit), StandardCharsets.UTF_8), "");
                        result = new SourceClient.Catalog(entries, "", "Cihazdan M3U dosyası");
                    }
                } else result = source.load(account, message -> main.post(() -> {
                    if (generation == connectionGeneration) { status = message; publish(); }
                }));
                SourceClient.Catalog loaded = result;
                // A cancelled or newer connection makes this result obsolete.
                if (generation != connectionGeneration || Thread.currentThread().isInterrupted()) return;
                main.post(() -> {
                    // Checked again on the main thread because cancelConnection() can run between
                    // the post and its execution.
                    if (generation != connectionGeneration) return;
                    connecting = false;
                    connectionJob = null;
                    status = "Liste kaydediliyor…";
                    publish();
                    // A fresh key per load lets the new catalog be written next to the old one;
                    // for example, account "a1" gets "catalog_a1_" followed by 32 hex digits.
                    String key = "catalog_" + account.id + "_" + UUID.randomUUID().toString().replace("-", "");
                    // The key the state points to now; deleted only after the new state is
                    // written.
                    String oldKey = Compat.getOrDefault(catalogKeys, account.id, "catalog_" + account.id);
                    final String nextState;
                    try {
                        JSONObject data = new JSONObject(state());
                        JSONArray accountValues = new JSONArray();
                        // In the written state this account is placed last; the in-memory
                        // LinkedHashMap keeps an existing id at its earlier position.
                        for (Account value : accounts.values()) {
                            if (!value.id.equals(account.id)) accountValues.put(ModelCodec.account(value));
                        }
                        accountValues.put(ModelCodec.account(account));
                        data.put("accounts", accountValues).put("active", account.id);
                        data.getJSONObject("catalogKeys").put(account.id, key);
                        nextState = data.toString();
                    } catch (JSONException ignored) {
                        busy = false;
                        status = "";
                        error = "Hesap kaydı hazırlanamadı.";
                        publish();
                        return;
                    }
                    worker.execute(() -> {
                        try {
                            JSONObject cached = new JSONObject().put("info", loaded.accountInfo)
                                    .put("entries", ModelCodec.entries(loaded.entries));
                            // The catalog is written first; if the state write then fails, the new
                            // catalog is deleted, so the stored state still points at the old,
                            // intact catalog.
                            store.write(key, cached.toString());
                            try {
                                store.write("state", nextState);
                            } catch (Exception failure) {
                                store.delete(key);
                                throw failure;
                            }
                            store.delete(oldKey);
                            // Memory changes only after both writes, matching what is now on disk.
                            main.post(() -> {
                                catalogKeys.put(account.id, key);
                                accounts.put(account.id, account);
                                active = account;
                                catalog = loaded.entries;
                                accountInfo = loaded.accountInfo;
                                warning = loaded.warning;
                                status = "";
                                busy = false;
                                publish();
                            });
                        } catch (Exception ignored) {
                            // Any failure in this block leaves the in-memory account, catalog and
                            // key map untouched.
                            main.post(() -> {
                                error = "Hesap kaydedilemedi. Önceki hesabın ve listen korundu; boş alanı kontrol et.";
                                busy = false;
                                status = "";
                                publish();
                            });
                        }
                    });
                });
            } catch (Exception failure) {
                // The message is built on the worker, and only the finished string is posted.
                String message = HttpClient.friendly(failure);
                main.post(() -> {
                    // Failures from a cancelled or superseded connection are dropped.
                    if (generation != connectionGeneration) return;
                    connecting = false;
                    connectionJob = null;
                    error = message;
                    busy = false;
                    status = "";
                    publish();
                });
            }
        });
    }

    /**
     * Works only while connecting, before the result reaches the main thread; after that the save
     * phase runs to completion. Raising the generation makes pending posts ignore themselves, and
     * cancel(true) interrupts the worker job.
     */
    public void cancelConnection() {
        if (!connecting) return;
        connectionGeneration++;
        connecting = false;
        if (connectionJob != null) {
            connectionJob.cancel(true);
            connectionJob = null;
        }
        busy = false;
        error = "";
        status = "Liste yükleme iptal edildi. Mevcut hesabın ve listen korundu.";
        publish();
    }

    /**
     * Reloads the active account from its source; does nothing without an active account or while
     * busy.
     */
    public void refresh() { if (active != null) connect(active); }

    /**
     * Switches to an account using its cached catalog without a network load. If the cache is
     * missing or unreadable, it falls back to connect().
     */
    public void activate(Account account) {
        if (busy) return;
        // The account's current catalog key, read here but not deleted.
        String oldKey = Compat.getOrDefault(catalogKeys, account.id, "catalog_" + account.id);
        final String nextState;
        try {
            JSONObject data = new JSONObject(state());
            data.put("active", account.id);
            nextState = data.toString();
        } catch (JSONException ignored) { error = "Hesap seçimi hazırlanamadı."; publish(); return; }
        busy = true;
        status = "Hesap açılıyor…";
        error = "";
        publish();
        worker.execute(() -> {
            final List<MediaEntry> entries;
            final String info;
            try {
                String cached = store.read(oldKey);
                // busy must be cleared first, because connect() returns early while busy.
                if (cached == null) { main.post(() -> { busy = false; connect(account); }); return; }
                JSONObject data = new JSONObject(cached);
                entries = ModelCodec.entries(data.optJSONArray("entries"));
                info = data.optString("info");
            } catch (Exception ignored) {
                main.post(() -> { busy = false; connect(account); });
                return;
            }
            try {
                // The state is written before the new account, catalog and info go into memory.
                store.write("state", nextState);
                main.post(() -> {
                    active = account; catalog = entries; accountInfo = info;
                    busy = false; status = ""; warning = ""; publish();
                });
            } catch (Exception ignored) {
                main.post(() -> {
                    busy = false; status = "";
                    error = "Hesap seçimi kaydedilemedi. Önceki hesap açık kaldı.";
                    publish();
                });
            }
        });
    }

    /**
     * Builds a state without the active account, its catalog key, or favorites and history under
     * its prefix. With id "a1", the prefix "a1:" removes "a1:42" but keeps "a10:42".
     */
    public void removeActive() {
        if (active == null || busy) return;
        String id = active.id;
        String key = Compat.getOrDefault(catalogKeys, id, "catalog_" + id);
        final String nextState;
        try {
            JSONObject data = new JSONObject(state());
            JSONArray values = new JSONArray();
            for (Account value : accounts.values()) if (!value.id.equals(id)) values.put(ModelCodec.account(value));
            data.put("accounts", values).put("active", "");
            data.getJSONObject("catalogKeys").remove(id);
            for (String section : new String[]{"favorites", "history"}) {
                JSONObject value = data.getJSONObject(section);
                List<String> obsolete = new ArrayList<>();
                Iterator<String> names = value.keys();
                while (names.hasNext()) { String name = names.next(); if (name.startsWith(id + ":")) obsolete.add(name); }
                for (String name : obsolete) value.remove(name);
            }
            nextState = data.toString();
        } catch (JSONException ignored) { error = "Hesap silme kaydı hazırlanamadı."; publish(); return; }
        busy = true;
        status = "Hesap kaldırılıyor…";
        error = "";
        publish();
        worker.execute(() -> {
            try {
                store.write("state", nextState);
            } catch (Exception ignored) {
                main.post(() -> {
                    busy = false; status = "";
                    error = "Hesap kaldırılamadı. Kayıtların korundu; boş alanı kontrol et.";
                    publish();
                });
                return;
            }
            // Runs only after the state has been written without this account; EPG removal
            // failures are ignored.
            store.delete(key);
            try { epgStore.remove(id); } catch (Exception ignored) { }
            main.post(() -> {
                accounts.remove(id); catalogKeys.remove(id);
                Compat.removeKeysStartingWith(favorites, id + ":");
                Compat.removeKeysStartingWith(history, id + ":");
                active = null; catalog = Collections.emptyList(); accountInfo = "";
                busy = false; status = "Hesap kaldırıldı."; publish();
            });
        });
    }

    /**
     * Wipes the store, EPG memory, playback diagnostics, three SharedPreferences files and all
     * persisted URI permissions, then clears memory. commit() is synchronous and returns false on
     * failure, which is turned into an exception so that memory is not cleared.
     */
    public void reset() {
        if (busy) return;
        busy = true; error = ""; status = "Yerel kayıtlar siliniyor…"; publish();
        worker.execute(() -> {
            try {
                store.clear();
                epgStore.clearMemory();
                PlaybackDiagnostics.clear(context);
                if (!context.getSharedPreferences("parental", Context.MODE_PRIVATE)
                        .edit().clear().commit()) throw new IOException("PIN ayarları silinemedi.");
                if (!context.getSharedPreferences("catalog-settings", Context.MODE_PRIVATE)
                        .edit().clear().commit()) throw new IOException("Sıralama tercihi silinemedi.");
                if (!context.getSharedPreferences("player-settings", Context.MODE_PRIVATE)
                        .edit().clear().commit()) throw new IOException("Tercihler silinemedi.");
                ContentResolver resolver = context.getContentResolver();
                for (UriPermission permission : resolver.getPersistedUriPermissions()) {
                    // Rebuilds the grant flags from the permission's own read and write bits, so
                    // exactly what was held is released.
                    int flags = (permission.isReadPermission() ? Intent.FLAG_GRANT_READ_URI_PERMISSION : 0)
                            | (permission.isWritePermission() ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0);
                    resolver.releasePersistableUriPermission(permission.getUri(), flags);
                }
                main.post(() -> {
                    // Incremented only after every wipe step has succeeded.
                    resetGeneration++;
                    ParentalControl.relock();
                    accounts.clear(); catalogKeys.clear(); favorites.clear(); history.clear();
                    active = null; catalog = Collections.emptyList(); accountInfo = "";
                    warning = "";
                    error = "";
                    busy = false; status = "Yerel kayıtlar silindi."; ArtworkLoader.clear(); publish();
                });
            } catch (Exception ignored) {
                main.post(() -> {
                    busy = false; status = "";
                    error = "Tüm kayıtlar silinemedi. Yeniden dene; gerekirse Android uygulama ayarlarından depolamayı temizle.";
                    publish();
                });
            }
        });
    }

    /**
     * Empties history only long enough to serialize a state without it, then restores it, so
     * memory keeps the history until the write succeeds.
     */
    public void clearHistory() {
        if (busy) return;
        LinkedHashMap<String, History> backup = new LinkedHashMap<>(history);
        history.clear();
        final String nextState;
        try { nextState = state(); }
        catch (JSONException ignored) {
            history.putAll(backup);
            error = "Geçmiş silinemedi.";
            publish();
            return;
        }
        // Restored before the write, so history stays intact if the write fails.
        history.putAll(backup);
        busy = true;
        error = "";
        status = "İzleme geçmişi siliniyor…";
        publish();
        worker.execute(() -> {
            try {
                store.write("state", nextState);
                main.post(() -> {
                    history.clear();
                    busy = false;
                    status = "İzleme geçmişi silindi.";
                    publish();
                });
            } catch (Exception ignored) {
                main.post(() -> {
                    busy = false;
                    status = "";
                    error = "İzleme geçmişi silinemedi. Yeniden dene.";
                    publish();
                });
            }
        });
    }

    /**
     * Checks the active account's key for the entry; false when no account is active.
     */
    public boolean favorite(MediaEntry entry) {
        return active != null && favorites.containsKey(active.id + ":" + entry.id);
    }

    /**
     * Whether to add or remove is decided at call time and captured, so the main-thread post
     * applies the same action that was written.
     */
    public void toggleFavorite(MediaEntry entry) {
        if (active == null || busy) return;
        String key = active.id + ":" + entry.id;
        boolean removing = favorites.containsKey(key);
        final String nextState;
        try {
            JSONObject data = new JSONObject(state());
            JSONObject value = data.getJSONObject("favorites");
            if (removing) value.remove(key); else value.put(key, ModelCodec.entry(entry));
            nextState = data.toString();
        } catch (JSONException ignored) { error = "Favori kaydı hazırlanamadı."; publish(); return; }
        busy = true; error = ""; status = "Favori kaydediliyor…"; publish();
        worker.execute(() -> {
            try {
                store.write("state", nextState);
                main.post(() -> {
                    if (removing) favorites.remove(key); else favorites.put(key, entry);
                    busy = false; status = ""; publish();
                });
            } catch (Exception ignored) {
                main.post(() -> {
                    busy = false; status = "";
                    error = "Favori kaydedilemedi. Önceki favorilerin korundu; boş alanı kontrol et.";
                    publish();
                });
            }
        });
    }

    /**
     * Returns the active account's favorites in insertion order, each passed through fresh().
     */
    public List<MediaEntry> favorites() {
        List<MediaEntry> result = new ArrayList<>();
        if (active != null) {
            String prefix = active.id + ":";
            for (Map.Entry<String, MediaEntry> value : favorites.entrySet())
                if (value.getKey().startsWith(prefix)) result.add(fresh(value.getValue(), active.id));
        }
        return result;
    }

    /**
     * For Xtream non-series entries whose id has a colon, the stream URL is rebuilt from the
     * current account. The item id comes after the first ':' in the entry id, and the extension
     * after the last '.' of the URL path; for example, id "x:123" with path "/a/123.mkv" gives
     * "123" and "mkv". Any exception, including a null path, returns the entry unchanged.
     */
    private MediaEntry fresh(MediaEntry entry, String accountId) {
        Account account = accounts.get(accountId);
        if (account == null || !account.xtream() || entry.series() || !entry.id.contains(":")) return entry;
        try {
            String path = URI.create(entry.url).getPath();
            String extension = path.substring(path.lastIndexOf('.') + 1);
            String itemId = entry.id.substring(entry.id.indexOf(':') + 1);
            return new MediaEntry(entry.id, entry.name, entry.kind,
                    account.stream(entry.kind, itemId, extension), entry.group, entry.logo,
                    entry.epgId, entry.headers, entry.parentGroup, entry.parentSeriesId);
        } catch (Exception ignored) {
            return entry;
        }
    }
    /**
     * Looks in the active catalog first when the account matches (a linear scan), then in
     * favorites, then in history; returns null if none has the entry.
     */
    public MediaEntry find(String accountId, String entryId) {
        if (active != null && active.id.equals(accountId))
            for (MediaEntry value : catalog) if (value.id.equals(entryId)) return value;
        MediaEntry remembered = favorites.get(accountId + ":" + entryId);
        if (remembered != null) return fresh(remembered, accountId);
        History saved = history.get(accountId + ":" + entryId);
        return saved == null ? null : fresh(saved.entry, accountId);
    }
    /**
     * Looks up the record directly, with no active-account check.
     */
    public History history(String accountId, MediaEntry entry) { return history.get(accountId + ":" + entry.id); }
    /**
     * Returns the active account's records, newest first by recorded time.
     */
    public List<History> recent() {
        List<History> result = new ArrayList<>();
        if (active != null) {
            String prefix = active.id + ":";
            for (Map.Entry<String, History> value : history.entrySet()) if (value.getKey().startsWith(prefix)) result.add(value.getValue());
        }
        Compat.sort(result, (a,b) -> Long.compare(b.time, a.time)); return result;
    }
    /**
     * Ignored while busy or for an account that is not active. Live entries always store position
     * 0, and negative positions and durations are clamped to 0.
     */
    public void remember(String accountId, MediaEntry entry, long position, long duration) {
        if (busy || active == null || !active.id.equals(accountId)) return;
        history.put(accountId + ":" + entry.id, new History(entry, entry.live() ? 0 : Math.max(0,position),
                Math.max(0,duration), System.currentTimeMillis()));
        // Removes the record with the smallest time until 200 remain; since one call adds at most
        // one record, 201 records lose exactly the oldest one.
        while (history.size() > 200) {
            String oldest = null; long time = Long.MAX_VALUE;
            for (Map.Entry<String,History> value : history.entrySet()) if (value.getValue().time < time) { time = value.getValue().time; oldest = value.getKey(); }
            if (oldest == null) break; history.remove(oldest);
        }
        // Saves the whole state without setting busy; a failed write is only reported.
        persist();
    }

    /**
     * Uses the account named by id, which need not be the active one, and is not blocked while
     * busy.
     */
    public void details(String accountId, MediaEntry entry, Result<SourceClient.Detail> result) {
        Account account = accounts.get(accountId); if (account == null) { result.done(null, "Hesap bulunamadı."); return; }
        worker.execute(() -> {
            try { SourceClient.Detail value = source.details(account, entry); main.post(() -> result.done(value, null)); }
            catch (Exception failure) { String message = HttpClient.friendly(failure); main.post(() -> result.done(null, message)); }
        });
    }
    /**
     * Needs an active Xtream account, captured now so a later account switch does not affect this
     * request.
     */
    public void episodes(MediaEntry series, Result<List<MediaEntry>> result) {
        if (active == null || !active.xtream()) { result.done(null, "Dizi kataloğu için Xtream hesabı gerekli."); return; }
        Account account = active;
        worker.execute(() -> {
            try { List<MediaEntry> value = source.episodes(account, series); main.post(() -> result.done(value, null)); }
            catch (Exception failure) { String message = HttpClient.friendly(failure); main.post(() -> result.done(null, message)); }
        });
    }

    /**
     * Tries the locally stored XMLTV guide first and asks the source only when that returns null.
     */
    public void epg(MediaEntry entry, Result<String> result) {
        Account account = active; if (account == null) { result.done(null, "Önce hesap ekle."); return; }
        worker.execute(() -> {
            try {
                String value = epgStore.describe(account, entry);
                if (value == null) value = source.epg(account, entry);
                String finalValue = value; main.post(() -> result.done(finalValue, null));
            } catch (Exception failure) { String message = HttpClient.friendly(failure); main.post(() -> result.done(null, message)); }
        });
    }
    /**
     * Reads the active account's guide settings; reads are not blocked while busy.
     */
    public void guideSettings(Result<EpgStore.Settings> result) {
        Account account = active; if (account == null) { result.done(null, "Önce hesap ekle."); return; }
        worker.execute(() -> { try { EpgStore.Settings value = epgStore.settings(account); main.post(() -> result.done(value, null)); } catch (Exception ignored) { main.post(() -> result.done(null, "Rehber ayarları okunamadı.")); } });
    }
    /**
     * Guide changes are refused while busy or without an active account; offsetMinutes is passed
     * unchanged to EpgStore.update.
     */
    public void updateGuide(String url, int offsetMinutes, Result<String> result) {
        Account account = active; if (account == null || busy) { result.done(null, "Hesabın yüklenmesini bekle."); return; }
        worker.execute(() -> { try { epgStore.update(account, url, offsetMinutes); main.post(() -> result.done("XMLTV rehberi güncellendi.", null)); } catch (Exception failure) { String message = HttpClient.friendly(failure); main.post(() -> result.done(null, message)); } });
    }
    public void guideChannels(Result<Map<String,String>> result) {
        Account account = active; if (account == null) { result.done(null, "Hesap bulunamadı."); return; }
        worker.execute(() -> { try { Map<String,String> value = epgStore.channels(account.id); main.post(() -> result.done(value, null)); } catch (Exception ignored) { main.post(() -> result.done(null, "XMLTV kanalları okunamadı.")); } });
    }
    /**
     * Saves a mapping from the entry id to a guide channel id for the active account.
     */
    public void mapGuide(MediaEntry entry, String guideId, Result<String> result) {
        Account account = active; if (account == null || busy) { result.done(null, "Hesabın yüklenmesini bekle."); return; }
        worker.execute(() -> { try { epgStore.map(account.id, entry.id, guideId); main.post(() -> result.done("Kanal eşleştirildi.", null)); } catch (Exception ignored) { main.post(() -> result.done(null, "Eşleştirme kaydedilemedi.")); } });
    }
    /**
     * Removes the active account's XMLTV guide data through EpgStore.
     */
    public void removeGuide(Result<String> result) {
        Account account = active; if (account == null || busy) { result.done(null, "Hesabın yüklenmesini bekle."); return; }
        worker.execute(() -> { try { epgStore.remove(account.id); main.post(() -> result.done("XMLTV rehberi kaldırıldı.", null)); } catch (Exception ignored) { main.post(() -> result.done(null, "Rehber kaldırılamadı.")); } });
    }
}
