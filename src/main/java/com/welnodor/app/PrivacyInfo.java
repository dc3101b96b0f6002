/*
 * Builds a fixed Turkish privacy and data notice and shows it in a scrollable dialog. text joins
 * literal sections with the publisher name and support address read from BuildConfig. show adds
 * the web policy address either as plain text or as a button, depending on whether DeviceProfile
 * reports a television.
 */
package com.welnodor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Has only static members and keeps no state between calls.
 */
final class PrivacyInfo {
    /**
     * The sections cover accounts, network use, error reporting, files, deletion, player
     * preferences and content, and each heading starts with a newline that leaves a blank line
     * above it. The statements describe what other classes store and send, so they stay accurate
     * only while that code behaves as written here.
     */
    static String text() {
        StringBuilder text = new StringBuilder();
        text.append("WelnoDor · Gizlilik ve veriler\n")
                .append("\nYayıncı: ").append(BuildConfig.PUBLISHER_NAME).append("\n")
                .append("\nHesap ve yayın bağlantıları\n")
                .append("Girdiğin sunucu adresi, kullanıcı adı, şifre ve liste bağlantısı ")
                .append("yayın sağlayıcına bağlanmak için kullanılır. Hesapların, listelerin, ")
                .append("favorilerin ve izleme geçmişin bu cihazın uygulamaya özel alanında ")
                .append("şifreli tutulur. Uygulama yedeklemesi kapalıdır. XMLTV adresi, ")
                .append("program kaydı ve kanal eşleştirmeleri de şifreli saklanır. PIN’in ")
                .append("kendisi saklanmaz; rastgele tuzla türetilen doğrulama özeti ve kategori ")
                .append("kilitlerinin kimlikleri cihazın özel ayarlarında tutulur.\n")
                .append("\nAğ bağlantıları\n")
                .append("Hesap bilgilerin seçtiğin sağlayıcıya gönderilir. Yayın, rehber ve ")
                .append("kapak adreslerinin sunucuları IP adresini ve isteğin için gereken bilgileri ")
                .append("görebilir. Sağlayıcının yönlendirdiği sunucular da isteği alabilir. HTTPS ")
                .append("şifreli bağlantı sağlar; HTTP bağlantıları şifreli değildir. HTTPS ")
                .append("sertifika kontrolü kapatılmaz.\n")
                .append("\nTakip ve hata bilgisi\n")
                .append("Bu sürümde reklam, analiz veya otomatik hata gönderim hizmeti yoktur. Son ")
                .append("hata kaydı cihaz modeli, Android sürümü, uygulama sürümü, hata türü/kodu ")
                .append("ve kod konumlarını içerir. URL, şifre, kullanıcı adı ve kanal adı bu kayda ")
                .append("eklenmez. Kaydı sadece sen Kopyala düğmesiyle panoya alabilirsin.\n")
                .append("\nDosyalar ve görseller\n")
                .append("M3U dosyasını Android dosya seçicisinden sen seçersin; uygulama tüm ")
                .append("dosyalarına erişim istemez. Seçtiğin dosyanın okuma izni listeyi yenilemek ")
                .append("için saklanabilir. Kapak görselleri yalnızca geçici bellekte tutulur.\n")
                .append("\nSilme ve saklama\n")
                .append("Ayarlar'dan izleme geçmişini, son hata kaydını, seçili hesabı veya tüm ")
                .append("yerel kayıtları silebilirsin. Tüm kayıtları sıfırla, kayıtlı ")
                .append("hesapları/listeleri, favorileri, geçmişi, oynatıcı ve sıralama ")
                .append("tercihlerini, PIN korumasını, XMLTV kaynak ve kayıtlarını, hata kaydını, ")
                .append("kapak belleğini ve alınmış dosya okuma izinlerini kaldırır. Veriler ")
                .append("silinene veya uygulama kaldırılana kadar cihazda kalır. Başlangıçtaki ")
                .append("dosyanı, panoya kopyalanmış bilgiyi ve sağlayıcının sunucusundaki ")
                .append("hesabını silmez. Sağlayıcı hesabının kapatılması için sağlayıcına ")
                .append("başvurmalısın.\n")
                .append("\nOynatıcı tercihleri\n")
                .append("Ses ve altyazı dili, ekran oranı, uyumlu mod, canlı yayın biçimi ve ")
                .append("katalog sıralaması cihazda hatırlanır. Uyku zamanlayıcısı cihazda çalışır; ")
                .append("bir sunucuya bilgi göndermez. Küçük pencere ve medya düğmeleri için ")
                .append("Android’e oynatma durumu ve içerik adı bildirilir.\n")
                .append("\nİçerik\n")
                .append("WelnoDor yayın aboneliği oluşturmaz ve kanal paketi satmaz. Kendi ")
                .append("erişim hakkın olan kaynaklarını oynatır.");
        // The support contact goes last, after the content section, and ends with a newline.
        text.append("\nDestek ve gizlilik iletişimi: ")
                .append(BuildConfig.SUPPORT_EMAIL).append("\n");
        return text.toString();
    }

    /**
     * On a television the policy URL is written into the body and no neutral button is added. On
     * other devices the body has no URL, and the neutral button opens the URL in a browser
     * instead.
     */
    static void show(Activity activity) {
        String detail = text();
        // isTelevision is asked three times in this method, so the appended URL, the text size and
        // the button choice agree only if it gives the same answer each time.
        if (DeviceProfile.isTelevision(activity)) {
            detail += "\n\nWeb gizlilik politikası: "
                    + BuildConfig.PRIVACY_URL;
        }
        TextView text = new TextView(activity);
        text.setText(detail);
        // The larger size applies only on a television, where the text is read from further away.
        text.setTextSize(DeviceProfile.isTelevision(activity) ? 16f : 14f);
        // Selecting is allowed so the user can copy parts of the notice, including the URL
        // appended on a television.
        text.setTextIsSelectable(true);
        // setPadding takes raw pixels, not density-independent units.
        text.setPadding(24, 16, 24, 20);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(text);
        // A null listener on the positive button leaves only the default dismissal.
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setTitle("Gizlilik ve veriler")
                .setView(scroll)
                .setPositiveButton("Kapat", null);
        if (!DeviceProfile.isTelevision(activity)) dialog.setNeutralButton(
                "Gizlilik politikası",
                (opened, which) -> {
                    // If no activity handles the VIEW intent, startActivity throws
                    // ActivityNotFoundException, which becomes a long toast instead of a crash.
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                BuildConfig.PRIVACY_URL)));
                    } catch (ActivityNotFoundException missing) {
                        Toast.makeText(activity, "Bağlantıyı açacak tarayıcı bulunamadı.",
                                Toast.LENGTH_LONG).show();
                    }
                });
        dialog.show();
    }
}
