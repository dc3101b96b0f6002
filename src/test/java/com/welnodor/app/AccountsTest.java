package com.welnodor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welnodor.stubs.AndroidKeyStoreStandIn;
import com.welnodor.stubs.ProviderServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    ProviderServer provider;
    Activity home;
    AppRepository repo;

    @Before public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        provider = ProviderServer.start();
        home = AppStartTest.home();
        repo = ((ExpressApplication) home.getApplication()).repository;
    }

    @After public void stop() { provider.stop(); }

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
        Screen.click(home, repo.active == null ? "Hesap / liste ekle" : "Ayarlar");
        if (repo.active != null) Screen.click(home, "Hesap ekle");
        field(home, "https://sunucu-adresi:port").setText(server);
        field(home, "Kullanıcı adınız").setText(user);
        field(home, "Şifreniz").setText(password);
        Screen.click(home, "Bağlan ve listeleri yükle");
        AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        Screen.waitUntil("the catalog", () -> !repo.busy);
    }

    @Test public void xtreamAccountLoadsItsCatalogOntoHome() {
        addXtream(home, provider.address(), "demo", "demo123");
        assertEquals("", repo.error);
        List<String> texts = Screen.texts(home);
        assertTrue(texts.toString(), texts.contains("4 kanal") && texts.contains("3 film") && texts.contains("1 dizi"));
        assertTrue(texts.contains("Hesabım · 8 içerik"));
        Screen.click(home, "Ayarlar");
        assertTrue(Screen.texts(home).contains("Seçili · Xtream"));
    }
}
