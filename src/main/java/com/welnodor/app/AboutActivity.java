/*
 * Builds a scrollable About page with the NeonPage helpers: app name, version line, a short
 * description, the publisher name and support address from BuildConfig, a button that opens
 * PrivacyInfo, and then the bundled open source license text. The license text is read from assets
 * synchronously inside onCreate and shown as selectable text.
 */
package com.welnodor.app;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class AboutActivity extends NeonPage {
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        setup("Hakkında ve lisanslar");
        ScrollView scroll = new ScrollView(this);
        LinearLayout body = column(); body.setPadding(dp(20), dp(12), dp(20), dp(20));
        // A height of 0 with weight 1 makes the scroll view fill the rest of page's height, so
        // long license text scrolls inside it rather than growing the page.
        scroll.addView(body); page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        add(body, text("WelnoDor", 27, true));
        add(body, text("1.0.0 · Android", 14, false));
        add(body, text("Kendi erişim hakkın olan yayınları oynatabileceğin kişisel medya oynatıcısı. Yayın paketi veya abonelik dahil değildir.", 15, false));
        add(body, text(BuildConfig.PUBLISHER_NAME, 15, false));
        add(body, text(BuildConfig.SUPPORT_EMAIL, 14, false));
        add(body, button("Gizlilik ve veriler", () -> PrivacyInfo.show(this)));
        add(body, text("Açık kaynak lisansları", 20, true));
        TextView notices = text(readNotices(), 13, false);
        notices.setTextIsSelectable(true); add(body, notices);
    }
    private String readNotices() {
        // try-with-resources closes the asset stream on every path. The text is read through
        // HttpClient.readBounded with a 262,144-byte (256 KiB) cap. Any exception, such as a
        // missing asset, is replaced by a user-facing message so the page still opens.
        try (InputStream input = getAssets().open("open_source_licenses.txt")) {
            return new String(HttpClient.readBounded(input, 262_144), StandardCharsets.UTF_8);
        } catch (Exception error) { return "Lisans metni açılamadı. Uygulamayı güncellemeyi dene."; }
    }
}
