/*
 * Downloads an HTTP or HTTPS resource into memory and turns failures into messages fit for the
 * user. bytes follows redirects by hand so that every hop is checked again, unwraps gzip bodies,
 * and hands reading to readBounded, which enforces the size cap. get decodes the result as UTF-8.
 * friendly picks the message to show for an exception thrown along that path.
 */
package com.welnodor.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

public final class HttpClient {
    /**
     * 32 MiB, which is 33,554,432 bytes.
     */
    public static final int MAX_BYTES = 32 * 1024 * 1024;

    public static String get(String address) throws IOException { return get(address, MAX_BYTES); }

    public static String get(String address, int maxBytes) throws IOException {
        byte[] bytes = bytes(address, maxBytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static byte[] bytes(String address, int maxBytes) throws IOException {
        URL url = new URL(address);
        // Six passes means at most five redirects are followed; a sixth redirect response ends the
        // loop with an error.
        for (int redirects = 0; redirects < 6; redirects++) {
            // This check runs on every pass, so a redirect to another scheme is rejected.
            if (!M3uParser.http(url.toString())) throw new IOException("Yalnızca HTTP/HTTPS adresleri destekleniyor.");
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(25000);
            // Redirects are handled below so that the scheme and downgrade checks run on each hop.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "WelnoDor/1.0.0 Android");
            // With Accept-Encoding set here, a gzip body is unwrapped explicitly whenever the
            // response declares that encoding.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            try {
                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    String next = connection.getHeaderField("Location");
                    if (next == null) throw new IOException("Sunucu yönlendirmesi geçersiz.");
                    // Location may be relative, so it is resolved against the current URL.
                    URL redirected = new URL(url, next);
                    // Never follow an HTTPS playlist into cleartext HTTP.
                    if ("https".equals(url.getProtocol()) && !"https".equals(redirected.getProtocol()))
                        throw new IOException("Sunucu güvenli bağlantıyı HTTP'ye yönlendiriyor.");
                    url = redirected;
                    continue;
                }
                if (status == 401 || status == 403) throw new IOException("Sunucu erişimi reddetti. Hesap bilgilerini ve aboneliğini kontrol et.");
                if (status == 404) throw new IOException("Adres bulunamadı. Sunucu URL’sini kontrol et.");
                if (status < 200 || status >= 300) throw new IOException("Sunucu yanıtı: HTTP " + status + ". Daha sonra yeniden dene.");
                try (InputStream raw = connection.getInputStream();
                     InputStream input = "gzip".equalsIgnoreCase(connection.getContentEncoding()) ? new GZIPInputStream(raw) : raw) {
                    // The size limit counts decompressed bytes.
                    return readBounded(input, maxBytes);
                }
            } finally {
                // This runs on every pass, including passes left through continue.
                connection.disconnect();
            }
        }
        throw new IOException("Sunucu çok fazla yönlendirme yaptı.");
    }

    public static byte[] readBounded(InputStream input, int maxBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192]; int read;
        while ((read = input.read(buffer)) != -1) {
            // Stop reading once the worker thread has been interrupted.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            // The check comes before writing, so exactly maxBytes is allowed: with a limit of 10,
            // 8 bytes stored and 3 more read gives 11, which fails. An empty stream yields an
            // empty array.
            if (out.size() + read > maxBytes) throw new IOException("Dosya boyutu sınırı aşıldı. Daha küçük bir liste kullan.");
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    public static String friendly(Exception error) {
        if (error instanceof SocketTimeoutException) return "Sunucu zamanında yanıt vermedi. Bağlantını kontrol edip yeniden dene.";
        if (error instanceof UnknownHostException) return "Sunucuya ulaşılamıyor. İnternetini ve sunucu adresini kontrol et.";
        if (error instanceof SSLException) return "Sunucunun güvenlik sertifikası doğrulanamadı.";
        String message = error.getMessage();
        // An IOException's own text is shown only when it contains no "://", uses only letters,
        // digits, spaces and basic punctuation, and is under 180 characters. Messages holding URLs
        // or other symbols fall back to the generic text, while the HTTP status message built in
        // bytes passes.
        if (error instanceof IOException && message != null && !message.contains("://")
                && message.matches("[\\p{L}\\p{N} .,;:'’!?()\\-]+") && message.length() < 180) return message;
        return "İşlem tamamlanamadı. İnternetini ve hesap bilgilerini kontrol edip yeniden dene.";
    }
}
