/*
 * Unit checks of playback helpers that need no screen: URL choice for live streams, user messages
 * and recovery rules for player errors, the live retry delay, episode stepping, and the diagnostic
 * report. Each call gets its input directly, so the tests run in any order; Robolectric only
 * supplies the Android classes. The report test builds a cause chain that loops back on itself and
 * checks the report still ends, stays short and leaves out messages and non-app frames of causes.
 */
package com.welnodor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.PlaybackException;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    private static MediaEntry entry(String id, String kind, String url) {
        // The id doubles as the name, and every entry is in category "G".
        return new MediaEntry(id, id, kind, url, "G", "", "", Collections.emptyMap());
    }

    private static PlaybackException error(int code) { return new PlaybackException("x", null, code); }

    @Test public void playbackUrlSwitchesOnlyXtreamLiveHls() {
        // Only a "live:" id of kind live with the switch on swaps .m3u8 for .ts; an id without
        // that prefix and a movie stay as given.
        assertEquals("http://h/live/u/p/1.ts", PlayerActivity.playbackUrl(entry("live:1", "live", "http://h/live/u/p/1.m3u8"), true));
        assertEquals("http://h/live/u/p/1.m3u8", PlayerActivity.playbackUrl(entry("live:1", "live", "http://h/live/u/p/1.m3u8"), false));
        assertEquals("http://h/a.m3u8", PlayerActivity.playbackUrl(entry("abc", "live", "http://h/a.m3u8"), true));
        assertEquals("http://h/movie/1.mp4", PlayerActivity.playbackUrl(entry("movie:1", "movie", "http://h/movie/1.mp4"), true));
    }

    @Test public void playbackMessagesAndLiveRecovery() {
        assertTrue(PlayerActivity.playbackMessage(error(PlaybackException.ERROR_CODE_DECODING_FAILED)).startsWith("Bu cihaz yayının"));
        assertTrue(PlayerActivity.playbackMessage(error(PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED)).startsWith("Yayın biçimi okunamadı."));
        // The network connection failure message ends with code 2001 and the label of the details
        // button.
        assertEquals("Yayın açılamadı. Bağlantını kontrol et; yeniden dene veya HLS / TS seçeneğini kullan.\nHata kodu: 2001 · Ayrıntı: Hata bilgisi",
                PlayerActivity.playbackMessage(error(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)));
        assertFalse(PlayerActivity.isRecoverableLiveError(null));
        assertTrue(PlayerActivity.isRecoverableLiveError(error(PlaybackException.ERROR_CODE_IO_UNSPECIFIED)));
        assertTrue(PlayerActivity.isRecoverableLiveError(error(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)));
        assertFalse(PlayerActivity.isRecoverableLiveError(error(PlaybackException.ERROR_CODE_DECODING_FAILED)));
        // The points fit 1,000 ms doubled per attempt (3 gives 8,000) with a 15,000 ms ceiling (4
        // would give 16,000) and 1,000 ms for negative attempts.
        assertEquals(1_000, PlayerActivity.liveRecoveryDelayMs(-3));
        assertEquals(8_000, PlayerActivity.liveRecoveryDelayMs(3));
        assertEquals(15_000, PlayerActivity.liveRecoveryDelayMs(4));
        assertEquals(15_000, PlayerActivity.liveRecoveryDelayMs(30));
    }

    @Test public void adjacentEpisode() {
        MediaEntry a = entry("e1", "episode", "http://h/1"), b = entry("e2", "episode", "http://h/2"),
                again = entry("e1", "episode", "http://h/3");
        // "e1" appears twice, so lookups start from its first position, index 0.
        List<MediaEntry> episodes = List.of(a, b, again);
        assertSame(b, EpisodeNavigation.adjacent(episodes, "e1", 1));
        assertNull(EpisodeNavigation.adjacent(episodes, "e1", -1));
        assertSame(a, EpisodeNavigation.adjacent(episodes, "e2", -1));
        // A step of 2 from index 0 gives null even though index 2 exists, because it holds another
        // "e1".
        assertNull(EpisodeNavigation.adjacent(episodes, "e1", 2));
        assertNull(EpisodeNavigation.adjacent(episodes, "e9", 1));
        // Stepping past the last entry gives null instead of wrapping around.
        assertNull(EpisodeNavigation.adjacent(List.of(a, b), "e2", 1));
    }

    @Test public void reportFollowsTheCauseChainAndKeepsAppFrames() {
        RuntimeException inner = new RuntimeException("secret http://u:p@h");
        inner.setStackTrace(new StackTraceElement[]{new StackTraceElement("java.net.Socket", "connect", "S", 1),
                new StackTraceElement("com.welnodor.app.HttpClient", "bytes", "H", 42)});
        PlaybackException outer = new PlaybackException("x", inner, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
        StackTraceElement[] many = new StackTraceElement[12];
        for (int i = 0; i < many.length; i++) many[i] = new StackTraceElement("androidx.media3.exoplayer.X", "m" + i, "X", i);
        outer.setStackTrace(many);
        // This makes the cause chain loop, outer to inner and back to outer, so the report must
        // stop at an exception it has already written.
        inner.initCause(outer);
        String report = PlaybackDiagnostics.report(outer, "yayın-oynatma");
        assertTrue(report, report.contains("Aşama: yayın-oynatma\nandroidx.media3.common.PlaybackException\nOynatıcı kodu: 2004\n"));
        // Only the first eight frames (m0 to m7) of the 12 on the top exception are kept.
        assertTrue(report.contains("androidx.media3.exoplayer.X.m7:7") && !report.contains(".m8:8"));
        assertTrue(report.contains("java.lang.RuntimeException\n  com.welnodor.app.HttpClient.bytes:42\n"));
        // For the cause, the java.net frame and the message carrying a URL with credentials are
        // both left out; the app frame stays.
        assertFalse(report.contains("java.net.Socket") || report.contains("secret"));
        // A single "Oynatıcı kodu" line shows the outer exception was written once despite the
        // loop.
        assertEquals(report.indexOf("Oynatıcı kodu"), report.lastIndexOf("Oynatıcı kodu"));
    }
}
