/*
 * Sets up process-wide services once at startup, records crashes before passing them on, and
 * creates the shared AppRepository that activities read from the repository field.
 */
package com.welnodor.app;

import android.app.Application;

import androidx.media3.common.util.Log;

public final class ExpressApplication extends Application {
    public AppRepository repository;

    @Override public void onCreate() {
        super.onCreate();
        // Silences Media3 library logging.
        Log.setLogLevel(Integer.MAX_VALUE);
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            PlaybackDiagnostics.record(this, error, "beklenmeyen-kapanma");
            // Chaining keeps the platform's crash handling; with no prior handler, the process is
            // killed directly.
            if (previous != null) previous.uncaughtException(thread, error);
            else { android.os.Process.killProcess(android.os.Process.myPid()); System.exit(10); }
        });
        ParentalControl.install(this);
        ArtworkLoader.initialize(this);
        repository = new AppRepository(this);
    }
}
