/*
 * Supplies a fixed legal-use notice as a string and shows it in a modal dialog. show wraps the
 * text from text() in a selectable, scrollable view and hands that view to an AlertDialog.
 */
package com.welnodor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ScrollView;
import android.widget.TextView;

final class LegalInfo {
    private LegalInfo() {
    }

    static String text() {
        return "WelnoDor bir medya oynatıcısıdır. Uygulama kanal, film, dizi paketi, yayın aboneliği veya erişim bilgisi sağlamaz ve satmaz.\n\n"
                + "Yalnızca izleme hakkına sahip olduğun veya kullanımına açıkça izin verilmiş Xtream, M3U ve XMLTV kaynaklarını eklemelisin. İçeriğin lisansı, aboneliği ve kullanım izni yayın sağlayıcısı ile kullanıcı arasındadır.\n\n"
                + "Uygulamanın çevrimdışı test videosu yalnızca oynatıcının görüntü ve sesini kontrol etmek içindir; üçüncü taraf yayın içeriği içermez.\n\n"
                + "Telif hakkını veya yürürlükteki yasaları ihlal eden kaynakları kullanma. WelnoDor, kullanıcı tarafından eklenen üçüncü taraf sunucuların içeriğini barındırmaz veya kataloglamaz.";
    }

    /**
     * Must run on the UI thread with a live Activity, because it creates views and shows the
     * dialog at once. The padding values are raw pixels.
     */
    static void show(Activity activity) {
        TextView text = new TextView(activity);
        text.setText(text());
        text.setTextSize(15);
        text.setTextIsSelectable(true);
        text.setPadding(28, 18, 28, 24);

        // The ScrollView keeps long text reachable on short screens. The null button listener
        // means the button only dismisses the dialog.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(text);
        new AlertDialog.Builder(activity)
                .setTitle("Yasal kullanım")
                .setView(scroll)
                .setPositiveButton("Tamam", null)
                .show();
    }
}
