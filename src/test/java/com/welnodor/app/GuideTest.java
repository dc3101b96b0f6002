/*
 * Drives the programme guide screen for live channel "live:101" of the demo account and checks
 * what it shows before and after an XMLTV source is set. start() opens the screen and waits for
 * the loading line to go, so every test begins on a settled guide. programme() reads the programme
 * block and dialog() the newest alert; configure() runs the whole source dialog, including the
 * optional second confirmation, and waits for the guide to settle or for the dialog to stay open.
 * Tests then cover the short EPG fallback, download and offset, field errors, channel mapping,
 * refresh and removal.
 */
package com.welnodor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GuideTest extends WithProvider {
    GuideActivity guide;

    @Before public void start() {
        addDemoAccount();
        // The intent carries the active account id as "owner" and the channel id, which tells the
        // screen whose guide to load; home and repo come from WithProvider.
        guide = Robolectric.buildActivity(GuideActivity.class, new Intent(home, GuideActivity.class)
                .putExtra("owner", repo.active.id).putExtra("id", "live:101")).setup().get();
        Screen.waitUntil("the programme", () -> !Screen.texts(guide).contains("Program yükleniyor…"));
    }

    /**
     * The programme block is taken to be the last text on screen, so this breaks if the layout
     * adds a text below it.
     */
    private String programme() { return Screen.texts(guide).get(Screen.texts(guide).size() - 1); }

    private AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    /** Opens the source dialog, fills it and saves, confirming the HTTP warning. */
    private AlertDialog configure(String url, String offset) {
        Screen.click(guide, "XMLTV kaynağı / saat ayarı");
        AlertDialog source = dialog();
        EditText address = AccountsTest.field(source.getWindow().getDecorView(), "https://sunucu/rehber.xml veya .xml.gz");
        if (url != null) address.setText(url);
        ((EditText) ((android.view.ViewGroup) address.getParent()).getChildAt(2)).setText(offset);
        source.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        // A plain HTTP address makes the save open a second dialog over the source one; a changed
        // latest dialog is taken as that warning and confirmed.
        if (dialog() != source) { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Screen.idle(); }
        // The wait ends either when the status line at index 2 shows a finished update or when the
        // source dialog is still open after a rejected field, so error cases return instead of
        // waiting forever.
        Screen.waitUntil("the guide", () -> Screen.texts(guide).get(2).startsWith("Son güncelleme")
                || source.isShowing());
        Screen.waitUntil("the programme", () -> !Screen.texts(guide).contains("Program yükleniyor…"));
        return source;
    }

    @Test public void shortEpgWhileNoXmltvIsLoaded() {
        assertTrue(Screen.texts(guide).contains("XMLTV henüz yüklenmedi. Xtream kısa rehberi kullanılabilir."));
        assertTrue(programme(), programme().contains("Sabah Haberleri\nGünün öne çıkan haberleri.\n\n"));
        assertTrue(programme().contains("Öğle Kuşağı"));
    }

    @Test public void xmltvDownloadOffsetAndFieldErrors() {
        Screen.click(guide, "XMLTV kaynağı / saat ayarı");
        EditText address = AccountsTest.field(dialog().getWindow().getDecorView(), "https://sunucu/rehber.xml veya .xml.gz");
        // The prefilled address is the provider's xmltv.php endpoint with the account's username
        // and password.
        assertEquals(provider.address() + "/xmltv.php?username=demo&password=demo123", address.getText().toString());
        dialog().dismiss();
        configure(null, "0");
        assertTrue(Screen.texts(guide).get(2).startsWith("Son güncelleme: "));
        // With offset 0 the morning show is current ("ŞİMDİ") and the noon show is next.
        assertTrue(programme(), programme().startsWith("ŞİMDİ · ") && programme().contains("\nSabah Haberleri\n"));
        assertTrue(programme().contains("SIRADAKİ · ") && programme().contains("\nÖğle Kuşağı\n"));
        configure(provider.address() + "/xmltv.xml.gz?username=demo&password=demo123", "60");
        // A 60-minute offset moves the same morning show from current to next.
        assertTrue(programme(), programme().startsWith("SIRADAKİ · ") && programme().contains("\nSabah Haberleri\n"));
        AlertDialog wrong = configure("ftp://sunucu/rehber.xml", "0");
        assertEquals("Geçerli HTTP/HTTPS adresi gir.", String.valueOf(AccountsTest.field(wrong.getWindow().getDecorView(),
                "https://sunucu/rehber.xml veya .xml.gz").getError()));
        wrong.dismiss();
        // 900 minutes is past the ±840 limit, so the offset field, not the address field, carries
        // the error.
        AlertDialog far = configure(provider.address() + "/xmltv.php?username=demo&password=demo123", "900");
        EditText offset = (EditText) ((android.view.ViewGroup) AccountsTest.field(far.getWindow().getDecorView(),
                "https://sunucu/rehber.xml veya .xml.gz").getParent()).getChildAt(2);
        assertEquals("En fazla ±840 dakika.", String.valueOf(offset.getError()));
    }

    @Test public void channelMappingRefreshAndRemoval() {
        configure(null, "0");
        Screen.click(guide, "Kanal eşleştirme");
        Screen.waitUntil("the channels", () -> dialog().isShowing() && dialog().getContext() != null
                && CatalogPagesTest.list(dialog().getWindow().getDecorView()) != null);
        AccountsTest.field(dialog().getWindow().getDecorView(), "XMLTV kanalı ara").setText("haber");
        ListView channels = CatalogPagesTest.list(dialog().getWindow().getDecorView());
        // After filtering on "haber", row 1 is the matching channel; row 0 is the entry picked
        // later to return to automatic matching.
        assertEquals("Anadolu Haber · anadolu.haber", channels.getAdapter().getItem(1));
        channels.performItemClick(null, 1, 1);
        Screen.waitUntil("the mapped programme", () -> programme().contains("Haber Saati"));
        Screen.click(guide, "Kanal eşleştirme");
        Screen.waitUntil("the channels", () -> CatalogPagesTest.list(dialog().getWindow().getDecorView()) != null);
        CatalogPagesTest.list(dialog().getWindow().getDecorView()).performItemClick(null, 0, 0);
        Screen.waitUntil("the automatic programme", () -> programme().contains("Sabah Haberleri"));
        Screen.click(guide, "Rehberi yenile");
        // Right after the tap the status line shows the in-progress message, and only then a
        // finished update.
        assertEquals(guide.getString(R.string.ui_message_12), Screen.texts(guide).get(2));
        Screen.waitUntil("the refresh", () -> Screen.texts(guide).get(2).startsWith("Son güncelleme"));
        Screen.click(guide, "XMLTV kaynağını kaldır");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        Screen.waitUntil("the short EPG", () -> Screen.texts(guide).contains("XMLTV henüz yüklenmedi. Xtream kısa rehberi kullanılabilir.")
                && !programme().startsWith("Program"));
        assertFalse(programme().contains("ŞİMDİ"));
        Screen.click(home, "Ayarlar");
        Screen.click(home, "XMLTV rehber ayarları");
        // The settings entry opens the guide with no channel id, so the screen starts without a
        // channel.
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(null, settings.getStringExtra("id"));
    }
}
