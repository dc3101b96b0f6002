package com.welnodor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welnodor.stubs.ProviderServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Rules of the login form, accounts, the M3U parser, the Xtream client and the HTTP client. */
public class SourceRulesTest {
    @Rule public TemporaryFolder temporary = new TemporaryFolder();

    @Test public void loginValidatorRules() {
        assertEquals("URL adresini gir.", LoginValidator.urlError("  ", false));
        assertEquals("Adres http:// veya https:// ile başlamalı.", LoginValidator.urlError("ftp://host", false));
        assertEquals("Geçerli bir sunucu adresi gir.", LoginValidator.urlError("http:/liste", false));
        assertEquals("Kullanıcı bilgilerini URL yerine ilgili alanlara yaz.", LoginValidator.urlError("http://u:p@host", false));
        assertEquals("URL adresinden # ile başlayan bölümü kaldır.", LoginValidator.urlError("http://host/#x", false));
        assertEquals("Sunucu portu 1–65535 arasında olmalı.", LoginValidator.urlError("http://host:", false));
        assertEquals("Sunucu portu 1–65535 arasında olmalı.", LoginValidator.urlError("http://host:0", false));
        assertTrue(LoginValidator.urlError("http://host/get.php?u=1", false).startsWith("Xtream için"));
        assertNull(LoginValidator.urlError("http://host/get.php?u=1", true));
        assertNull(LoginValidator.urlError(" https://host:8080 ", false));
        assertEquals("URL biçimi geçersiz. Adresi kontrol et.", LoginValidator.urlError("http://ho st", false));
        assertEquals("Kullanıcı adını gir.", LoginValidator.usernameError(" "));
        assertEquals("Şifreni gir.", LoginValidator.passwordError(null));
        assertNull(LoginValidator.passwordError("x"));
    }

    @Test public void accountCleansTheServerAndBuildsAddresses() {
        Account account = new Account(" ", " http://host:80/player_api.php// ", " a b+c ", "p&q", "", "xtream");
        assertEquals("Hesabım", account.name);
        assertEquals("http://host:80", account.server);
        assertEquals("http://host:80/player_api.php?username=a%20b%2Bc&password=p%26q&action=get_series",
                account.api("get_series"));
        assertEquals("http://host:80/series/a%20b%2Bc/p%26q/7.mkv", account.stream("episode", "7", "mkv"));
        assertEquals("http://host:80/movie/a%20b%2Bc/p%26q/7.mp4", account.stream("movie", "7", "mp4?x=1"));
        assertEquals(account.id, new Account("Yeni ad", "http://host:80", "a b+c", "other", "", "xtream").id);
        assertNotEquals(account.id, new Account("", "http://host:80", "other", "p&q", "", "xtream").id);
    }

    @Test public void m3uParserReadsAttributesGroupsAndHeaders() throws Exception {
        List<MediaEntry> entries = M3uParser.parse("\uFEFF#EXTM3U\n"
                + "#EXTINF:-1 tvg-id=\"a.tv\" group-title=\"Spor, Canlı\" tvg-logo=logo.png,Kanal A\n"
                + "#EXTVLCOPT:http-user-agent=Oynatici\n"
                + "/live/a.m3u8|User-Agent=Boru&Referer=http%3A%2F%2Fref\n"
                + "#EXTINF:-1 tvg-name=\"Adsız değil\" tvg-type=\"movie\",\n#EXTGRP:Sinema\nhttp://h/b\n"
                + "#EXTINF:-1,Uzak\nrtmp://h/c\n"
                + "#EXTINF:-1,Dizi\nhttp://h/series/1.mp4\n"
                + "http://h/live/a.m3u8\n", "http://h/list.m3u");
        assertEquals(3, entries.size());
        MediaEntry a = entries.get(0);
        assertEquals("Kanal A", a.name);
        assertEquals("Spor, Canlı", a.group);
        assertEquals("http://h/logo.png", a.logo);
        assertEquals("a.tv", a.epgId);
        assertEquals("Boru", a.headers.get("User-Agent"));
        assertEquals("http://ref", a.headers.get("Referer"));
        assertEquals("live", a.kind);
        assertEquals("Adsız değil", entries.get(1).name);
        assertEquals("Sinema", entries.get(1).group);
        assertEquals("movie", entries.get(1).kind);
        assertEquals("episode", entries.get(2).kind);
    }

    @Test public void m3uParserTakesAnHlsManifestAsOneStreamAndRefusesOtherText() throws Exception {
        String manifest = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\nseg0.ts\n";
        List<MediaEntry> hls = M3uParser.parse(manifest, "http://h/live.m3u8");
        assertEquals(1, hls.size());
        assertEquals("http://h/live.m3u8", hls.get(0).url);
        assertError("Yerel HLS manifesti yerine yayın URL’sini ekle.", () -> M3uParser.parse(manifest, ""));
        assertError("Dosya geçerli bir M3U listesi değil.", () -> M3uParser.parse("<html></html>", ""));
        assertError("Listede desteklenen HTTP/HTTPS yayın adresi bulunamadı.",
                () -> M3uParser.parse("#EXTM3U\n#EXTINF:-1,A\nudp://x\n", ""));
    }

