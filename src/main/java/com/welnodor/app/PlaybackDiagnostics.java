/*
 * Keeps one plain-text playback error report in the app's no-backup files directory and shows it
 * in a dialog. report turns a throwable and a stage label into text with device details, the
 * exception cause chain, player error codes and filtered stack frames. record overwrites the
 * stored report with that text, read returns it or a placeholder, and clear deletes it. The three
 * file methods synchronize on the class, so a write, read and delete never interleave.
 */
package com.welnodor.app;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.util.AtomicFile;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.common.PlaybackException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

final class PlaybackDiagnostics {
    /**
     * Each call wraps the same path in a new AtomicFile, which writes to a side file and commits
     * it only on finishWrite, so a reader gets either the old whole report or the new one.
     */
    private static AtomicFile file(Context context) {
        return new AtomicFile(new File(context.getNoBackupFilesDir(), "playback-diagnostic.txt"));
    }

    static String report(Throwable error, String stage) {
        StringBuilder text = new StringBuilder();
        text.append("WelnoDor 1.0.0")
                .append("\nAndroid API ").append(Build.VERSION.SDK_INT)
                .append("\nCihaz: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append("\nAşama: ").append(stage).append('\n');
        // Identity comparison ends a cause chain that loops back on itself, and the size check
        // caps the walk at five throwables, so a chain of seven causes yields five blocks.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        while (error != null && seen.size() < 5 && seen.add(error)) {
            // Only the class name is written, never the exception message.
            text.append(error.getClass().getName()).append('\n');
            if (error instanceof PlaybackException) {
                text.append("Oynatıcı kodu: ")
                        .append(((PlaybackException) error).errorCode).append('\n');
            }
            // Frames outside the app, media3 and android.media packages are skipped, and at most
            // eight matching frames are kept per throwable.
            int appFrames = 0;
            for (StackTraceElement frame : error.getStackTrace()) {
                String owner = frame.getClassName();
                if (owner.startsWith("com.welnodor.")
                        || owner.startsWith("androidx.media3.")
                        || owner.startsWith("android.media.")) {
                    text.append("  ").append(owner).append('.')
                            .append(frame.getMethodName()).append(':')
                            .append(frame.getLineNumber()).append('\n');
                    if (++appFrames == 8) break;
                }
            }
            error = error.getCause();
        }
        return text.toString();
    }

    /**
     * Only the latest report is kept. Any exception is swallowed, including one thrown while
     * building the report, and failWrite then drops the side file so the previous report stays in
     * place.
     */
    static synchronized void record(Context context, Throwable error, String stage) {
        AtomicFile target = file(context);
        FileOutputStream output = null;
        try {
            output = target.startWrite();
            output.write(report(error, stage).getBytes(StandardCharsets.UTF_8));
            target.finishWrite(output);
        } catch (Exception ignored) {
            if (output != null) target.failWrite(output);
        }
    }

    static synchronized void clear(Context context) {
        file(context).delete();
    }

    /**
     * readFully throws when no report has been recorded yet, and that case becomes a fixed
     * placeholder message rather than an error.
     */
    static synchronized String read(Context context) {
        try {
            return new String(file(context).readFully(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            return "Henüz hata kaydı yok. Bir kanalı veya oynatıcı testini açtıktan sonra buraya bakabilirsin.";
        }
    }

    static void show(Context context) {
        // The copy button copies this captured string and does not read the file again.
        String detail = read(context);
        TextView text = new TextView(context);
        text.setText(detail);
        text.setTextSize(13f);
        text.setPadding(24, 20, 24, 20);
        text.setTextIsSelectable(true);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(text);
        new AlertDialog.Builder(context)
                .setTitle("Oynatıcı hata bilgisi")
                .setView(scroll)
                .setNegativeButton("Kapat", null)
                .setNeutralButton("Kaydı sil", (dialog, which) -> clear(context))
                .setPositiveButton("Kopyala", (dialog, which) -> {
                    ClipboardManager clipboard =
                            (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(
                            ClipData.newPlainText("WelnoDor hata bilgisi", detail));
                })
                .show();
    }
}
