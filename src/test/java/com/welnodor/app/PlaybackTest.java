/*
 * Runs playback end to end against the demo account's provider: film details with saved position
 * and resume, series seasons with episode steps across seasons, live HLS with audio focus loss,
 * the switch to TS and channel steps, failing streams with the diagnostic report, and the player's
 * tools. Players are opened either straight from an intent or from the intent the detail screen
 * just started. until() then advances Robolectric's main looper until the Player found in the
 * PlayerView reaches a state, so assertions on playback always follow one of its waits.
 */
package com.welnodor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.welnodor.stubs.ProviderServer;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends WithProvider {

    @Before public void start() {
        addDemoAccount();
    }

    static Player player(Activity activity) { return AppStartTest.findPlayerView(activity.getWindow().getDecorView()).getPlayer(); }

    /** Lets the player run on Robolectric's clock until the state is reached. */
    static void until(Activity activity, int state) {
        // Up to 600 rounds of 100 ms looper time, 60 simulated seconds. The 10 ms real sleep gives
        // threads outside the main looper, such as the server and loaders, time to deliver.
        for (int i = 0; i < 600 && !(player(activity) != null && player(activity).getPlaybackState() == state); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // The failure message names the awaited state and the screen's texts.
        assertTrue("state " + state + ": " + Screen.texts(activity), player(activity) != null && player(activity).getPlaybackState() == state);
    }

    private ActivityController<DetailActivity> detail(String id) {
        Intent intent = new Intent(home, DetailActivity.class).putExtra("owner", repo.active.id).putExtra("id", id);
        ActivityController<DetailActivity> controller = Robolectric.buildActivity(DetailActivity.class, intent).setup();
        Screen.waitUntil("the details", () -> !Screen.texts(controller.get()).contains("Bilgiler yükleniyor…"));
        return controller;
    }

    private ActivityController<PlayerActivity> playerFrom(Activity activity) {
        // The detail screen's start request is recorded by its shadow, and the player is built
        // from that same intent so its extras are what the screen sent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        return opened(Robolectric.buildActivity(PlayerActivity.class, started).setup());
    }

    @Test public void filmDetailPlaysAndResumes() {
        ActivityController<DetailActivity> detail = detail("movie:201");
        List<String> texts = Screen.texts(detail.get());
        // The header joins category, release date, duration, genre and rating with " · ".
        assertTrue(texts.toString(), texts.contains("Dram · 2021-05-14 · 01:35:00 · Dram · Puan: 7.4"));
        assertTrue(texts.contains("Bir fener bekçisinin fırtınalı bir kışta yaşadıkları."));
        assertTrue(texts.contains("Yönetmen: Selin Demir") && texts.contains("Oyuncular: Ayşe Yılmaz, Mehmet Kaya"));
        android.widget.ImageView poster = (android.widget.ImageView) ((android.view.ViewGroup) CatalogPagesTest.list(
                detail.get().getWindow().getDecorView()).getChildAt(0)).getChildAt(0);
        // The poster loads in the background, so its drawable is awaited before the tap.
        Screen.waitUntil("the poster", () -> poster.getDrawable() != null);
        Screen.click(detail.get(), "İzle");
        // The detail screen is paused and stopped as it would be when the player covers it, so it
        // later resumes through its normal path.
        detail.pause().stop();
        ActivityController<PlayerActivity> player = playerFrom(detail.get());
        until(player.get(), Player.STATE_READY);
        player(player.get()).seekTo(20_000);
        until(player.get(), Player.STATE_READY);
        // Stopping the player saves the position near 20,000 ms; the wait on busy makes sure the
        // write ends before the detail screen reads it.
        player.pause().stop();
        Screen.waitUntil("the saved position", () -> !repo.busy);
        detail.restart().start().resume();
        Screen.idle();
        assertTrue(Screen.texts(detail.get()).contains("Kaldığın yerden devam et") && Screen.texts(detail.get()).contains("Baştan izle"));
        Screen.click(detail.get(), "Kaldığın yerden devam et");
        ActivityController<PlayerActivity> resumed = playerFrom(detail.get());
        until(resumed.get(), Player.STATE_READY);
        // At least 19,000 ms allows for rounding of the saved 20,000 ms position.
        assertTrue(String.valueOf(player(resumed.get()).getCurrentPosition()), player(resumed.get()).getCurrentPosition() >= 19_000);
    }

    private ActivityController<PlayerActivity> play(String id) {
        Intent intent = new Intent(home, PlayerActivity.class).putExtra("owner", repo.active.id).putExtra("id", id);
        return opened(Robolectric.buildActivity(PlayerActivity.class, intent).setup());
    }

    private static String title(Activity player) { return Screen.texts(player).get(1); }

    @Test public void seriesSeasonsEpisodesAndEpisodeSteps() {
        ActivityController<DetailActivity> detail = detail("series:301");
        assertTrue(Screen.texts(detail.get()).contains("Sezon 1 ▾"));
        Screen.click(detail.get(), "Sezon 1 ▾");
        CatalogPagesTest.pick("Sezon 2");
        assertTrue(Screen.texts(detail.get()).contains("Sezon 2 ▾"));
        android.widget.ListView episodes = CatalogPagesTest.list(detail.get().getWindow().getDecorView());
        // Row 1 of the Season 2 list is its first episode.
        assertEquals("Kış Masalı · S2 B1", ((MediaEntry) episodes.getAdapter().getItem(1)).name);
        episodes.performItemClick(null, 1, 1);
        Screen.idle();
        ActivityController<PlayerActivity> player = playerFrom(detail.get());
        until(player.get(), Player.STATE_READY);
        assertEquals("Kış Masalı · S2 B1", title(player.get()));
        Screen.click(player.get(), "◀ Bölüm");
        // Stepping back from a season's first episode crosses into the last episode of the
        // previous season.
        Screen.waitUntil("the episodes", () -> title(player.get()).equals("Kış Masalı · S1 B2"));
        Screen.click(player.get(), "Bölüm ▶");
        Screen.click(player.get(), "Bölüm ▶");
        assertEquals("Kış Masalı · S2 B2", title(player.get()));
        // From the last episode of the last season a forward step shows a toast instead of
        // wrapping.
        Screen.click(player.get(), "Bölüm ▶");
        assertEquals("Bu dizinin son bölümündesin.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test public void liveChannelPlaysHlsSwitchesToTsAndToOtherChannels() {
        ActivityController<PlayerActivity> player = play("live:101");
        until(player.get(), Player.STATE_READY);
        assertTrue(Screen.texts(player.get()).contains("CANLI · Yayın"));
        // A call takes audio focus for longer than the stall window: the held-back stream is kept.
        Player held = player(player.get());
        AudioFocusRequest focus = shadowOf((AudioManager) player.get().getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().audioFocusRequest;
        focus.getOnAudioFocusChangeListenerHandler().post(
                () -> focus.getOnAudioFocusChangeListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT));
        Screen.waitUntil("the call", () -> !held.isPlaying());
        // 200 rounds of 100 ms give 20 seconds of looper time; the stream label is unchanged, the
        // suppression reason is the focus loss and the Player is the same object, so no stall
        // recovery rebuilt it.
        for (int i = 0; i < 200; i++) ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(Screen.texts(player.get()).toString(), Screen.texts(player.get()).contains("CANLI · Yayın"));
        assertEquals(Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS, held.getPlaybackSuppressionReason());
        assertSame(held, player(player.get()));
        Screen.click(player.get(), "HLS / TS");
        until(player.get(), Player.STATE_READY);
        assertTrue(Screen.texts(player.get()).contains("CANLI · MPEG-TS"));
        // The switch changes the loaded URI to the .ts form of the same channel.
        assertTrue(player(player.get()).getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/101.ts"));
        Screen.click(player.get(), "Kanal ▶");
        assertEquals("Anadolu Haber", title(player.get()));
        Screen.click(player.get(), "◀ Kanal");
        // Two steps back from Anadolu Haber wrap past live:101 to the last channel.
        Screen.click(player.get(), "◀ Kanal");
        assertEquals("Yayın Dışı Kanal", title(player.get()));
        Screen.click(player.get(), "Kanallar");
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        AccountsTest.field(dialog.getWindow().getDecorView(), "Kanal ara").setText("ege");
        android.widget.ListView found = CatalogPagesTest.list(dialog.getWindow().getDecorView());
        // Searching "ege" leaves one row; clicking it plays that channel in the same player.
        assertEquals(1, found.getAdapter().getCount());
        found.performItemClick(null, 0, 0);
        Screen.idle();
        assertEquals("Ege Müzik", title(player.get()));
    }

    @Test public void filmStepsAndFailingStreams() throws Exception {
        ActivityController<PlayerActivity> player = play("movie:201");
        until(player.get(), Player.STATE_READY);
        Screen.click(player.get(), "Film ▶");
        assertEquals("Kayıp Şehir", title(player.get()));
        Screen.click(player.get(), "◀ Film");
        Screen.click(player.get(), "◀ Film");
        // Two steps back from Kayıp Şehir reach Yaz Rüzgârı, whose stream fails; the player drops
        // to IDLE and shows the 2004 message with a retry button.
        assertEquals("Yaz Rüzgârı", title(player.get()));
        until(player.get(), Player.STATE_IDLE);
        Screen.waitUntil("the error", () -> Screen.texts(player.get()).contains("Yeniden dene"));
        assertTrue(Screen.texts(player.get()).toString(), Screen.texts(player.get()).contains(
                "Sunucu yayına erişim vermedi. Başka bir kanalı veya HLS / TS seçeneğini dene.\nHata kodu: 2004 · Ayrıntı: Hata bilgisi"));
        Screen.click(player.get(), "Hata bilgisi");
        android.app.AlertDialog report = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        // The positive button copies the report; the copy must carry the stage and code but
        // neither the account password nor the local server host.
        report.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) home.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.contains("Aşama: yayın-oynatma") && copied.contains("Oynatıcı kodu: 2004"));
        assertTrue(!copied.contains("demo123") && !copied.contains("127.0.0.1"));
        Screen.click(player.get(), "Hata bilgisi");
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog())
                .getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
        Screen.idle();
        assertTrue(PlaybackDiagnostics.read(home).startsWith("Henüz hata kaydı yok."));
        ActivityController<PlayerActivity> offAir = play("live:104");
        // The off-air channel triggers live recovery, which first waits 1 second.
        Screen.waitUntil("the live recovery", () -> Screen.texts(offAir.get()).contains("Canlı yayın yeniden bağlanıyor · 1 sn"));
        // A record saved earlier whose address is not http(s): no player is started.
        repo.toggleFavorite(new MediaEntry("eski-kayit", "Eski kayıt", "live", "rtmp://sunucu/kanal", "Genel", "", "",
                java.util.Collections.emptyMap()));
        Screen.waitUntil("the favourite", () -> !repo.busy);
        ActivityController<PlayerActivity> unplayable = play("eski-kayit");
        assertTrue(Screen.texts(unplayable.get()).contains(home.getString(R.string.ui_message_4)));
        // No Player is created for an address it refuses.
        assertNull(player(unplayable.get()));
        // With the server stopped, the film cannot be fetched and the first retry message shows; a
        // new server is then started so the field again holds a running one.
        provider.stop();
        ActivityController<PlayerActivity> unreachable = play("movie:202");
        Screen.waitUntil("the retry", () -> Screen.texts(unreachable.get()).contains(
                home.getString(R.string.connection_retry, 1)));
        provider = ProviderServer.start();
    }

    @Test public void playerToolsDoWhatTheySay() {
        // The picture-in-picture feature is switched on so "Küçük pencere" can enter that mode.
        shadowOf(home.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        ActivityController<PlayerActivity> controller = play("movie:201");
        PlayerActivity player = controller.get();
        until(player, Player.STATE_READY);
        android.content.SharedPreferences settings = home.getSharedPreferences("player-settings", 0);
        Screen.click(player, "Görüntü");
        assertEquals(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
                AppStartTest.findPlayerView(player.getWindow().getDecorView()).getResizeMode());
        // The zoom mode is saved as 1 under "resize", so it carries over to later sessions.
        assertEquals(1, settings.getInt("resize", 0));
        Screen.click(player, "Döndür");
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());
        Screen.click(player, "Ekranı kilitle");
        // The lock hides the other tools and leaves only the unlock button.
        assertTrue(Screen.texts(player).contains("Kilidi aç") && !Screen.texts(player).contains("Görüntü"));
        Screen.click(player, "Kilidi aç");
        assertTrue(Screen.texts(player).contains("Görüntü"));
        Screen.click(player, "Ses / altyazı");
        CatalogPagesTest.pick("Altyazıyı seç");
        CatalogPagesTest.pick("Altyazı kapalı");
        assertTrue(settings.getBoolean("subtitles_off", false));
        player(player).seekTo(5_000);
        Screen.click(player, "Baştan");
        // "Baştan" seeks back to the start from 5,000 ms.
        assertTrue(player(player).getCurrentPosition() < 1_000);
        player.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MEDIA_PAUSE));
        assertTrue(!player(player).getPlayWhenReady());
        player.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // The play/pause key toggles, so after the pause key it resumes playback.
        assertTrue(player(player).getPlayWhenReady());
        Screen.click(player, "Uyku");
        CatalogPagesTest.pick("15 dakika");
        assertTrue(Screen.texts(player).contains("Uyku · 15 dk"));
        // Advancing the looper 15 minutes fires the sleep timer, which pauses playback and shows a
        // toast.
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES);
        assertTrue(!player(player).getPlayWhenReady());
        assertEquals("Uyku süresi doldu. Yayın duraklatıldı.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        Screen.click(player, "Uyumlu mod");
        assertTrue(settings.getBoolean("compatibility", false));
        assertEquals("Uyumlu mod açık", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Turning on compatibility mode is followed by a wait for READY, so the next steps act on
        // a playing stream.
        until(player, Player.STATE_READY);
        Screen.click(player, "Küçük pencere");
        assertTrue(player.isInPictureInPictureMode());
        // The media-next key works in picture-in-picture and moves to the next film.
        player.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MEDIA_NEXT));
        assertEquals("Kayıp Şehir", player(player).getMediaMetadata().title.toString());
    }
}
