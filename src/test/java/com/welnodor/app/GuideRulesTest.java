/*
 * Tests XMLTV parsing, time reading and channel matching, and the EpgStore that saves guides
 * through SecureStore. Feeds are built in memory by small helpers that write times in UTC, so
 * programmes can be placed relative to the current clock. The store test fetches real feeds from
 * the local provider server and inspects the files in a temporary folder.
 */
package com.welnodor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.spec.SecretKeySpec;

import com.welnodor.stubs.ProviderServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideRulesTest {
    @Rule public TemporaryFolder temporary = new TemporaryFolder();

    private static String at(long time) {
        // Writes times from year down to second followed by a numeric offset, which is +0000 here
        // because the zone is UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private static byte[] feed(String body) { return ("<?xml version=\"1.0\"?><tv>" + body + "</tv>").getBytes(StandardCharsets.UTF_8); }

    private static String programme(String channel, long start, long end, String title) {
        return "<programme channel=\"" + channel + "\" start=\"" + at(start) + "\" stop=\"" + at(end) + "\"><title>" + title + "</title></programme>";
    }

    private static MediaEntry channel(String name, String epgId) {
        return new MediaEntry("live:1", name, "live", "http://h/1", "G", "", epgId, Collections.emptyMap());
    }

    @Test public void timeFormatsAndZones() {
        assertEquals(1_700_000_000_000L, XmlTvGuide.time("20231114221320 +0000"));
        // Offsets are applied: 01:13:20 on the 15th at +0300 is 22:13:20 on the 14th in UTC, the
        // same instant. The next line shows that a time with no zone is read as UTC.
        assertEquals(1_700_000_000_000L, XmlTvGuide.time("20231115011320 +0300"));
        assertEquals(1_700_000_000_000L, XmlTvGuide.time("20231114221320"));
        // Missing fields count as zero. Without seconds the time is 22:13:00, 20 000 ms earlier,
        // and Z is accepted as UTC.
        assertEquals(1_700_000_000_000L - 20_000L, XmlTvGuide.time("202311142213 Z"));
        assertEquals(XmlTvGuide.time("2023111422 +0000"), XmlTvGuide.time("20231114 +0000") + 22 * 3_600_000L);
        // Month 13, a named zone such as EST, a 13-digit stamp and null all give 0 rather than an
        // exception.
        assertEquals(0, XmlTvGuide.time("20231314221320 +0000"));
        assertEquals(0, XmlTvGuide.time("20231114221320 EST"));
        assertEquals(0, XmlTvGuide.time("2023111422132"));
        assertEquals(0, XmlTvGuide.time(null));
    }

    @Test public void keepsTheWindowAndMatchesNamesOnlyWhenUnique() throws Exception {
        long now = System.currentTimeMillis(), day = 86_400_000L;
        XmlTvGuide guide = XmlTvGuide.parse(feed("<channel id=\"a\"><display-name>Kanal</display-name></channel>"
                + "<channel id=\"b\"><display-name>kanal </display-name></channel>"
                + "<channel id=\"c\"><display-name>Tek</display-name></channel>"
                + programme("a", now - 3 * day, now - 3 * day + 3_600_000L, "Eski")
                + programme("a", now - 600_000L, now + 600_000L, "Şimdi")
                + programme("c", now + 10 * day, now + 10 * day + 3_600_000L, "Uzak")
                + programme("c", now + 3_600_000L, now + 7_200_000L, "Sonra")));
        // Programmes three days old or ten days ahead are dropped. Each channel keeps only the one
        // near now: "Şimdi" for a and "Sonra" for c.
        assertEquals(1, guide.programmes.get("a").size());
        assertEquals(1, guide.programmes.get("c").size());
        // "Kanal" and "kanal " fold to the same name, so a match by name alone is ambiguous and
        // gives null, while "TEK" matches the single "Tek".
        assertNull(guide.match(channel("Kanal", ""), ""));
        assertEquals("c", guide.match(channel("TEK", ""), ""));
        // The channel's own EPG id wins over its name, and the second argument wins over both.
        assertEquals("a", guide.match(channel("Tek", "a"), ""));
        assertEquals("c", guide.match(channel("Kanal", "a"), "c"));
        // Channel c has only a programme starting in an hour, so its line starts with the upcoming
        // label. Channel a has a programme running now, so its line gets the current label.
        assertTrue(guide.describe(channel("Tek", ""), "", 0).startsWith("SIRADAKİ · "));
        assertTrue(guide.describe(channel("X", "a"), "", 0).startsWith("ŞİMDİ · "));
    }

    @Test public void documentTypeDeclarationsAreRefused() {
        SourceRulesTest.assertError("XMLTV belge tanımları desteklenmiyor.", () -> XmlTvGuide.parse(
                "<?xml version=\"1.0\"?><!DOCTYPE tv [<!ENTITY x \"y\">]><tv></tv>".getBytes(StandardCharsets.UTF_8)));
    }

    @Test public void epgStoreKeepsTheSavedGuideWhenAFeedFailsAndDropsOldBlobs() throws Exception {
        ProviderServer provider = ProviderServer.start();
        try {
            SecretKeySpec key = new SecretKeySpec(new byte[32], "AES");
            File folder = temporary.newFolder();
            EpgStore store = new EpgStore(new SecureStore(folder, () -> key));
            Account account = new Account("", provider.address(), "demo", "demo123", "", "xtream");
            String feed = store.settings(account).url;
            // The first update writes the guide, and the folder's file list is kept for comparison
            // after the failing update.
            store.update(account, feed, 0);
            String[] first = folder.list();
            SourceRulesTest.assertError("Adres bulunamadı. Sunucu URL’sini kontrol et.",
                    () -> store.update(account, provider.address() + "/yok.xml", 30));
            assertEquals(Arrays.asList(first), Arrays.asList(folder.list()));
            // A new store over the same folder and key still has the feed address and the
            // programmes, so both were written to files.
            EpgStore reopened = new EpgStore(new SecureStore(folder, () -> key));
            assertEquals(feed, reopened.settings(account).url);
            assertTrue(reopened.describe(account, channel("İSTANBUL TV", "istanbul.tv")).contains("Sabah Haberleri"));
            store.update(account, provider.address() + "/xmltv.xml.gz?username=demo&password=demo123", 0);
            // After a successful update the folder holds exactly two files and not all of the
            // earlier ones, so the older guide file was replaced.
            assertEquals(2, folder.list().length);
            assertTrue(!Arrays.asList(folder.list()).containsAll(Arrays.asList(first)));
        } finally { provider.stop(); }
    }
}
