/*
 * Checks the first start from the launcher: the home activity, texts from resources, string and
 * plural formatting, and the home art's gradient drawing. It also checks the about page's licence
 * notices and the player test reached from Settings. home() is shared with other tests as the
 * launch-and-wait step, and findView is the generic typed lookup that the player tests reuse.
 */
package com.welnodor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Launches through the manifest's launcher entry and waits for the repository to finish
     * loading its saved records, because home's counts and lists read them.
     */
    static Activity home() {
        Activity activity = Start.launch(Intent.CATEGORY_LAUNCHER);
        Screen.waitUntil("the saved records",
                () -> ((ExpressApplication) activity.getApplication()).repository.ready);
        return activity;
    }

    @Test public void launcherOpensHomeWithResourceTexts() {
        Activity activity = home();
        assertTrue(activity instanceof MainActivity);
        List<String> texts = Screen.texts(activity);
        assertTrue(texts.toString(), texts.contains("İzlemenin yeni rengi."));
        assertTrue(texts.contains("0 kanal") && texts.contains("Oynatıcıyı test et"));
        assertEquals("WelnoDor", activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
        // Checks resource lookups with arguments: sleep_remaining formats 5 into its text, and the
        // plural content_count with quantity 3 gives "3 içerik".
        assertEquals("Yayın hazırlanıyor…", activity.getString(R.string.ui_message_5));
        assertEquals("Uyku · 5 dk", activity.getString(R.string.sleep_remaining, 5L));
        assertEquals("3 içerik",
                activity.getResources().getQuantityString(R.plurals.content_count, 3, 3));
        // The home card's gradients are drawn at full strength, on the first draw and on redraws.
        List<Integer> fillAlphas = new ArrayList<>();
        // Only rectangles drawn with a shader are recorded, so plain fills do not count. The list
        // collects the gradient fills of both draw passes in order.
        Canvas canvas = new Canvas() {
            @Override public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                if (paint.getShader() != null) fillAlphas.add(paint.getAlpha());
            }
        };
        NeonArtView art = findView(activity.getWindow().getDecorView(), NeonArtView.class);
        art.draw(canvas);
        art.draw(canvas);
        // Six entries at 255 across two draws are expected. A gradient fill drawn fainter on
        // either pass, or one added or missing, changes this list.
        assertEquals(Arrays.asList(255, 255, 255, 255, 255, 255), fillAlphas);
    }

    @Test public void aboutShowsTheLicenceNoticesOfTheAsset() {
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String shown = String.join("\n", Screen.texts(about));
        assertTrue(shown.contains("AndroidX Media3") && shown.contains("Guava"));
        assertTrue(shown.contains("Apache License"));
    }

    @Test public void playerTestFromSettingsPlaysTheAssetVideo() {
        Activity home = home();
        Screen.click(home, "Ayarlar");
        Screen.click(home, "Oynatıcı testi");
        // Settings starts the player with an intent that Robolectric only records. Building
        // PlayerActivity from that same intent runs it with whatever Settings put in.
        Intent started = shadowOf(home).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<PlayerActivity> controller =
                Robolectric.buildActivity(PlayerActivity.class, started).setup();
        PlayerActivity player = controller.get();
        PlaybackTest.until(player, Player.STATE_READY);
        assertTrue(Screen.texts(player).contains("WelnoDor · Görüntü ve ses testi"));
        // Pausing and stopping the controller takes the player activity through its pause and stop
        // callbacks before the test ends.
        controller.pause().stop();
    }

    static PlayerView findPlayerView(View view) { return findView(view, PlayerView.class); }

    /**
     * Searches depth first, checking the view itself before its children and ignoring visibility.
     * Returns null when no view of the type exists.
     */
    static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
