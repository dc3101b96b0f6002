/*
 * Checks the parental PIN flow and the other settings entries on the home screen, with a
 * ProviderServer and an Xtream account added in start(). start() first clears the static
 * visible-screen count of ParentalControl, then waits for the repository before adding the
 * account. createPinAndLock() must run before any lock test: it walks PIN creation through its two
 * field errors and then marks one category as locked, and enterPin() submits a PIN and waits for
 * the check to finish. The tests cover locked rows, cancelling, a wrong PIN, relocking after the
 * screen is stopped, the lockout after repeated failures, channel steps, guarded account actions,
 * PIN change and removal, episode locking and the remaining settings dialogs.
 */
package com.welnodor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welnodor.stubs.AndroidKeyStoreStandIn;
import com.welnodor.stubs.ProviderServer;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ParentalAndSettingsTest {
    ProviderServer provider;
    ActivityController<MainActivity> controller;
    Activity home;
    AppRepository repo;

    @Before public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        provider = ProviderServer.start();
        // A new process starts with no screen shown; earlier tests of this JVM leave theirs open.
        java.lang.reflect.Field visible = ParentalControl.class.getDeclaredField("visibleActivities");
        visible.setAccessible(true);
        // setAccessible lets the test write the field whatever its visibility, and setInt(null, …)
        // only works because it is a static int.
        visible.setInt(null, 0);
        controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        home = controller.get();
        repo = ((ExpressApplication) home.getApplication()).repository;
        // Repository records load in the background; adding the account before ready is set could
        // race with that load.
        Screen.waitUntil("the saved records", () -> repo.ready);
        AccountsTest.addXtream(home, provider.address(), "demo", "demo123");
    }

    /**
     * Each test starts its own ProviderServer, so each one must be stopped here.
     */
    @After public void stop() { provider.stop(); }

    private static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    private static EditText field(String hint) { return AccountsTest.field(dialog().getWindow().getDecorView(), hint); }

    /** Types into the PIN dialog and waits for its answer. */
    private static void enterPin(String pin) {
        AlertDialog prompt = dialog();
        field("PIN").setText(pin);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait ends when the positive button is enabled again, which marks the end of the
        // check; callers then read the PIN field's error.
        Screen.waitUntil("the PIN check", () -> prompt.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    private void createPinAndLock(String group) {
        Screen.click(home, "Ayarlar");
        Screen.click(home, "Ebeveyn kontrolü");
        AlertDialog create = dialog();
        assertEquals("PIN oluştur", shadowOf(create).getTitle());
        // Two digits are under the 4-digit minimum, so the first save must fail with the length
        // error.
        field("Yeni PIN (4–8 rakam)").setText("12");
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("4–8 rakam gir.", String.valueOf(field("Yeni PIN (4–8 rakam)").getError()));
        field("Yeni PIN (4–8 rakam)").setText("2468");
        field("PIN tekrar").setText("2469");
        // Matching length but different repeat gives the mismatch error on the second field.
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("PIN eşleşmiyor.", String.valueOf(field("PIN tekrar").getError()));
        field("PIN tekrar").setText("2468");
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A saved PIN replaces the create dialog with the category picker, so a different latest
        // dialog signals success.
        Screen.waitUntil("the groups", () -> dialog() != create);
        assertEquals("Kilitlenecek kategoriler · Hesabım", shadowOf(dialog()).getTitle());
        ListView groups = dialog().getListView();
        // Every row whose label equals the group is clicked; the picker's title names the account
        // the locks apply to.
        for (int i = 0; i < groups.getAdapter().getCount(); i++)
            if (groups.getAdapter().getItem(i).equals(group)) groups.performItemClick(null, i, i);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
    }

    private String rowName(ListView list, int position) {
        // A fresh row view is built for the position; the name is the first child of the row's
        // second child, so this follows that layout.
        ViewGroup row = (ViewGroup) list.getAdapter().getView(position, null, list);
        return ((TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(0)).getText().toString();
    }

    @Test public void lockedCategoriesAskForThePin() {
        createPinAndLock("Haber");
        Screen.click(home, "Ana sayfa");
        Screen.click(home, "Canlı TV");
        ListView list = CatalogPagesTest.list(home.getWindow().getDecorView());
        assertEquals("İSTANBUL TV", rowName(list, 0));
        // The locked channel's row shows the lock label instead of its name, while the unlocked
        // first row keeps its name.
        assertEquals("Kilitli içerik · PIN", rowName(list, 1));
        CatalogPagesTest.clickRow(home, "Anadolu Haber");
        assertEquals("Ebeveyn PIN’i", shadowOf(dialog()).getTitle());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screen.idle();
        // Cancelling the PIN prompt starts no player.
        assertNull(shadowOf(home).getNextStartedActivity());
        CatalogPagesTest.clickRow(home, "Anadolu Haber");
        enterPin("1111");
        assertEquals("PIN yanlış.", String.valueOf(field("PIN").getError()));
        enterPin("2468");
        assertEquals("live:102", shadowOf(home).getNextStartedActivity().getStringExtra("id"));
        // Once the PIN was accepted, another locked channel opens with no prompt for the rest of
        // that visit.
        CatalogPagesTest.clickRow(home, "Yayın Dışı Kanal");
        assertEquals("live:104", shadowOf(home).getNextStartedActivity().getStringExtra("id"));
        controller.pause().stop();
        // Stopping and restarting the home screen locks again, so the same channel is refused
        // until the PIN is given.
        controller.restart().start().resume();
        CatalogPagesTest.clickRow(home, "Yayın Dışı Kanal");
        assertNull(shadowOf(home).getNextStartedActivity());
        // After five wrong PINs even the correct one is refused with the 30-second wait.
        // blockedUntil lies 25,000 to 30,000 ms ahead, allowing for elapsed test time, and the
        // failure count is back to 0.
        for (int i = 0; i < 5; i++) enterPin("0000");
        enterPin("2468");
        assertEquals("Tekrar denemeden önce 30 saniye bekle.", String.valueOf(field("PIN").getError()));
        long blockedFor = home.getSharedPreferences("parental", 0).getLong("blockedUntil", 0) - System.currentTimeMillis();
        assertTrue(blockedFor > 25_000 && blockedFor <= 30_000);
        assertEquals(0, home.getSharedPreferences("parental", 0).getInt("failures", -1));
    }

    @Test public void channelStepsSkipLockedChannels() {
        createPinAndLock("Haber");
        // Channel order runs live:101, Anadolu Haber, Ege Müzik, Yayın Dışı Kanal and steps wrap
        // around. With the news category locked, forward from live:101 skips Anadolu Haber to Ege
        // Müzik, and two steps back skip both locked channels and land on Ege Müzik again.
        ActivityController<PlayerActivity> playing = org.robolectric.Robolectric.buildActivity(PlayerActivity.class,
                new Intent(home, PlayerActivity.class).putExtra("owner", repo.active.id).putExtra("id", "live:101")).setup();
        PlayerActivity player = playing.get();
        Screen.click(player, "Kanal ▶");
        assertEquals("Ege Müzik", Screen.texts(player).get(1));
        Screen.click(player, "◀ Kanal");
        Screen.click(player, "◀ Kanal");
        assertEquals("Ege Müzik", Screen.texts(player).get(1));
        playing.pause().stop();
    }

    @Test public void pinGuardsAccountsAndCanBeRelockedChangedAndRemoved() {
        // Locking any category turns PIN protection on, which also guards adding and removing
        // accounts.
        createPinAndLock("Ulusal");
        Screen.click(home, "Hesap ekle");
        assertEquals("Ebeveyn PIN’i", shadowOf(dialog()).getTitle());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screen.idle();
        // Cancelling the prompt leaves the settings page in place instead of opening the account
        // form.
        assertTrue(Screen.texts(home).contains("Ayarlar"));
        Screen.click(home, "Seçili hesabı kaldır");
        assertEquals("Ebeveyn PIN’i", shadowOf(dialog()).getTitle());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screen.click(home, "Ebeveyn kontrolü");
        enterPin("2468");
        CatalogPagesTest.pick("PIN değiştir");
        field("Yeni PIN (4–8 rakam)").setText("13579");
        field("PIN tekrar").setText("13579");
        AlertDialog change = dialog();
        change.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.waitUntil("the new PIN", () -> !change.isShowing());
        Screen.click(home, "Ebeveyn kontrolü");
        // After the change the old PIN is refused and the new 5-digit one is accepted.
        enterPin("2468");
        assertEquals("PIN yanlış.", String.valueOf(field("PIN").getError()));
        enterPin("13579");
        CatalogPagesTest.pick("Şimdi yeniden kilitle");
        assertEquals("Kilitler etkinleştirildi.", ShadowToast.getTextOfLatestToast());
        Screen.click(home, "Ebeveyn kontrolü");
        enterPin("13579");
        CatalogPagesTest.pick("PIN korumasını kaldır");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        // After removal, protection is off and "Hesap ekle" opens the account form directly.
        assertFalse(ParentalControl.enabled(home));
        Screen.click(home, "Hesap ekle");
        assertTrue(Screen.texts(home).contains("Bağlan ve listeleri yükle"));
    }

    @Test public void episodesOfASeasonGroupAreLockedWhileAnyCategoryIs() {
        // An episode whose category is a season name counts as locked while any category of that
        // account is locked, even an unrelated one. A film in an unlocked category stays open, and
        // another account id sees no locks.
        MediaEntry episode = new MediaEntry("episode:1", "B1", "episode", "http://h/1", "Sezon 1", "", "",
                Collections.emptyMap(), "Sezon 1");
        MediaEntry film = new MediaEntry("movie:1", "F", "movie", "http://h/2", "Dram", "", "", Collections.emptyMap());
        assertFalse(ParentalControl.locked(home, repo.active.id, episode));
        createPinAndLock("Macera");
        assertTrue(ParentalControl.locked(home, repo.active.id, episode));
        assertFalse(ParentalControl.locked(home, repo.active.id, film));
        assertFalse(ParentalControl.locked(home, "other-account", episode));
    }

    @Test public void otherSettingsEntries() {
        Screen.click(home, "Ayarlar");
        Screen.click(home, "Gizlilik ve veriler");
        // The dialog shows exactly the text PrivacyInfo builds, which includes the publisher and
        // support contact from BuildConfig.
        String privacy = PrivacyInfo.text();
        assertTrue(Screen.find(dialog().getWindow().getDecorView(), privacy) != null);
        assertTrue(privacy.contains("Yayıncı: " + BuildConfig.PUBLISHER_NAME + "\n"));
        assertTrue(privacy.contains("Destek ve gizlilik iletişimi: " + BuildConfig.SUPPORT_EMAIL + "\n"));
        // The neutral button opens the privacy address from BuildConfig.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Screen.idle();
        assertEquals(BuildConfig.PRIVACY_URL, shadowOf(home).getNextStartedActivity().getDataString());
        // Each pair is the settings label to tap and the title its dialog must show.
        String[][] dialogs = {{"Gizlilik ve veriler", "Gizlilik ve veriler"}, {"Yasal kullanım", "Yasal kullanım"},
                {"Kullanım rehberi", "WelnoDor kullanım rehberi"}, {"Oynatıcı hata bilgisi", "Oynatıcı hata bilgisi"}};
        for (String[] entry : dialogs) {
            Screen.click(home, entry[0]);
            assertEquals(entry[1], String.valueOf(shadowOf(dialog()).getTitle()));
            dialog().dismiss();
        }
        Screen.click(home, "Kapak belleğini temizle");
        assertEquals("Kapak belleği temizlendi.", ShadowToast.getTextOfLatestToast());
        Screen.click(home, "Hakkında ve lisanslar");
        assertEquals(AboutActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        Screen.click(home, "Oynatıcı testi");
        Intent test = shadowOf(home).getNextStartedActivity();
        // The player test entry opens the player with the reserved "__demo__" id instead of a
        // catalogue entry.
        assertEquals("__demo__", test.getStringExtra("id"));
    }
}
