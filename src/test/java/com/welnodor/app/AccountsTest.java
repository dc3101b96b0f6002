/*
 * Drives the account screens end to end against the provider server set up by WithProvider. It
 * covers filling the server form or a playlist address, confirming the HTTP warning, choosing a
 * file through the document picker, switching, removing, resetting and cancelling. Each action
 * goes through Screen clicks and then waits on the repository's busy flag, because loading
 * finishes off the main thread. Assertions read both the screen texts and the repository's
 * accounts, active account and catalog. Tests that stop the provider start a new one and store it
 * in provider before they end.
 */
package com.welnodor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welnodor.stubs.ProviderServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends WithProvider {

    /**
     * Looks up an input by its exact hint, depth first, and returns null when none matches. Unlike
     * Screen.find it makes no shown check, so a field on a hidden page can be returned too.
     */
    static EditText field(View view, String hint) {
        if (view instanceof EditText && hint.contentEquals(((EditText) view).getHint())) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) return found;
            }
        return null;
    }

    static EditText field(Activity activity, String hint) { return field(activity.getWindow().getDecorView(), hint); }

    /** Fills the Xtream form and connects, confirming the HTTP warning. */
    static void addXtream(Activity home, String server, String user, String password) {
        AppRepository repo = ((ExpressApplication) home.getApplication()).repository;
        // With no active account, home offers the add entry directly. Otherwise the form is
        // reached through Settings and then "Hesap ekle".
        Screen.click(home, repo.active == null ? "Hesap / liste ekle" : "Ayarlar");
        if (repo.active != null) Screen.click(home, "Hesap ekle");
        field(home, "https://sunucu-adresi:port").setText(server);
        field(home, "Kullanıcı adınız").setText(user);
        field(home, "Şifreniz").setText(password);
        Screen.click(home, "Bağlan ve listeleri yükle");
        // The warning is taken as the latest dialog shown, and its positive button is pressed
        // before any wait, since the load is expected only after it.
        AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs what the button click posted before the busy flag is polled. Polled earlier,
        // a flag not yet raised would end the wait at once.
        Screen.idle();
        Screen.waitUntil("the catalog", () -> !repo.busy);
    }

    @Test public void xtreamAccountLoadsItsCatalogOntoHome() {
        addDemoAccount();
        assertEquals("", repo.error);
        List<String> texts = Screen.texts(home);
        // The provider's catalog is 4 channels, 3 films and 1 series. That is 8 entries in all,
        // the count shown next to the account name.
        assertTrue(texts.toString(), texts.contains("4 kanal") && texts.contains("3 film") && texts.contains("1 dizi"));
        assertTrue(texts.contains("Hesabım · 8 içerik"));
        Screen.click(home, "Ayarlar");
        assertTrue(Screen.texts(home).contains("Seçili · Xtream"));
    }

    @Test public void refusedLoginSaysSoAndKeepsWhatWasSaved() {
        addDemoAccount();
        // A second connect with a wrong password must fail without replacing anything: there is
        // still one account, the demo user is still active and the 8 saved entries remain.
        addXtream(home, provider.address(), "demo", "yanlis");
        assertTrue(Screen.texts(home).contains("Kullanıcı adı veya şifre kabul edilmedi."));
        assertEquals(1, repo.accounts().size());
        assertEquals("demo", repo.active.username);
        assertEquals(8, repo.catalog.size());
    }

    @Test public void emptyFieldsShowTheirErrorsAndNothingConnects() {
        Screen.click(home, "Hesap / liste ekle");
        Screen.click(home, "Bağlan ve listeleri yükle");
        assertEquals("URL adresini gir.", String.valueOf(field(home, "https://sunucu-adresi:port").getError()));
        assertEquals("Şifreni gir.", String.valueOf(field(home, "Şifreniz").getError()));
        // Validation stops the submit before any load, so the busy flag is never raised and no
        // account is saved.
        assertTrue(!repo.busy && repo.accounts().isEmpty());
    }

    @Test public void m3uUrlPlaylistFillsTheListsUnderItsGroups() {
        Screen.click(home, "Hesap / liste ekle");
        Screen.click(home, "M3U URL");
        // The playlist URL points at the same provider. After loading, the first entry carries its
        // group from the playlist and a logo address rooted at the provider.
        field(home, "https://sunucu-adresi/liste.m3u").setText(provider.address() + "/get.php?username=demo&password=demo123&type=m3u_plus");
        Screen.click(home, "Bağlan ve listeleri yükle");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        Screen.waitUntil("the playlist", () -> !repo.busy);
        assertEquals("m3u", repo.active.mode);
        MediaEntry first = repo.catalog.get(0);
        assertEquals("İSTANBUL TV", first.name);
        assertEquals("Ulusal", first.group);
        assertEquals(provider.address() + "/images/101.png", first.logo);
        assertTrue(Screen.texts(home).contains("4 kanal"));
        Screen.click(home, "Canlı TV");
        android.widget.ListView list = CatalogPagesTest.list(home.getWindow().getDecorView());
        // The row is built straight from the adapter, and its first child is the logo image. The
        // image is filled in later, so the test waits for a drawable instead of asserting at once.
        android.widget.ImageView logo = (android.widget.ImageView) ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0);
        Screen.waitUntil("the logo", () -> logo.getDrawable() != null);
    }

    @Test public void m3uFileChosenOnTheDeviceIsRead() throws Exception {
        java.io.File file = new java.io.File(home.getFilesDir(), "liste.m3u");
        java.nio.file.Files.write(file.toPath(), HttpClient.get(provider.address()
                + "/get.php?username=demo&password=demo123").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        Screen.click(home, "Hesap / liste ekle");
        Screen.click(home, "Cihazdan M3U dosyası seç");
        android.content.Intent picker = org.robolectric.Shadows.shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The provider is stopped before the picker answers, so the 7 entries can only come from
        // the file written above.
        provider.stop();
        // The system picker answers with the chosen file.
        org.robolectric.Shadows.shadowOf(home).receiveResult(picker, Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(file)));
        Screen.waitUntil("the file", () -> repo.active != null && !repo.busy);
        assertEquals("Dosya listem", repo.active.name);
        assertEquals(7, repo.catalog.size());
        provider = ProviderServer.start();
    }

    @Test public void switchingAccountsUsesTheSavedCatalogAndRemovingDropsOne() throws Exception {
        addDemoAccount();
        String xtream = repo.active.id;
        repo.toggleFavorite(repo.catalog.get(0));
        Screen.waitUntil("the favourite", () -> !repo.busy);
        repo.connect(new Account("Liste", "", "", "", provider.address() + "/get.php?username=demo&password=demo123", "m3u"));
        Screen.waitUntil("the playlist", () -> !repo.busy);
        assertEquals(7, repo.catalog.size());
        // With the provider stopped, switching back to "Hesabım" can only work from the catalog
        // saved for that account, which must still hold 8 entries.
        provider.stop();
        Screen.click(home, "Ayarlar");
        Screen.click(home, "Hesabım");
        Screen.waitUntil("the switch", () -> !repo.busy);
        assertEquals(xtream, repo.active.id);
        assertEquals(8, repo.catalog.size());
        Screen.click(home, "Seçili hesabı kaldır");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        Screen.waitUntil("the removal", () -> !repo.busy);
        assertNull(repo.active);
        assertEquals(1, repo.accounts().size());
        assertEquals("Liste", repo.accounts().get(0).name);
        // After removal nothing is found under the removed account's id, and the remaining
        // playlist account is not made active.
        assertNull(repo.find(xtream, "live:101"));
        Screen.click(home, "Tüm kayıtları sıfırla");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        Screen.waitUntil("the reset", () -> !repo.busy);
        assertTrue(repo.accounts().isEmpty());
        provider = ProviderServer.start();
    }

    @Test public void loadingCanBeCancelledAndTheFormEditedAndRefreshed() throws Exception {
        addDemoAccount();
        Screen.click(home, "Ayarlar");
        Screen.click(home, "Hesabı düzenle");
        assertEquals(provider.address(), field(home, "https://sunucu-adresi:port").getText().toString());
        assertEquals("demo", field(home, "Kullanıcı adınız").getText().toString());
        home.onBackPressed();
        List<MediaEntry> before = repo.catalog;
        Screen.click(home, "Listeyi yenile");
        // The refresh is detected by a new list object in repo.catalog, not by its contents,
        // because the reloaded catalog has the same 8 entries.
        Screen.waitUntil("the refresh", () -> !repo.busy && repo.catalog != before);
        assertEquals(8, repo.catalog.size());
        // This loopback socket never accepts or answers, so the new connection gets no reply and
        // the load is still running when cancel is pressed. try-with-resources closes the socket
        // afterwards.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            Screen.click(home, "Hesap ekle");
            field(home, "https://sunucu-adresi:port").setText("http://127.0.0.1:" + silent.getLocalPort());
            field(home, "Kullanıcı adınız").setText("demo");
            field(home, "Şifreniz").setText("demo123");
            Screen.click(home, "Bağlan ve listeleri yükle");
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Screen.idle();
            Screen.click(home, "Yüklemeyi iptal et");
            // Cancelling keeps the existing state: the message says so, there is still one saved
            // account, and the account on the provider's server stays active.
            assertTrue(Screen.texts(home).contains("Liste yükleme iptal edildi. Mevcut hesabın ve listen korundu."));
            assertEquals(1, repo.accounts().size());
            assertTrue(!repo.busy && repo.active.server.equals(provider.address()));
        }
    }
}