    private File providerData(String remove, boolean empty) throws Exception {
        File folder = temporary.newFolder();
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/provider/catalog.json").toPath()),
                StandardCharsets.UTF_8));
        if (remove != null) data.remove(remove);
        if (empty) for (String key : new String[]{"live", "films", "series"}) data.put(key, new JSONArray());
        Files.write(new File(folder, "catalog.json").toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        return folder;
    }

    @Test public void sourceClientRefusesInactiveAccountsAndEmptyCatalogs() throws Exception {
        ProviderServer provider = ProviderServer.start();
        ProviderServer empty = ProviderServer.start(providerData(null, true), 0);
        try {
            assertError("Abonelik aktif değil. Sağlayıcınla kontrol et.", () -> new SourceClient().load(
                    new Account("", provider.address(), "eski", "eski123", "", "xtream"), message -> { }));
            assertError("Bu hesapta görüntülenebilir içerik bulunmuyor.", () -> new SourceClient().load(
                    new Account("", empty.address(), "demo", "demo123", "", "xtream"), message -> { }));
        } finally { provider.stop(); empty.stop(); }
    }

    @Test public void sourceClientTurnsAFailingSectionIntoAWarning() throws Exception {
        ProviderServer provider = ProviderServer.start(providerData("series", false), 0);
        try {
            SourceClient.Catalog catalog = new SourceClient().load(
                    new Account("", provider.address(), "demo", "demo123", "", "xtream"), message -> { });
            assertEquals("Diziler alınamadı", catalog.warning);
            assertEquals(7, catalog.entries.size());
            assertTrue(catalog.accountInfo.startsWith("Aktif hesap · Bitiş: "));
        } finally { provider.stop(); }
    }

    @Test public void httpClientUnpacksGzipAndBoundsSizes() throws Exception {
        ProviderServer provider = ProviderServer.start();
        try {
            assertTrue(HttpClient.get(provider.address() + "/xmltv.php?username=demo&password=demo123").startsWith("<?xml"));
            assertError("Sunucu erişimi reddetti. Hesap bilgilerini ve aboneliğini kontrol et.",
                    () -> HttpClient.get(provider.address() + "/xmltv.php?username=demo&password=x"));
            assertError("Adres bulunamadı. Sunucu URL’sini kontrol et.", () -> HttpClient.get(provider.address() + "/yok"));
        } finally { provider.stop(); }
        assertEquals(10, HttpClient.readBounded(new ByteArrayInputStream(new byte[10]), 10).length);
        assertError("Dosya boyutu sınırı aşıldı. Daha küçük bir liste kullan.",
                () -> HttpClient.readBounded(new ByteArrayInputStream(new byte[11]), 10));
        assertError("Yalnızca HTTP/HTTPS adresleri destekleniyor.", () -> HttpClient.get("file:///etc/hosts"));
    }

    @Test public void friendlyMessagesHideAddresses() {
        assertTrue(HttpClient.friendly(new SocketTimeoutException()).startsWith("Sunucu zamanında"));
        assertTrue(HttpClient.friendly(new UnknownHostException("h")).startsWith("Sunucuya ulaşılamıyor"));
        assertEquals("Dosya açılamadı.", HttpClient.friendly(new IOException("Dosya açılamadı.")));
        String generic = "İşlem tamamlanamadı. İnternetini ve hesap bilgilerini kontrol edip yeniden dene.";
        assertEquals(generic, HttpClient.friendly(new IOException("Bağlantı http://u:p@h reddedildi")));
        assertEquals(generic, HttpClient.friendly(new IllegalStateException("Düz cümle.")));
    }

    @Test public void httpClientRefusesAnHttpsRedirectToHttp() throws Exception {
        File keys = new File(temporary.getRoot(), "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-alias", "server", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "secret")
                .redirectErrorStream(true).start();
        assertEquals(0, keytool.waitFor());
        java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12");
        try (java.io.InputStream input = new java.io.FileInputStream(keys)) { store.load(input, "secret".toCharArray()); }
        javax.net.ssl.KeyManagerFactory keyManagers = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(store, "secret".toCharArray());
        javax.net.ssl.TrustManagerFactory trust = javax.net.ssl.TrustManagerFactory.getInstance("PKIX");
        trust.init(store);
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        com.sun.net.httpserver.HttpsServer server = com.sun.net.httpserver.HttpsServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Location", "http://127.0.0.1:1/liste.m3u");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
        javax.net.ssl.SSLSocketFactory previous = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            assertError("Sunucu güvenli bağlantıyı HTTP'ye yönlendiriyor.",
                    () -> HttpClient.get("https://127.0.0.1:" + server.getAddress().getPort() + "/liste.m3u"));
        } finally {
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(previous);
            server.stop(0);
        }
    }

    interface Failing { void run() throws Exception; }

    static void assertError(String message, Failing action) {
        try { action.run(); fail("no error, expected: " + message); }
        catch (Exception error) { assertEquals(message, error.getMessage()); }
    }
}
