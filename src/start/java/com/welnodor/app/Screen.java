/*
 * Finds views on a running activity by walking its window's decor view depth first, then reads
 * them or clicks them by their text, and moves Robolectric's main looper so posted work runs.
 * Callers click, then read texts or wait with waitUntil. Both click and waitUntil end by idling
 * the looper, so results posted by handlers or worker threads reach the views before the next
 * check.
 */
package com.welnodor.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Reads what a screen shows and lets Robolectric's main looper and clock move on. */
public final class Screen {
    private Screen() { }

    /** The texts of every shown TextView (buttons included), in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden view ends the walk for its whole subtree, so texts under a hidden container are
        // skipped even when the children themselves are marked visible.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            // Texts are trimmed and empty ones dropped, so a label "  Ayarlar " is listed as
            // "Ayarlar". find, by contrast, compares the untrimmed text exactly.
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) out.add(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The first shown view whose text is exactly the given one. */
    public static TextView find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /**
     * Returns the first match in depth-first order, or null when no shown view matches. click
     * turns that null into an error that lists the texts on screen.
     */
    public static TextView find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the shown view with that text, or its clickable parent row. */
    public static void click(Activity activity, String text) {
        View view = find(activity, text);
        if (view == null) throw new AssertionError("Not on screen: " + text + " in " + texts(activity));
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** Runs what is due on the main looper, letting the clock move by a small step. */
    public static void idle() {
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Waits (real time, the app's worker threads run meanwhile) until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        while (!condition.getAsBoolean()) {
            // The deadline is checked only after the condition fails, so a condition that already
            // holds returns at once. The limit is 30 seconds of wall time, polled every 5 ms with
            // a looper idle each round.
            if (System.nanoTime() > end) throw new AssertionError("Timed out waiting for " + what);
            idle();
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
