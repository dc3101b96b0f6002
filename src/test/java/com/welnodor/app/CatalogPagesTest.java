/*
 * Tests the catalog pages on top of the demo account that every test adds first: home tiles,
 * discover, search, the category and sort dialogs, favourites, watch history and the guide list.
 * The helpers read the shown ListView through its adapter, so rows are the MediaEntry names in
 * adapter order whether or not they are laid out. Dialogs are driven through ShadowAlertDialog's
 * latest dialog. Each click is followed by a looper idle, and repository writes are awaited
 * through its busy flag.
 */
package com.welnodor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;


import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CatalogPagesTest extends WithProvider {

    @Before public void start() {
        addDemoAccount();
    }

    static ListView list(View view) {
        // Only a shown list is returned, so the list of the page in front is found even if other
        // pages keep theirs in the hierarchy.
        if (view instanceof ListView && view.isShown()) return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    static List<String> rows(Activity activity) {
        ListView list = list(activity.getWindow().getDecorView());
        List<String> names = new ArrayList<>();
        // Items are read from the adapter, not from child views, so rows off screen are included.
        // With no shown list the result is empty.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) names.add(((MediaEntry) list.getAdapter().getItem(i)).name);
        return names;
    }

    static void clickRow(Activity activity, String name) {
        ListView list = list(activity.getWindow().getDecorView());
        // indexOf gives -1 for a name that is not listed, and that position is passed on
        // unchanged.
        int position = rows(activity).indexOf(name);
        list.performItemClick(null, position, position);
        Screen.idle();
    }

    static void pick(String item) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Uses the dialog's own list when it has one, and otherwise the first shown list in the
        // dialog's window, as with a dialog built from a custom view.
        ListView choices = dialog.getListView() != null ? dialog.getListView() : list(dialog.getWindow().getDecorView());
        for (int i = 0; i < choices.getAdapter().getCount(); i++)
            if (String.valueOf(choices.getAdapter().getItem(i)).equals(item)) { choices.performItemClick(null, i, i); Screen.idle(); return; }
        throw new AssertionError("No choice " + item);
    }

    private void type(String text) {
        AccountsTest.field(home, "İsim veya kategori ara").setText(text);
        // Runs main-looper work due within 200 ms, which is longer than the 10 ms step of
        // Screen.idle, so work the search field schedules with a delay also runs before rows are
        // read.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    @Test public void tilesOpenTheirKindAndDiscoverListsEverything() {
        Screen.click(home, "Kanalları keşfet  →");
        assertEquals(List.of("İSTANBUL TV", "Anadolu Haber", "Ege Müzik", "Yayın Dışı Kanal"), rows(home));
        Screen.click(home, "←");
        Screen.click(home, "Filmler");
        assertEquals(List.of("Deniz Feneri", "Kayıp Şehir", "Yaz Rüzgârı"), rows(home));
        Screen.click(home, "←");
        Screen.click(home, "Diziler");
        assertEquals(List.of("Kış Masalı"), rows(home));
        Screen.click(home, "Keşfet");
        assertEquals(8, rows(home).size());
        home.onBackPressed();
        assertTrue(Screen.texts(home).contains("İzlemenin yeni rengi."));
    }

    @Test public void searchCategoriesSortingAndClearing() {
        Screen.click(home, "Keşfet");
        type("istanbul");
        assertEquals(List.of("İSTANBUL TV"), rows(home));
        // "dram" matches the films whose group is Dram, so search covers categories as well as
        // names.
        type("dram");
        assertEquals(List.of("Deniz Feneri", "Yaz Rüzgârı"), rows(home));
        Screen.click(home, "Temizle");
        assertEquals(8, rows(home).size());
        Screen.click(home, "Kategori: Tümü ▾");
        // The category list may appear only after the click returns, so the test waits until the
        // latest dialog is showing and holds a shown list.
        Screen.waitUntil("the categories", () -> ((AlertDialog) ShadowAlertDialog.getLatestDialog()).isShowing()
                && list(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getWindow().getDecorView()) != null);
        ListView choices = list(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getWindow().getDecorView());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            ViewGroup choice = (ViewGroup) choices.getAdapter().getView(i, null, choices);
            // Each category row has the name in its first child and the count in its second.
            // "Tümü" comes first with all 8 entries, then the groups in alphabetical order.
            shown.add(((android.widget.TextView) choice.getChildAt(0)).getText() + " " + ((android.widget.TextView) choice.getChildAt(1)).getText());
        }
        assertTrue(shown.toString(), shown.equals(List.of("Tümü 8 içerik", "Dram 2 içerik", "Haber 2 içerik", "Macera 1 içerik", "Ulusal 2 içerik", "Yerli Dizi 1 içerik")));
        pick("Haber");
        assertEquals(List.of("Anadolu Haber", "Yayın Dışı Kanal"), rows(home));
        Screen.click(home, "Temizle");
        Screen.click(home, "Sırala");
        AlertDialog sort = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Choice 2 orders names from Z to A, which puts "Yaz Rüzgârı" first among all entries. The
        // live list later comes out in the same descending order, so the choice lasts across a
        // page change.
        sort.getListView().performItemClick(null, 2, 2);
        Screen.idle();
        assertEquals("Yaz Rüzgârı", rows(home).get(0));
        Screen.click(home, "Ana sayfa");
        Screen.click(home, "Canlı TV");
        assertEquals(List.of("Yayın Dışı Kanal", "İSTANBUL TV", "Ege Müzik", "Anadolu Haber"), rows(home));
        type("yok böyle");
        assertTrue(rows(home).isEmpty());
        assertTrue(Screen.texts(home).contains("Aramana uygun içerik bulunamadı. Farklı bir kelime deneyebilir veya filtreleri temizleyebilirsin."));
        Screen.click(home, "Filtreleri temizle");
        assertEquals(4, rows(home).size());
    }

    @Test public void favouritesToggleAndSurviveARestart() {
        Screen.click(home, "Filmler");
        ListView list = list(home.getWindow().getDecorView());
        // The heart is the row's last child. Row 1 of the films is "Kayıp Şehir", and the long
        // press on position 2 then adds "Yaz Rüzgârı".
        ViewGroup row = (ViewGroup) list.getAdapter().getView(1, null, list);
        Button heart = (Button) row.getChildAt(row.getChildCount() - 1);
        heart.performClick();
        Screen.waitUntil("the favourite", () -> !repo.busy);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        assertEquals("Favorilere eklendi", ShadowToast.getTextOfLatestToast());
        Screen.waitUntil("the favourite", () -> !repo.busy);
        Screen.click(home, "Favoriler");
        assertEquals(List.of("Kayıp Şehir", "Yaz Rüzgârı"), rows(home));
        list = list(home.getWindow().getDecorView());
        // On the favourites page position 1 is "Yaz Rüzgârı", so this long press removes it and
        // the page drops to one row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        assertEquals("Favorilerden çıkarıldı", ShadowToast.getTextOfLatestToast());
        Screen.waitUntil("the favourite", () -> !repo.busy);
        assertEquals(List.of("Kayıp Şehir"), rows(home));
        // A second repository on the same application reads only what was written to storage,
        // which shows that the favourite changes were saved and not just held in memory.
        AppRepository restarted = new AppRepository(home.getApplication());
        Screen.waitUntil("the saved records", () -> restarted.ready);
        assertEquals("Kayıp Şehir", restarted.favorites().get(0).name);
        assertEquals(1, restarted.favorites().size());
    }

    @Test public void openedChannelsAreKeptInHistoryNewestFirst() throws Exception {
        Screen.click(home, "Canlı TV");
        clickRow(home, "Ege Müzik");
        // The 5 ms pause gives the two openings different times, so the newest-first order is
        // certain.
        Thread.sleep(5);
        clickRow(home, "İSTANBUL TV");
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        Screen.waitUntil("the history", () -> repo.recent().size() == 2);
        Screen.click(home, "Ana sayfa");
        assertTrue(Screen.texts(home).contains("İSTANBUL TV  →"));
        Screen.click(home, "Tüm izleme geçmişi");
        assertEquals(List.of("İSTANBUL TV", "Ege Müzik"), rows(home));
        Screen.click(home, "Ayarlar");
        Screen.click(home, "İzleme geçmişini temizle");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        Screen.waitUntil("the cleared history", () -> !repo.busy);
        assertTrue(repo.recent().isEmpty());
    }

    @Test public void guideListOpensTheGuideOfAChannel() {
        Screen.click(home, "Yayın rehberi");
        assertEquals(4, rows(home).size());
        clickRow(home, "Anadolu Haber");
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), started.getComponent().getClassName());
        // The guide receives the catalog id of the clicked channel, "live:102" for "Anadolu
        // Haber".
        assertEquals("live:102", started.getStringExtra("id"));
    }
}
