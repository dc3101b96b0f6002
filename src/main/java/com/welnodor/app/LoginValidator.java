/*
 * Checks login form fields and returns a user-facing message for the first problem found, or null
 * when the value is acceptable. Callers can show the returned string directly.
 */
package com.welnodor.app;

import java.net.URI;
import java.net.URISyntaxException;

public final class LoginValidator {
    private LoginValidator() {
    }

    public static String urlError(String value, boolean playlist) {
        if (value == null || value.trim().isEmpty()) {
            return "URL adresini gir.";
        }
        try {
            URI uri = new URI(value.trim());
            String scheme = uri.getScheme();
            if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
                return "Adres http:// veya https:// ile başlamalı.";
            }
            if (uri.getHost() == null || uri.getHost().isEmpty()) {
                return "Geçerli bir sunucu adresi gir.";
            }
            if (uri.getRawUserInfo() != null) {
                return "Kullanıcı bilgilerini URL yerine ilgili alanlara yaz.";
            }
            if (uri.getRawFragment() != null) {
                return "URL adresinden # ile başlayan bölümü kaldır.";
            }
            if (uri.getPort() == 0 || uri.getPort() > 65535 || uri.getRawAuthority().endsWith(":")) {
                return "Sunucu portu 1–65535 arasında olmalı.";
            }
            if (!playlist && uri.getRawQuery() != null) {
                return "Xtream için yalnızca sunucu adresini gir; liste bağlantısını M3U bölümüne ekle.";
            }
            return null;
        } catch (URISyntaxException error) {
            return "URL biçimi geçersiz. Adresi kontrol et.";
        }
    }

    /**
     * Input made only of whitespace counts as empty, here and for the password.
     */
    public static String usernameError(String value) {
        return value == null || value.trim().isEmpty() ? "Kullanıcı adını gir." : null;
    }

    public static String passwordError(String value) {
        return value == null || value.trim().isEmpty() ? "Şifreni gir." : null;
    }
}
