/*
 * Plays one catalog entry full screen with an ExoPlayer, building its whole view tree in code and
 * layering gesture, lock and picture-in-picture controls over the video. The lifecycle drives it:
 * onStart registers with the repository and the network callback and calls changed(), which
 * resolves the entry, picks a resume position and, once the parental guard passes, calls
 * startPlayback(); onStop saves progress and releases the player. Each release bumps
 * playbackGeneration so that listeners of older players ignore late events. One main-thread
 * handler carries retries, checkpoints and the live watchdog, which restarts stalled live streams
 * with a capped backoff, while toolbar buttons, media keys and the media session all route
 * stepping through switchTo().
 */
package com.welnodor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Rational;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Registered as the repository listener only between onStart and onStop; changed() is the single
 * callback, and onStart also calls it directly so playback can begin without waiting for a
 * notification.
 */
public final class PlayerActivity extends Activity
        implements AppRepository.Listener {
    private AppRepository repo;
    /**
     * owner and id come from the launching intent, and switchTo later overwrites id with the entry
     * it loads. episodeQueue starts empty, is filled once from the series details and is then
     * reused for every later episode step.
     */
    private LinearLayout top; private String owner; private String id; private String seriesId; private MediaEntry entry; private boolean episodeLoading = false; private List<MediaEntry> episodeQueue = Collections.emptyList();
    private PlayerView playerView; private TextView title; private TextView status;
    private HorizontalScrollView toolbar;
    /**
     * position and shouldPlay carry the playback state across player rebuilds: releasePlayer
     * copies them out of the old player, and preparePlayback seeks and plays from them.
     * gestureStartBrightness and gestureStartVolume hold the value at touch-down, so each move is
     * applied relative to it rather than added up. pinPending blocks changed() and startPlayback()
     * while a parental prompt is open.
     */
    private Button previousChannel; private Button channelList; private Button nextChannel; private Button previousMovie; private Button nextMovie; private Button previousEpisode; private Button nextEpisode; private Button retry; private Button unlock; private Button sleepButton; private ExoPlayer player; private long position; private FrameLayout video; private LinearLayout gesturePanel; private TextView gestureIndicator; private ProgressBar gestureProgress; private TextView gestureHint; private AudioManager audioManager; private ConnectivityManager connectivity; private ConnectivityManager.NetworkCallback networkCallback; private View touchShield; private MediaSession mediaSession; private boolean gestureBrightness; private float gestureStartBrightness; private int gestureStartVolume; private boolean gestureHintShown = false; private boolean screenLocked = false; private boolean pinPending = false;
    /**
     * Runs at most once a minute. If the elapsed-realtime deadline has passed, it clears the
     * deadline, pauses and sets shouldPlay false so that a rebuilt player also stays paused.
     * Otherwise it reschedules itself through scheduleSleep, which also refreshes the minute
     * label.
     */
    private boolean networkWasLost = false; private long sleepDeadline = 0L; private final Handler sleepHandler = new Handler(Looper.getMainLooper()); private final Runnable sleepTick = () -> { if (sleepDeadline > 0L && SystemClock.elapsedRealtime() >= sleepDeadline) { sleepDeadline = 0L; shouldPlay = false; if (player != null) { player.pause(); }
    updateSleepLabel(); Toast.makeText(this, "Uyku süresi doldu. Yayın duraklatıldı.", Toast.LENGTH_LONG).show(); } else { scheduleSleep(); } };
    /**
     * Largest gap, in milliseconds, between one tap's up and the next tap's down for
     * PlayerGestureFrame to treat the pair as a double tap that toggles fullscreen.
     */
    private static final int DOUBLE_TAP_MS = 320;

    /**
     * Carries playback work only: network retries, the progress checkpoint, the live watchdog and
     * live recovery. Several paths clear it wholesale with removeCallbacksAndMessages(null), so
     * anything else posted here would be cancelled along with that work.
     */
    private final Handler handler = new Handler(
            Looper.getMainLooper());
    /**
     * Kept separate so that clearing the playback handler does not also cancel the timers that
     * hide the gesture panel and the hint.
     */
    private final Handler overlayHandler = new Handler(
            Looper.getMainLooper());
    private final Runnable hideGestureIndicator = () -> { if (gesturePanel != null) gesturePanel.setVisibility(View.GONE); };
    private final Runnable hideGestureHint = () -> { if (gestureHint != null) gestureHint.setVisibility(View.GONE); };
    /**
     * shouldPlay is the wanted play state carried across player rebuilds. started is true only
     * between onStart and onStop, and every delayed callback checks it before touching the player.
     */
    private boolean shouldPlay = true; private boolean started = false;
    /**
     * Set once the starting position is chosen, whether from history, saved state or a switch, so
     * that later changed() calls do not read history again and overwrite it.
     */
    private boolean resolved = false;
    /**
     * Stays false only when createScreen throws and the fallback layout is shown; callbacks that
     * touch player views check it first.
     */
    private boolean screenReady = false;
    /**
     * Holds the requested orientation recorded when fullscreen is entered by request; it is
     * restored on exit.
     */
    private boolean fullscreen = false; private int orientationBeforeFullscreen = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /**
     * resize cycles through 0 fit, 1 zoom and 2 fill. retries counts automatic network retries,
     * which stop after three.
     */
    private int retries = 0; private int resize = 0; private boolean useTs = false;
    /**
     * playbackGeneration rises on every release, so a listener can tell that its player has been
     * replaced. A liveLastPosition of -1 means no position sample has been taken yet, and a
     * liveLastProgressAt of 0 means no progress time has been recorded.
     */
    private boolean compatibility = false; private int playbackGeneration = 0; private int liveRecoveryAttempts = 0; private long liveLastPosition = -1L; private long liveLastProgressAt = 0L;
    /**
     * True while a live reconnect is waiting on the handler; it stops a second reconnect from
     * being queued on top of it.
     */
    private boolean liveRecoveryPending = false;
    /**
     * Interval between watchdog checks. A stall is declared after 15 seconds without progress,
     * which takes about four checks.
     */
    private static final int LIVE_WATCHDOG_MS = 4_000;

    /**
     * Every player setting (resize, compatibility, live_ts, track languages, subtitle flags) lives
     * in this one private preferences file and persists across launches.
     */
    private SharedPreferences preferences() {
        return getSharedPreferences("player-settings",
                MODE_PRIVATE);
    }

    /**
     * If building the screen fails, the error is recorded and a minimal layout replaces it,
     * offering diagnostics and a way back. screenReady then stays false, so onStart and the other
     * callbacks do nothing.
     */
    @Override
    public void onCreate(Bundle state) { super.onCreate(state);
        try { createScreen(state);
            screenReady = true;
        } catch (RuntimeException | LinkageError error) { PlaybackDiagnostics.record(this, error, "oynatıcı-ekranı"); LinearLayout fallback = new LinearLayout(this); fallback.setOrientation(LinearLayout.VERTICAL); fallback.setPadding(dp(20), dp(40), dp(20), dp(20)); fallback.setBackgroundColor(0xFF0B1729); TextView message = new TextView(this); message.setTextColor(Color.WHITE); message.setText(R.string.ui_message_1); fallback.addView(message); fallback.addView(action("Hata bilgisi", () -> PlaybackDiagnostics.show(this))); fallback.addView(action("Listeye dön", this::finish)); setContentView(fallback); } }

    /**
     * Reads the target from the intent, restores any saved state and then builds the view tree in
     * order: top bar, video frame with overlays, status line and scrolling toolbar. It finishes by
     * applying fullscreen, lock and back handling. Saved state takes precedence over the stored
     * preferences for the TS and compatibility switches.
     */
    private void createScreen(Bundle state) {
        repo = ((ExpressApplication) getApplication()).repository;
        owner = getIntent()
                .getStringExtra("owner");
        id = getIntent().getStringExtra("id");
        seriesId = getIntent().getStringExtra(
                "seriesId");
        // Without an owner and an id there is nothing to play: the activity finishes, and onStart
        // later returns early. A stored resize value outside 0..2 is clamped; for example, 5
        // becomes 2.
        if (owner == null || id == null) { finish(); return; } compatibility = preferences().getBoolean("compatibility", false); resize = Math.max(0, Math.min(2, preferences().getInt("resize", 0))); useTs = preferences().getBoolean("live_ts", false);
        // Restoring from saved state marks the position as resolved, so changed() keeps the saved
        // position instead of looking up history.
        if (state != null) { position = state.getLong("position");
            shouldPlay = state.getBoolean("play",
                    true);
            resolved = true; useTs = state.getBoolean("ts"); compatibility = state.getBoolean("compatibility"); screenLocked = state.getBoolean("screenLocked"); sleepDeadline = state.getLong("sleepDeadline", 0L); }
        // With no saved state, fullscreen is decided further down from the device type and the
        // current orientation.
        if (state != null) { fullscreen = state.getBoolean("fullscreen", false); orientationBeforeFullscreen = state.getInt("orientationBeforeFullscreen", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The window draws behind the system bars. The insets listener below pads only for display
        // cutouts, so the video can still fill the area under the hidden bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
        LinearLayout root =
                new LinearLayout(this);
        root.setOrientation(
                LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);
        // Returns the insets unconsumed so child views still receive them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { root.setOnApplyWindowInsetsListener((v, i) -> { Insets c = i.getInsets(WindowInsets.Type.displayCutout()); v.setPadding(c.left, c.top, c.right, c.bottom); return i; }); }
        top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(5), 0, dp(8), 0);
        top.setBackgroundColor(0xFF0B1729); top.addView(action("←", this::back), new LinearLayout.LayoutParams(dp(50), dp(48)));
        title = new TextView(this);
        title.setTextColor(Color.WHITE); title.setTextSize(isTelevision() ? 17 : 14); title.setMaxLines(2); top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The previous and next controller buttons are hidden, and updateControllerButtons keeps
        // them hidden; stepping between items is done through the toolbar, media keys and the
        // media session instead.
        root.addView(top); playerView = new PlayerView(this); playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING); playerView.setShowSubtitleButton(false); playerView.setControllerAutoShow(true); playerView.setControllerShowTimeoutMs(3000); playerView.setControllerHideOnTouch(true);
        playerView.setShowPreviousButton(false); playerView.setShowNextButton(false); playerView.setFocusable(true); playerView.setFocusableInTouchMode(false);
        // Each layout change refreshes the picture-in-picture source rectangle, so the small
        // window starts from where the video actually sits.
        playerView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> updatePipParams());
        // Wrapping playerView in PlayerGestureFrame lets swipes and double taps be examined before
        // PlayerView's own touch handling sees them.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE); video = new PlayerGestureFrame(this); video.addView(playerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        gesturePanel = new LinearLayout(this); gesturePanel.setOrientation(LinearLayout.VERTICAL); gesturePanel.setGravity(Gravity.CENTER); gesturePanel.setPadding(dp(16), dp(12), dp(16), dp(12)); gesturePanel.setBackground(overlayBackground(0xE60B1729)); gesturePanel.setVisibility(View.GONE);
        gestureIndicator = new TextView(this); gestureIndicator.setTextColor(Color.WHITE); gestureIndicator.setTextSize(isTelevision() ? 19 : 16); gestureIndicator.setGravity(Gravity.CENTER); gesturePanel.addView(gestureIndicator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        gestureProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); gestureProgress.setMax(100); gestureProgress.setProgress(0); gestureProgress.setIndeterminate(false); gestureProgress.setProgressTintList(ColorStateList.valueOf(0xFF6EDBFF)); gestureProgress.setProgressBackgroundTintList(ColorStateList.valueOf(0x553A5268));
        // The panel starts on the left edge, and showGestureValue moves it to whichever side is
        // being adjusted.
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(7)); progressParams.setMargins(0, dp(9), 0, 0); gesturePanel.addView(gestureProgress, progressParams); FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(dp(178), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.START); video.addView(gesturePanel, panelParams);
        gestureHint = new TextView(this); gestureHint.setTextColor(Color.WHITE); gestureHint.setTextSize(14); gestureHint.setGravity(Gravity.CENTER); gestureHint.setPadding(dp(16), dp(10), dp(16), dp(10)); gestureHint.setText("☀  Sol: Parlaklık   •   Sağ: Ses  🔊\nYukarı / aşağı kaydır"); gestureHint.setContentDescription("Sol tarafta yukarı aşağı kaydırarak parlaklığı, sağ tarafta kaydırarak sesi değiştirin"); gestureHint.setBackground(overlayBackground(0xD90B1729)); gestureHint.setVisibility(View.GONE); FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL); hintParams.setMargins(dp(16), dp(24), dp(16), 0); video.addView(gestureHint, hintParams);
        // A clickable, full-size view stacked above the player. While it is visible it swallows
        // touches, so a locked screen ignores them. The unlock button is added after it so that it
        // stays on top and can still be pressed.
        touchShield = new View(this); touchShield.setClickable(true); touchShield.setContentDescription("Ekran kilitli"); video.addView(touchShield, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        unlock = action("Kilidi aç", () -> setScreenLocked(false)); unlock.setBackground(overlayBackground(0xCC0B1729)); FrameLayout.LayoutParams unlockParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48), Gravity.BOTTOM | Gravity.END); unlockParams.setMargins(dp(12), dp(12), dp(12), dp(12)); video.addView(unlock, unlockParams);
        // A height of 0 with weight 1 gives the video all the vertical space left over by the top
        // bar, status line and toolbar.
        root.addView(video, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        applyResize(); status = new TextView(this); status.setTextColor(0xFFAFE5FF); status.setTextSize(isTelevision() ? 14 : 12);
        status.setPadding(dp(12), dp(6), dp(12), dp(6)); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); root.addView(status);
        toolbar = new HorizontalScrollView(this); toolbar.setHorizontalScrollBarEnabled(false); toolbar.setBackgroundColor(0xFF0B1729); LinearLayout tools = new LinearLayout(this);
        previousChannel = action("◀ Kanal", () -> switchChannel(-1)); channelList = action("Kanallar", this::channels); nextChannel = action("Kanal ▶", () -> switchChannel(1)); tools.addView(previousChannel); tools.addView(channelList); tools.addView(nextChannel);
        previousMovie = action("◀ Film", () -> switchMovie(-1)); nextMovie = action("Film ▶", () -> switchMovie(1)); tools.addView(previousMovie); tools.addView(nextMovie);
        // At this point entry is still null, so every navigation button starts hidden until
        // changed() loads the entry.
        previousEpisode = action("◀ Bölüm", () -> stepEpisode(-1)); nextEpisode = action("Bölüm ▶", () -> stepEpisode(1)); tools.addView(previousEpisode); tools.addView(nextEpisode); updateNavigationControls();
        // The manual picture-in-picture button is added only when the platform version and the
        // device feature allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) tools.addView(action("Küçük pencere", this::pictureInPicture));
        tools.addView(action("Ekranı kilitle", () -> setScreenLocked(true))); sleepButton = action("Uyku", this::sleepMenu); updateSleepLabel(); tools.addView(sleepButton);
        tools.addView(action("Ses / altyazı", this::tracks));
        // Cycles resize from 0 to 1 to 2 and back, stores it and applies it at once; for example,
        // from 2 the value becomes (2 + 1) % 3 = 0, which is fit.
        tools.addView(action("Görüntü", () -> { resize = (resize + 1) % 3; preferences().edit().putInt("resize", resize).apply(); applyResize(); Toast.makeText(this, resize == 0 ? "Ekrana sığdır" : resize == 1 ? "Yakınlaştır" : "Ekranı doldur", Toast.LENGTH_SHORT).show(); }));
        // Switches between sensor portrait and sensor landscape based on the current orientation;
        // onConfigurationChanged then brings fullscreen in line with the new orientation.
        tools.addView(action("Döndür", () -> setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)));
        // Live entries return to the player's default live position, while on-demand entries seek
        // to zero; either way playback resumes.
        tools.addView(action("Baştan", () -> { if (player != null){ if (entry.live()) player.seekToDefaultPosition(); else player.seekTo(0); player.play(); } }));
        // Resetting retries gives the automatic network retries their full three attempts again.
        tools.addView(retry = action("Yeniden dene", () -> { retries = 0; startPlayback(); }));
        // Changing compatibility rebuilds the player, because the renderer and track limits it
        // controls are only applied while preparePlayback builds a new player.
        tools.addView(action("Uyumlu mod", () -> { compatibility = !compatibility; getSharedPreferences("player-settings", MODE_PRIVATE).edit().putBoolean("compatibility", compatibility).apply(); retries = 0; startPlayback(); Toast.makeText(this, compatibility ? "Uyumlu mod açık" : "Standart mod açık", Toast.LENGTH_SHORT).show(); }));
        tools.addView(action("Hata bilgisi", () -> PlaybackDiagnostics.show(this)));
        // Only entries whose id starts with live: and whose URL ends in .m3u8 can switch;
        // playbackUrl performs the suffix swap, and the new choice is stored for later launches.
        tools.addView(action("HLS / TS", () -> { if (entry != null && entry.id.startsWith("live:") && entry.url.endsWith(".m3u8")) { useTs = !useTs; preferences().edit().putBoolean("live_ts", useTs).apply(); retries = 0; startPlayback(); } else Toast.makeText(this, "Bu seçenek Xtream canlı kanalları içindir.", Toast.LENGTH_SHORT).show(); }));
        toolbar.addView(tools); root.addView(toolbar); setContentView(root);
        // On first creation, TVs and devices already in landscape start fullscreen; after
        // recreation, the saved flag is kept.
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE; if (state == null && (isTelevision() || landscape)) fullscreen = true;
        if (isTelevision()) playerView.requestFocus(); immersive();
        // A phone that starts fullscreen while in portrait is asked to turn to sensor landscape.
        if (fullscreen && !isTelevision() && !landscape) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // Applying the lock state also sets the visibility of the bars and the controller for the
        // first time. From API 33 the back dispatcher also routes to back(), so both back paths
        // behave the same.
        setScreenLocked(screenLocked); if (fullscreen) showGestureHintOnce(); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
    }

    /**
     * Hides the status and navigation bars and lets a swipe show them briefly. Releases before API
     * 30 use the older sticky immersive flags instead.
     */
    private void immersive() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController ins = getWindow().getInsetsController();
            if (ins != null) {
                ins.hide(WindowInsets.Type.systemBars());
                ins.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Regaining focus, for example after a dialog closes, reapplies immersive mode, but only once
     * the screen was built.
     */
    @Override
    public void onWindowFocusChanged(boolean b) { super.onWindowFocusChanged(b); if (b && screenReady) immersive();
    }

    /**
     * Converts density-independent pixels to pixels with rounding; for example, 48 at a density of
     * 2.75 gives 132.
     */
    private int dp(int v) {
        return Math.round(v * getResources()
                .getDisplayMetrics().density);
    }

    /**
     * Produces a fresh rounded drawable each time, so callers can add a stroke without affecting
     * other views.
     */
    private GradientDrawable overlayBackground(int colour) { GradientDrawable background = new GradientDrawable(); background.setColor(colour); background.setCornerRadius(dp(12)); return background; }

    /**
     * Creates a toolbar button tuned for D-pad use. It is focusable but not in touch mode, and
     * while focused it is scaled, outlined and raised. Focus landing on it in fullscreen also
     * brings up the player controller.
     */
    private Button action(String label, Runnable run) {
        Button b = new Button(this);
        b.setText(label); b.setAllCaps(false); b.setTextSize(isTelevision() ? 14 : 12); b.setTextColor(0xFF6EDBFF); b.setMinHeight(dp(isTelevision() ? 56 : 48)); b.setFocusable(true); b.setFocusableInTouchMode(false); b.setBackground(overlayBackground(Color.TRANSPARENT)); b.setOnClickListener(v -> run.run());
        b.setOnFocusChangeListener((view, focused) -> { view.animate().scaleX(focused ? 1.06f : 1f).scaleY(focused ? 1.06f : 1f).setDuration(100).start(); GradientDrawable background = overlayBackground(focused ? 0xDD143E62 : Color.TRANSPARENT); background.setStroke(dp(focused ? 3 : 1), focused ? 0xFF3FCEFF : 0x33284D6D); view.setBackground(background); view.setElevation(focused ? dp(8) : 0f); if (focused && fullscreen && playerView != null) playerView.showController(); });
        return b;
    }

    private boolean isTelevision() { return DeviceProfile.isTelevision(this); }
    /**
     * Picture-in-picture mode can only be queried from API 24, so older releases always report
     * false.
     */
    private boolean inPip() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode(); }
    /**
     * Maps any index into 0..size-1, including negatives: wrapIndex(-1, 5) takes -1 % 5 = -1 and
     * adds 5 to give 4. A size of zero or less returns 0.
     */
    private int wrapIndex(int index, int size) { if (size <= 0) return 0; int value = index % size; return value < 0 ? value + size : value; }

    /**
     * Handles key-down events only, and only while a player exists. Center and Enter are swallowed
     * while the screen is locked; on a TV, the first press only reveals the controller, and later
     * presses reach the focused view. Media and channel keys play, pause or step through channels,
     * episodes or movies via stepMedia.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && player != null) { int key = event.getKeyCode(); if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) { if (screenLocked) return true; if (isTelevision() && playerView != null && !playerView.isControllerFullyVisible()) { playerView.showController(); return true; } } else if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { if (player.isPlaying()) player.pause(); else player.play(); return true; } else if (key == KeyEvent.KEYCODE_MEDIA_PLAY) { player.play(); return true; } else if (key == KeyEvent.KEYCODE_MEDIA_PAUSE) { player.pause(); return true; } else if (key == KeyEvent.KEYCODE_MEDIA_NEXT || key == KeyEvent.KEYCODE_CHANNEL_UP) { stepMedia(1); return true; } else if (key == KeyEvent.KEYCODE_MEDIA_PREVIOUS || key == KeyEvent.KEYCODE_CHANNEL_DOWN) { stepMedia(-1); return true; } }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Does nothing when the screen failed to build or the intent lacked its target. A sleep
     * deadline that passed while the activity was stopped is cleared and leaves playback paused.
     */
    @Override
    protected void onStart() { super.onStart();
        if (!screenReady || owner == null || id == null) return; started = true; if (sleepDeadline > 0L && SystemClock.elapsedRealtime() >= sleepDeadline) { sleepDeadline = 0L; shouldPlay = false; }
        scheduleSleep(); repo.listen(this); connectivityWatch(); changed(); }

    @Override
    protected void onStop() {
        // The callbacks are cleared before remember() saves progress and releasePlayer() captures
        // position and shouldPlay, so the next onStart can rebuild the player at the same point.
        started = false; sleepHandler.removeCallbacksAndMessages(null);
        overlayHandler.removeCallbacksAndMessages(null);
        // repo is null when createScreen returned before reading it.
        if (repo != null) repo.unlisten(this);
        handler.removeCallbacksAndMessages(null);
        remember(); releasePlayer(); if (mediaSession != null) { mediaSession.release(); mediaSession = null; }
        // Failure to unregister is ignored, and the callback is dropped either way, so
        // connectivityWatch registers a fresh one on the next start.
        if (connectivity != null && networkCallback != null) { try { connectivity.unregisterNetworkCallback(networkCallback); } catch (RuntimeException ignored) { } networkCallback = null; }
        super.onStop();
    }

    /**
     * Saves the running player's position and play state when a player exists, and otherwise the
     * values kept from the last release. createScreen reads the same keys back.
     */
    @Override
    protected void onSaveInstanceState(Bundle state) { state.putLong("position", player == null ? position : player.getCurrentPosition()); state.putBoolean("play", player == null ? shouldPlay : player.getPlayWhenReady()); state.putBoolean("ts", useTs); state.putBoolean("compatibility", compatibility); state.putBoolean("screenLocked", screenLocked); state.putLong("sleepDeadline", sleepDeadline); state.putBoolean("fullscreen", fullscreen); state.putInt("orientationBeforeFullscreen", orientationBeforeFullscreen); super.onSaveInstanceState(state); }

    /**
     * Finishes the activity when the active profile no longer matches the owner (the demo owner is
     * exempt) or when the playing entry has become blocked. Otherwise, when no player exists and
     * no PIN prompt is open, it resolves the entry, picks the resume position and runs the
     * parental guard before startPlayback.
     */
    @Override
    public void changed() {
        // Until the activity is started and the repository is ready, nothing happens; a later
        // notification or onStart runs this again.
        if (!started || !repo.ready) return;
        boolean demo = "__demo__".equals(owner);
        if (!demo && (repo.active == null || !owner.equals(repo.active.id))) {
            handler.removeCallbacksAndMessages(null);
            releasePlayer(); entry = null; finish(); return;
        }
        // This check runs only while a player exists, so an entry that becomes blocked during
        // playback stops immediately.
        if (player != null && entry != null && !ParentalControl.allowed(this, owner, entry)) {
            handler.removeCallbacksAndMessages(null);
            releasePlayer(); entry = null; finish(); return;
        }
        // pinPending keeps repeated changed() calls from stacking guard prompts while one is open.
        if (player == null && !pinPending) {
            // A demo owner with the demo id plays a bundled asset built here, instead of looking
            // the entry up in the catalog.
            entry = demo && "__demo__".equals(id) ? new MediaEntry("__demo__", "WelnoDor · Görüntü ve ses testi", "movie", "asset:///welnodor-demo.mp4", "Test", "", "", Collections.emptyMap()) : repo.find(owner, id);
            // A missing entry leaves a message and no player, so the next changed() call tries the
            // lookup again.
            if (entry == null) { status.setText(R.string.ui_message_2); return; }
            // An episode opened without a series id takes its parent's id, and the intent is
            // updated so that a recreated activity keeps it.
            if ((seriesId == null || seriesId.isEmpty()) && !entry.parentSeriesId.isEmpty()) { seriesId = entry.parentSeriesId; getIntent().putExtra("seriesId", seriesId); }
            updateNavigationControls();
            // A blocked entry's name stays hidden until the guard passes and the success callback
            // sets the real title.
            title.setText(ParentalControl.allowed(this, owner, entry) ? entry.name : "Kilitli içerik");
            if (!resolved) {
                AppRepository.History saved = getIntent().getBooleanExtra("fromStart", false) ? null : repo.history(owner, entry);
                // Resumes only on-demand entries that are past 10 s and more than 15 s before the
                // end. For example, 60000 of 3600000 resumes, while 3590000 of the same does not,
                // because 3590000 is not below 3585000. An unknown duration of 0 or less resumes
                // any position past 10 s, and the fromStart extra skips history altogether.
                if (saved != null && !entry.live() && saved.position > 10_000
                        && (saved.duration <= 0 || saved.position < saved.duration - 15_000))
                    position = saved.position;
                resolved = true;
            }
            pinPending = true;
            // The success callback starts playback only if the activity is still started and not
            // finishing; the cancel callback finishes the activity. Both clear pinPending.
            ParentalControl.guard(this, owner, entry, () -> {
                pinPending = false;
                if (started && !isFinishing()) { title.setText(entry.name); startPlayback(); }
            }, () -> { pinPending = false; finish(); });
        }
    }

    /**
     * Bumps the generation first, so any callback still queued for the old player sees that it is
     * no longer current. It clears the field before tearing the old player down and copies its
     * position and play state out. Each teardown step has its own try, so one failure does not
     * skip the later steps.
     */
    private void releasePlayer() {
        playbackGeneration++;
        resetLiveWatchdog();
        handler.removeCallbacks(liveWatchdog);
        ExoPlayer old = player; player = null;
        // With player now null, this turns automatic picture-in-picture entry off.
        updatePipParams();
        if (mediaSession != null) { mediaSession.release(); mediaSession = null; }
        if (old != null) {
            try { position = old.getCurrentPosition(); shouldPlay = old.getPlayWhenReady(); } catch (RuntimeException e) { PlaybackDiagnostics.record(this, e, "oynatıcı-durum"); }
            try { playerView.setPlayer(null); } catch (RuntimeException e) { PlaybackDiagnostics.record(this, e, "ekran-ayırma"); }
            try { old.stop(); old.clearMediaItems(); } catch (RuntimeException e) { PlaybackDiagnostics.record(this, e, "oynatıcı-durdurma"); }
            try { old.release(); } catch (RuntimeException e) { PlaybackDiagnostics.record(this, e, "oynatıcı-kapatma"); }
        }
    }

    /**
     * The guarded entry point to playback: it needs started, an entry, no open PIN prompt,
     * parental permission and the owner still being the active profile (unless it is the demo
     * owner). Any runtime or linkage failure during setup releases the partial player, records the
     * error, leaves fullscreen and lock, and shows the retry button.
     */
    private void startPlayback() {
        if (!started || entry == null || pinPending || !ParentalControl.allowed(this, owner, entry)
                || (!"__demo__".equals(owner) && (repo.active == null || !owner.equals(repo.active.id)))) return;
        try { preparePlayback(); }
        catch (RuntimeException | LinkageError error) {
            handler.removeCallbacksAndMessages(null); releasePlayer(); PlaybackDiagnostics.record(this, error, "oynatıcı-başlatma"); showPlaybackProblem(); status.setText(R.string.ui_message_3); retry.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Always rebuilds from scratch: it clears pending handler work, releases the old player and
     * builds a new one. Retries, live recovery and mode changes all pass through here.
     */
    private void preparePlayback() {
        if (!started || entry == null) return;
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        // Only http addresses, or the bundled demo asset for the demo entry, are accepted;
        // anything else shows a message and leaves no player.
        if (!M3uParser.http(entry.url) && !("__demo__".equals(entry.id) && "asset:///welnodor-demo.mp4".equals(entry.url))) { showPlaybackProblem(); status.setText(R.string.ui_message_4); player = null; return; }
        status.setText(R.string.ui_message_5); retry.setVisibility(View.GONE);
        // The entry's headers become default request headers, and a User-Agent among them replaces
        // the built-in one. Redirects that switch between http and https are not followed.
        DefaultHttpDataSource.Factory remote =
                new DefaultHttpDataSource.Factory()
                        .setUserAgent(Compat.getOrDefault(entry.headers, "User-Agent", "WelnoDor/1.0.0 Android"))
                        .setConnectTimeoutMs(15000)
                        .setReadTimeoutMs(20000)
                        .setAllowCrossProtocolRedirects(
                                false)
                        .setDefaultRequestProperties(
                                entry.headers);
        DefaultDataSource.Factory sources =
                new DefaultDataSource.Factory(this,
                        remote);
        // Decoder fallback lets playback try another decoder when the preferred one fails to
        // initialise.
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true);
        // Compatibility mode turns off asynchronous codec buffer queueing in the renderers.
        if (compatibility) renderers.forceDisableMediaCodecAsynchronousQueueing();
        player = new ExoPlayer.Builder(this, renderers).setMediaSourceFactory(new DefaultMediaSourceFactory(sources)).build();
        // Passing true makes the player request and respond to audio focus itself.
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
        // Pauses playback when audio output becomes noisy, for example when headphones are
        // unplugged.
        player.setHandleAudioBecomingNoisy(true);
        playerView.setPlayer(player); String url = playbackUrl(entry, useTs);
        MediaItem.Builder media = new MediaItem.Builder().setUri(url).setMediaId(entry.id).setMediaMetadata(new MediaMetadata.Builder().setTitle(entry.name).build());
        // HLS is marked from the URL, so addresses that carry it only in a query parameter such as
        // output=m3u8 are still handled as HLS.
        if (url.contains(".m3u8") || url.contains("output=m3u8")) media.setMimeType(MimeTypes.APPLICATION_M3U8);
        // Compatibility mode caps track selection at 1920x1080 and 30 frames per second.
        if (compatibility) player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setMaxVideoSize(1920, 1080).setMaxVideoFrameRate(30).build());
        // The stored track choices apply to every new player, and an empty language string means
        // no preference. Turning subtitles off disables the text track type, while subtitles with
        // an undetermined language are picked only when a subtitle was chosen and subtitles are
        // not off.
        SharedPreferences pref = preferences(); String preferredAudio = pref.getString("audio_language", ""); String preferredText = pref.getString("text_language", ""); player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setPreferredAudioLanguage(preferredAudio.isEmpty() ? null : preferredAudio).setPreferredTextLanguage(preferredText.isEmpty() ? null : preferredText).setTrackTypeDisabled(C.TRACK_TYPE_TEXT, pref.getBoolean("subtitles_off", false)).setSelectUndeterminedTextLanguage(!pref.getBoolean("subtitles_off", false) && pref.getBoolean("subtitles_selected", false)).build());
        player.setMediaItem(media.build());
        // Only on-demand entries seek before prepare; live entries start at the player's default
        // position.
        if (!entry.live() && position > 0) player.seekTo(position);
        // These captures let the listener tell whether it still belongs to the current player and
        // entry.
        ExoPlayer activePlayer = player; String activeId = entry.id; int generation = playbackGeneration;
        player.addListener(new Player.Listener() {
            // A callback acts only if it comes from the installed player, the generation has not
            // moved on and the same entry is still loaded, which drops late events from players
            // already released.
            private boolean current() { return player == activePlayer && generation == playbackGeneration && entry != null && activeId.equals(entry.id); }
            @Override public void onPlaybackStateChanged(int state) { if (!current()) return; updateMediaSession();
                // BUFFERING arms the live watchdog. READY resets the retry and recovery counters,
                // starts the 15 s progress checkpoint and takes a fresh live sample. ENDED saves
                // progress and, for a live stream that should still play, reconnects instead of
                // showing the end; IDLE during live play arms the watchdog.
                if (state == Player.STATE_BUFFERING) { status.setText(R.string.ui_message_6); if (entry.live()) scheduleLiveWatchdog(); }
                else if (state == Player.STATE_READY) { retries = 0; liveRecoveryAttempts = 0; liveRecoveryPending = false; status.setText(entry.live() ? "CANLI · " + (useTs ? "MPEG-TS" : "Yayın") : " "); handler.removeCallbacks(checkpoint); handler.postDelayed(checkpoint, 15_000); if (entry.live()) { liveLastPosition = activePlayer.getCurrentPosition(); liveLastProgressAt = SystemClock.elapsedRealtime(); scheduleLiveWatchdog(); } }
                else if (state == Player.STATE_ENDED){ remember(); if (entry.live() && activePlayer.getPlayWhenReady()) scheduleLiveRecovery("Canlı yayın kesildi"); else { status.setText(R.string.ui_message_7); retry.setVisibility(View.VISIBLE); } }
                else if (state == Player.STATE_IDLE && entry.live() && activePlayer.getPlayWhenReady()) scheduleLiveWatchdog(); }
            // Whenever a live stream starts playing, the stall window restarts from the current
            // position.
            @Override public void onIsPlayingChanged(boolean isPlaying) { if (!current()) return; updateMediaSession(); updatePipParams(); if (entry.live() && isPlaying) { liveLastPosition = activePlayer.getCurrentPosition(); liveLastProgressAt = SystemClock.elapsedRealtime(); scheduleLiveWatchdog(); } }
            // An error stops both the checkpoint and the watchdog before deciding how to react.
            @Override public void onPlayerError(PlaybackException error) { if (!current()) return; handler.removeCallbacks(checkpoint); handler.removeCallbacks(liveWatchdog); PlaybackDiagnostics.record(PlayerActivity.this, error, "yayın-oynatma");
                // A live stream that should still play and hits one of the recoverable IO errors
                // goes to backoff recovery, without the error display.
                if (entry.live() && activePlayer.getPlayWhenReady() && isRecoverableLiveError(error)) { scheduleLiveRecovery("Canlı yayın yeniden bağlanıyor"); return; }
                // Leaving fullscreen and lock makes the error text and the retry button visible.
                showPlaybackProblem(); retry.setVisibility(View.VISIBLE); status.setText(playbackMessage(error));
                // Connection failures and timeouts retry up to three times with doubling delays:
                // 2000 << 0 = 2 s, then 4 s, then 8 s. retries goes back to 0 on READY or on a
                // manual retry.
                if (retries < 3 && (error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED || error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT)) { int delay = 2000 << retries; retries++; status.setText(getString(R.string.connection_retry, retries)); handler.postDelayed(() -> { if (started) startPlayback(); }, delay); } }
        });
        player.prepare();
        // The new player follows shouldPlay, so a paused item stays paused after a rebuild.
        if (shouldPlay) player.play();
        else player.pause();
        // The watchdog starts with no position sample and a progress time of now, so a live stream
        // gets 15 s to start moving.
        if (entry.live()) {
            liveLastPosition = -1L;
            liveLastProgressAt = SystemClock.elapsedRealtime();
            scheduleLiveWatchdog();
        }
        updateMediaSession();
    }

    /**
     * For live entries whose id starts with live: and whose URL ends in .m3u8, it cuts the
     * 5-character suffix and appends .ts, so .../123.m3u8 becomes .../123.ts. Any other case
     * returns the URL unchanged.
     */
    static String playbackUrl(MediaEntry entry, boolean useTs) { return useTs && entry.live() && entry.id.startsWith("live:") && entry.url.endsWith(".m3u8") ? entry.url.substring(0, entry.url.length() - 5) + ".ts" : entry.url; }

    /**
     * Groups error codes into decoder failures, refused HTTP status, unreadable container or
     * manifest, and everything else. Each message is followed by the numeric code and a pointer to
     * the error info button.
     */
    static String playbackMessage(PlaybackException error) { String base; if (error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED || error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED || error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED || error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES) base = "Bu cihaz yayının görüntü veya ses biçimini açamadı. Uyumlu modu ya da başka bir yayını dene."; else if (error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) base = "Sunucu yayına erişim vermedi. Başka bir kanalı veya HLS / TS seçeneğini dene."; else if (error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED || error.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED) base = "Yayın biçimi okunamadı. Xtream canlı yayında HLS / TS seçeneğini dene."; else base = "Yayın açılamadı. Bağlantını kontrol et; yeniden dene veya HLS / TS seçeneğini kullan."; return base + "\nHata kodu: " + error.errorCode + " · Ayrıntı: Hata bilgisi"; }

    /**
     * A null error returns false, and only the four IO codes below count as recoverable; decoding
     * and parsing errors never trigger a live reconnect.
     */
    static boolean isRecoverableLiveError(PlaybackException error) {
        if (error == null) return false;
        int code = error.errorCode;
        return code == PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                || code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                || code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS;
    }

    /**
     * Doubles from one second, with the attempt clamped to 0..4: attempts 0, 1, 2 and 3 give 1, 2,
     * 4 and 8 s. Attempt 4 and above give 1000 << 4 = 16000, which is capped to 15000. A negative
     * attempt acts as 0.
     */
    static int liveRecoveryDelayMs(int attempt) { return Math.min(15_000, 1_000 << Math.min(Math.max(0, attempt), 4)); }

    /**
     * Clears the samples and the pending flag, so the next arming of the watchdog starts a fresh
     * window.
     */
    private void resetLiveWatchdog() { liveLastPosition = -1L; liveLastProgressAt = 0L; liveRecoveryPending = false; }

    /**
     * Removing before posting keeps a single check pending however many state changes call this.
     */
    private void scheduleLiveWatchdog() {
        if (entry != null && entry.live() && player != null) {
            handler.removeCallbacks(liveWatchdog);
            handler.postDelayed(liveWatchdog, LIVE_WATCHDOG_MS);
        }
    }

    /**
     * Checks every 4 s while a live stream should play. A move of 500 ms or more while playing
     * counts as progress. After 15 s without progress in buffering, ready or idle, it hands over
     * to recovery, and otherwise it reschedules itself. Once play is no longer wanted, it resets
     * and stops.
     */
    private final Runnable liveWatchdog = new Runnable() {
        @Override public void run() {
            if (!started || player == null || entry == null || !entry.live() || !player.getPlayWhenReady()) {
                resetLiveWatchdog();
                return;
            }
            long now = SystemClock.elapsedRealtime();
            int state = player.getPlaybackState();
            long currentPosition = player.getCurrentPosition();
            if (state == Player.STATE_READY && player.isPlaying()) {
                // Small jitter does not count: a sample of 120000 followed by 120300 is still a
                // stall, while 120600 counts as progress.
                if (liveLastPosition < 0 || Math.abs(currentPosition - liveLastPosition) >= 500L) {
                    liveLastPosition = currentPosition;
                    liveLastProgressAt = now;
                }
            } else if (liveLastProgressAt == 0L
                    || player.getPlaybackSuppressionReason() != Player.PLAYBACK_SUPPRESSION_REASON_NONE) {
                // Playback that the system holds back, as when a call takes audio focus, restarts
                // the window instead of counting as a stall.
                liveLastProgressAt = now;
            }
            // For example, with the last progress at 100000 and now at 115000, the gap reaches
            // 15000 and triggers recovery. ENDED is left to the state listener.
            if ((state == Player.STATE_BUFFERING || state == Player.STATE_READY || state == Player.STATE_IDLE)
                    && liveLastProgressAt > 0L && now - liveLastProgressAt >= 15_000L) {
                scheduleLiveRecovery("Yayın yanıt vermiyor");
            } else {
                handler.postDelayed(this, LIVE_WATCHDOG_MS);
            }
        }
    };

    /**
     * Only one reconnect waits at a time, and only while a live stream should play. Each call
     * takes the next backoff delay and shows it in seconds. When the delay ends, it restarts
     * playback with play on and no seek, unless another entry has been loaded meanwhile.
     */
    private void scheduleLiveRecovery(String reason) {
        if (!started || entry == null || !entry.live() || player == null || !player.getPlayWhenReady()
                || liveRecoveryPending) return;
        liveRecoveryPending = true;
        handler.removeCallbacks(liveWatchdog);
        // The attempt counter goes back to 0 on READY, on switchTo and when the network returns.
        int delay = liveRecoveryDelayMs(liveRecoveryAttempts++);
        // The delay is shown in whole seconds and never below 1; for example, 15000 ms shows 15.
        status.setText(reason + " · " + Math.max(1, delay / 1000) + " sn");
        retry.setVisibility(View.GONE);
        String expectedId = entry.id;
        handler.postDelayed(() -> {
            liveRecoveryPending = false;
            // The expectedId check keeps a reconnect from restarting an entry the user has already
            // left.
            if (!started || entry == null || !entry.live() || !expectedId.equals(entry.id)) return;
            shouldPlay = true;
            position = 0L;
            startPlayback();
        }, delay);
    }

    /**
     * Saves progress every 15 s from the first READY until an error, a release or onStop clears
     * it.
     */
    private final Runnable checkpoint = new Runnable() {
        @Override
        public void run() { remember(); handler.postDelayed(this, 15_000); }
    };

    /**
     * Skips the demo entry and idle players. An unknown duration, which is reported as negative,
     * is stored as 0.
     */
    private void remember() {
        if (player != null && entry != null && !"__demo__".equals(entry.id) && player.getPlaybackState() != Player.STATE_IDLE)
            repo.remember(owner, entry, player.getCurrentPosition(), Math.max(0, player.getDuration()));
    }

    /**
     * Leaving fullscreen and lock ensures the status line and the retry button can be seen.
     */
    private void showPlaybackProblem() {
        if (fullscreen) setFullscreen(false);
        if (screenLocked) setScreenLocked(false);
    }

    private void tracks() {
        if (player == null) return;
        String[] kinds = { "Ses dilini seç", "Altyazıyı seç" };
        new AlertDialog.Builder(this).setTitle("Ses ve altyazı")
                .setItems(kinds, (dialog, which) -> trackList(
                        which == 0 ? C.TRACK_TYPE_AUDIO : C.TRACK_TYPE_TEXT))
                .show();
    }

    /**
     * Builds parallel lists in which index 0 is the off choice (subtitles) or the automatic choice
     * (audio) with a null override, and each later index is one supported track of the requested
     * type. A selection stores that choice's language as the preference for future players and
     * applies it now, unless the player was replaced while the dialog was open.
     */
    private void trackList(int kind) {
        ExoPlayer current = player; if (current == null) return;
        List<String> labels = new ArrayList<>();
        List<TrackSelectionOverride> choices = new ArrayList<>();
        labels.add(kind == C.TRACK_TYPE_TEXT ? "Altyazı kapalı" : "Otomatik");
        choices.add(null);
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() == kind) {
                for (int i = 0; i < group
                        .length; i++) {
                    if (group
                            .isTrackSupported(i)) {
                        Format format = group
                                .getTrackFormat(i);
                        // The label falls back from the track label to its language and then to a
                        // 1-based track number.
                        String label = format.label != null ? format.label : format.language != null ? format.language : "Parça " + (i + 1);
                        // Only tracks with a known positive channel count, in practice audio, get
                        // the channel count appended.
                        if (format.channelCount > 0) label += " · " + format.channelCount + " kanal";
                        labels.add(label); choices.add(new TrackSelectionOverride(group.getMediaTrackGroup(), i));
                    }
                }
            }
        }
        // With only the automatic entry, there are no audio tracks to offer; a subtitle dialog
        // with only the off choice is still shown.
        if (choices.size() == 1 && kind == C.TRACK_TYPE_AUDIO) { Toast.makeText(this, "Ek ses parçası bulunamadı.", Toast.LENGTH_SHORT).show(); return; }
        new AlertDialog.Builder(this).setTitle(kind == C.TRACK_TYPE_TEXT ? "Altyazı" : "Ses")
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    if (player == null || player != current) return;
                    // Clears earlier overrides of this type; the text type is disabled only when
                    // off is chosen.
                    TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon()
                            .clearOverridesOfType(kind)
                            .setTrackTypeDisabled(kind, kind == C.TRACK_TYPE_TEXT && which == 0);
                    SharedPreferences.Editor editor = preferences().edit();
                    if (kind == C.TRACK_TYPE_AUDIO) {
                        // Reads the language from the chosen track's format. The automatic choice
                        // gives null, which is stored as an empty string meaning no preference.
                        String language = which > 0 ? choices.get(which).mediaTrackGroup.getFormat(choices.get(which).trackIndices.get(0)).language : null;
                        editor.putString("audio_language", language != null ? language : "");
                        builder.setPreferredAudioLanguage(language);
                    } else {
                        String language = which > 0 ? choices.get(which).mediaTrackGroup.getFormat(choices.get(which).trackIndices.get(0)).language : null;
                        editor.putString("text_language", language != null ? language : "")
                                .putBoolean("subtitles_off", which == 0)
                                .putBoolean("subtitles_selected", which > 0);
                        builder.setPreferredTextLanguage(language)
                                .setSelectUndeterminedTextLanguage(which > 0);
                    }
                    editor.apply();
                    // An override is applied only for a concrete track; the automatic and off
                    // choices rely on the preferences alone.
                    if (which > 0) builder.setOverrideForType(choices.get(which));
                    player.setTrackSelectionParameters(builder.build());
                }).show();
    }

    private void sleepMenu() {
        String[] labels = { "Zamanlayıcıyı kapat", "15 dakika", "30 dakika", "45 dakika", "60 dakika", "90 dakika" };
        // The labels and the minutes array are parallel by index, and index 0 maps to 0, which
        // turns the timer off.
        new AlertDialog.Builder(this).setTitle("Uyku zamanlayıcısı")
                .setItems(labels, (dialog, which) -> setSleepMinutes(new int[] { 0, 15, 30, 45, 60, 90 }[which]))
                .setNegativeButton("Vazgeç", null).show();
    }

    /**
     * The deadline uses elapsed realtime, so changes to the wall clock do not move it; for
     * example, 30 minutes gives now + 1800000 ms.
     */
    private void setSleepMinutes(int minutes) { sleepDeadline = minutes <= 0 ? 0L : SystemClock.elapsedRealtime() + minutes * 60_000L; scheduleSleep(); Toast.makeText(this, minutes <= 0 ? "Uyku zamanlayıcısı kapatıldı." : "Süre dolduğunda yayın duraklatılacak.", Toast.LENGTH_SHORT).show(); }

    /**
     * Rounds the remaining time up to whole minutes, never below 1. For example, 61 s left gives
     * (61000 + 59999) / 60000 = 2, and 1 s left shows 1.
     */
    private void updateSleepLabel() { if (sleepButton != null) sleepButton.setText(sleepDeadline == 0L ? "Uyku" : getString(R.string.sleep_remaining, Math.max(1L, (sleepDeadline - SystemClock.elapsedRealtime() + 59_999L) / 60_000L))); }

    /**
     * Waits until the next minute or the deadline, whichever is sooner, and at least 1 ms; for
     * example, 90 s left waits 60 s, and 20 s left waits 20 s. It posts only while started, and
     * onStart calls it again.
     */
    private void scheduleSleep() { sleepHandler.removeCallbacks(sleepTick); updateSleepLabel(); if (sleepDeadline > 0L && started) sleepHandler.postDelayed(sleepTick, Math.max(1L, Math.min(60_000L, sleepDeadline - SystemClock.elapsedRealtime()))); }

    private void applyResize() { playerView.setResizeMode(resize == 0 ? AspectRatioFrameLayout.RESIZE_MODE_FIT : resize == 1 ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM : AspectRatioFrameLayout.RESIZE_MODE_FILL); }

    private void setFullscreen(boolean enabled) { setFullscreen(enabled, true); }

    /**
     * When already in the wanted mode, it only reshows the controller or the hint. Otherwise it
     * records the orientation to restore when entering by request, hides the gesture overlays, and
     * requests landscape or the saved orientation. requestOrientation is false when the change
     * comes from a rotation, so the rotated-into orientation is not locked.
     */
    private void setFullscreen(boolean enabled, boolean requestOrientation) {
        if (fullscreen == enabled) { if (enabled && !screenLocked && playerView != null) playerView.showController(); if (enabled) showGestureHintOnce(); return; }
        if (enabled && requestOrientation) orientationBeforeFullscreen = getRequestedOrientation();
        fullscreen = enabled; overlayHandler.removeCallbacks(hideGestureIndicator); overlayHandler.removeCallbacks(hideGestureHint);
        if (gesturePanel != null) gesturePanel.setVisibility(View.GONE); if (gestureHint != null && !enabled) gestureHint.setVisibility(View.GONE);
        if (requestOrientation) setRequestedOrientation(enabled ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : orientationBeforeFullscreen);
        setScreenLocked(screenLocked); immersive(); if (enabled) showGestureHintOnce();
    }

    private void toggleFullscreen() { setFullscreen(!fullscreen, true); }

    /**
     * Phones and tablets follow rotation: landscape enters fullscreen and portrait leaves it,
     * without requesting any orientation. TVs, picture-in-picture and other orientations only
     * refresh the chrome and immersive mode.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (!screenReady) return;
        if (!isTelevision() && !inPip() && (config.orientation == Configuration.ORIENTATION_LANDSCAPE || config.orientation == Configuration.ORIENTATION_PORTRAIT))
            setFullscreen(config.orientation == Configuration.ORIENTATION_LANDSCAPE, false);
        else { updatePlayerChrome(); immersive(); }
    }

    private void back() {
        // Each press undoes one layer: it unlocks first, then leaves fullscreen, and only then
        // finishes.
        if (screenLocked) setScreenLocked(false); else if (fullscreen) setFullscreen(false); else finish();
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * Locking also hides the gesture overlays and cancels their timers, so nothing reappears above
     * the shield.
     */
    private void setScreenLocked(boolean locked) { screenLocked = locked; if (locked) { overlayHandler.removeCallbacks(hideGestureIndicator); overlayHandler.removeCallbacks(hideGestureHint); if (gesturePanel != null) gesturePanel.setVisibility(View.GONE); if (gestureHint != null) gestureHint.setVisibility(View.GONE); } updatePlayerChrome(); }
    private void updatePlayerChrome() {
        // Hides the top bar, toolbar and status whenever the screen is locked, in
        // picture-in-picture or fullscreen. The shield and the unlock button appear only when
        // locked outside picture-in-picture, and the controller is disabled and hidden while
        // locked or in picture-in-picture. top is null when the screen failed to build.
        if (top == null) return; boolean pip = inPip(); boolean hidden = screenLocked || pip || fullscreen; top.setVisibility(hidden ? View.GONE : View.VISIBLE); toolbar.setVisibility(hidden ? View.GONE : View.VISIBLE); status.setVisibility(hidden ? View.GONE : View.VISIBLE); touchShield.setVisibility(screenLocked && !pip ? View.VISIBLE : View.GONE); unlock.setVisibility(screenLocked && !pip ? View.VISIBLE : View.GONE); updateNavigationControls(); updateControllerButtons(); playerView.setUseController(!screenLocked && !pip); if (screenLocked || pip) playerView.hideController(); }

    /**
     * Publishes a 16:9 window with the video's on-screen rectangle as the source hint. From API
     * 31, auto-enter is on only for non-TV devices while play is wanted. Runtime failures are
     * ignored.
     */
    private void updatePipParams() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) && playerView != null) {
            try {
                Rect sourceRect = new Rect(); playerView.getGlobalVisibleRect(sourceRect);
                PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder().setAspectRatio(new Rational(16, 9));
                if (!sourceRect.isEmpty()) builder.setSourceRectHint(sourceRect);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { builder.setSeamlessResizeEnabled(true); builder.setAutoEnterEnabled(!isTelevision() && player != null && player.getPlayWhenReady()); }
                setPictureInPictureParams(builder.build());
            } catch (RuntimeException ignored) { }
        }
    }

    /**
     * Needs a player past the idle state. It sets auto-enter off in the parameters it applies, and
     * updatePipParams may turn it back on at the next layout or play change. A refusal from the
     * platform produces a hint to check the permission.
     */
    private void pictureInPicture() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return; if (player == null || player.getPlaybackState() == Player.STATE_IDLE) { Toast.makeText(this, "Önce bir yayın aç.", Toast.LENGTH_SHORT).show(); return; }
        try {
            Rect sourceRect = new Rect(); playerView.getGlobalVisibleRect(sourceRect); PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder().setAspectRatio(new Rational(16, 9));
            if (!sourceRect.isEmpty()) builder.setSourceRectHint(sourceRect);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { builder.setSeamlessResizeEnabled(true); builder.setAutoEnterEnabled(false); }
            PictureInPictureParams params = builder.build(); setPictureInPictureParams(params); if (!enterPictureInPictureMode(params)) Toast.makeText(this, "Android ayarlarından küçük pencere iznini kontrol et.", Toast.LENGTH_LONG).show();
        } catch (RuntimeException error) { PlaybackDiagnostics.record(this, error, "küçük-pencere"); Toast.makeText(this, "Küçük pencere açılamadı. Android uygulama izinlerini kontrol et.", Toast.LENGTH_LONG).show(); }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean enabled, Configuration config) {
        super.onPictureInPictureModeChanged(enabled,
                config);
        // Reapplying the lock state refreshes all chrome for the new mode, and leaving
        // picture-in-picture restores immersive mode.
        if (screenReady) { setScreenLocked(screenLocked); if (!enabled) immersive(); }
    }

    /**
     * Returns an empty list when the owner is no longer the active profile; otherwise it keeps the
     * catalog order.
     */
    private List<MediaEntry> liveChannels() {
        List<MediaEntry> result = new ArrayList<>();
        if (repo.active == null || !owner.equals(repo.active.id))
            return result;
        for (MediaEntry item : repo.catalog)
            if (item.live())
                result.add(item);
        return result;
    }

    private List<MediaEntry> movies() {
        List<MediaEntry> result = new ArrayList<>();
        if (repo.active == null || !owner.equals(repo.active.id))
            return result;
        for (MediaEntry item : repo.catalog)
            if ("movie".equals(item.kind))
                result.add(item);
        return result;
    }

    /**
     * Finds the current entry by id, then tries its neighbours in the given direction with
     * wrap-around, skipping the current entry and blocked channels. For example, with 5 channels,
     * current index 4 and direction 1, it tries indices 0, 1 and so on. If the current entry is
     * not found, current is -1, so direction 1 starts at 0.
     */
    private void switchChannel(int direction) {
        if (entry == null || !entry.live()) {
            Toast.makeText(this, "Kanal geçişi canlı yayın içindir.", Toast.LENGTH_SHORT).show();
            return;
        }
        List<MediaEntry> channels = liveChannels();
        int current = -1;
        for (int i = 0; i < channels.size(); i++) if (channels.get(i).id.equals(id)) { current = i; break; }
        // The loop runs size times, so every channel is tried once before giving up.
        for (int offset = 1; offset <= channels.size(); offset++) {
            MediaEntry candidate = channels.get(wrapIndex(current + direction * offset, channels.size()));
            if (!candidate.id.equals(id) && ParentalControl.allowed(this, owner, candidate)) { switchTo(candidate); return; }
        }
        Toast.makeText(this, "Geçilecek açık kanal yok. Kanallar listesinden PIN ile açabilirsin.", Toast.LENGTH_LONG).show();
    }

    /**
     * Works like switchChannel over the movie list, but needs at least two movies to start.
     */
    private void switchMovie(int direction) {
        if (entry == null || !"movie".equals(entry.kind)) {
            Toast.makeText(this, "Film geçişi yalnızca film oynatırken kullanılabilir.", Toast.LENGTH_SHORT).show();
            return;
        }
        List<MediaEntry> movieList = movies();
        if (movieList.size() < 2) {
            Toast.makeText(this, "Geçilecek başka film bulunamadı.", Toast.LENGTH_SHORT).show();
            return;
        }
        int current = -1;
        for (int i = 0; i < movieList.size(); i++) if (movieList.get(i).id.equals(id)) { current = i; break; }
        for (int offset = 1; offset <= movieList.size(); offset++) {
            MediaEntry candidate = movieList.get(wrapIndex(current + direction * offset, movieList.size()));
            if (!candidate.id.equals(id) && ParentalControl.allowed(this, owner, candidate)) { switchTo(candidate); return; }
        }
        Toast.makeText(this, "Geçilecek açık film yok. Film listesinden PIN ile açabilirsin.", Toast.LENGTH_LONG).show();
    }

    /**
     * Steps according to the entry kind, and does nothing for any other kind.
     */
    private void stepMedia(int direction) {
        if (entry == null) return;
        if (entry.live()) switchChannel(direction);
        else if ("episode".equals(entry.kind)) stepEpisode(direction);
        else if ("movie".equals(entry.kind)) switchMovie(direction);
    }

    /**
     * Ignored while the repository is busy. Once the parental guard passes, it saves the current
     * progress, tears down the player and adopts the selected entry with a resume position chosen
     * by the same rules as changed(). It then resets the retry, recovery and TS state from the
     * stored preference, records the new entry in history right away and starts playback.
     */
    private void switchTo(MediaEntry selected) {
        if (repo.busy) return; ParentalControl.guard(this, owner, selected, () -> {
        handler.removeCallbacksAndMessages(null); remember();
        releasePlayer();
        entry = selected;
        id = entry.id;
        // Updating the intent means a recreated activity reopens the new entry, with history
        // resume allowed.
        getIntent().putExtra("id", id).putExtra("fromStart", false);
        AppRepository.History saved = repo.history(owner, entry);
        position = saved != null && !entry.live() && saved.position > 10_000
                && (saved.duration <= 0 || saved.position < saved.duration - 15_000)
                        ? saved.position : 0;
        shouldPlay = true; resolved = true; retries = 0; liveRecoveryAttempts = 0; liveRecoveryPending = false; useTs = preferences().getBoolean("live_ts", false); title.setText(entry.name); status.setText(entry.live() ? "Kanal açılıyor…" : "Açılıyor…"); updateNavigationControls();
        repo.remember(owner, entry, position, saved != null ? saved.duration : 0);
        startPlayback(); if (fullscreen && !screenLocked) playerView.showController(); }); }

    /**
     * Returns until the toolbar exists. It shows only the button group that matches the entry
     * kind, and the episode buttons also need a series id and stay disabled while the list loads.
     */
    private void updateNavigationControls() {
        if (previousEpisode == null) return; boolean live = entry != null && entry.live(); boolean movie = entry != null && "movie".equals(entry.kind); boolean series = seriesId != null && entry != null && "episode".equals(entry.kind);
        previousChannel.setVisibility(live ? View.VISIBLE : View.GONE); channelList.setVisibility(live ? View.VISIBLE : View.GONE); nextChannel.setVisibility(live ? View.VISIBLE : View.GONE);
        previousMovie.setVisibility(movie ? View.VISIBLE : View.GONE); nextMovie.setVisibility(movie ? View.VISIBLE : View.GONE);
        previousEpisode.setVisibility(series ? View.VISIBLE : View.GONE); nextEpisode.setVisibility(series ? View.VISIBLE : View.GONE);
        previousEpisode.setEnabled(!episodeLoading); nextEpisode.setEnabled(!episodeLoading); updateControllerButtons(); }

    /**
     * Rewind and fast-forward are offered only for on-demand entries.
     */
    private void updateControllerButtons() { if (playerView == null) return; boolean live = entry != null && entry.live(); playerView.setShowPreviousButton(false); playerView.setShowNextButton(false); playerView.setShowRewindButton(!live); playerView.setShowFastForwardButton(!live); }

    /**
     * Fetches the series' episode list once through repo.details, then reuses episodeQueue. It is
     * ignored while loading or while the repository is busy. The result is dropped if the activity
     * went away, stopped, moved to another entry or lost its profile while the list loaded.
     */
    private void stepEpisode(int direction) {
        if (episodeLoading || entry == null || !"episode".equals(entry.kind) || seriesId == null || repo.busy) return;
        if (!episodeQueue.isEmpty()) { openAdjacentEpisode(direction); return; }
        MediaEntry parent = repo.find(owner, seriesId); if (parent == null || !parent.series()) { Toast.makeText(this, "Bölüm listesini yeniden açmak için dizi sayfasına dön.", Toast.LENGTH_LONG).show(); return; }
        String startedId = id; episodeLoading = true; updateNavigationControls(); Toast.makeText(this, "Bölüm listesi yükleniyor…", Toast.LENGTH_SHORT).show();
        repo.details(owner, parent, (detail, error) -> { episodeLoading = false; if (isDestroyed() || isFinishing()) return; updateNavigationControls(); if (!started || !startedId.equals(id) || repo.active == null || !owner.equals(repo.active.id)) return; if (error != null || detail == null) { Toast.makeText(this, error != null ? error : "Bölümler alınamadı.", Toast.LENGTH_LONG).show(); return; } episodeQueue = detail.episodes; openAdjacentEpisode(direction); });
    }

    private void openAdjacentEpisode(int direction) {
        MediaEntry adjacent = EpisodeNavigation.adjacent(episodeQueue, id, direction);
        // A null neighbour is treated as the end of the list, and the message depends on the
        // direction.
        if (adjacent == null) { Toast.makeText(this, direction > 0 ? "Bu dizinin son bölümündesin." : "Bu dizinin ilk bölümündesin.", Toast.LENGTH_SHORT).show(); return; }
        switchTo(adjacent);
    }

    private void channels() {
        List<MediaEntry> live = liveChannels();
        if (live.isEmpty()) { Toast.makeText(this, "Canlı kanal listesi bulunamadı.", Toast.LENGTH_SHORT).show(); return; }
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        EditText search = new EditText(this); search.setHint("Kanal ara"); content.addView(search);
        ListView lookup = new ListView(this); content.addView(lookup, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(300)));
        List<MediaEntry> matches = new ArrayList<>(); List<String> names = new ArrayList<>(); ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names); lookup.setAdapter(adapter);
        Runnable filter = () -> { matches.clear(); names.clear(); String query = search.getText().toString().toLowerCase(new Locale("tr")); for (MediaEntry item : live) if (item.name.toLowerCase(new Locale("tr")).contains(query)) { matches.add(item); names.add(ParentalControl.allowed(this, owner, item) ? item.name : "Kilitli içerik · PIN"); } adapter.notifyDataSetChanged(); };
        filter.run(); search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int start, int count, int after) { } public void onTextChanged(CharSequence s, int start, int before, int count) { filter.run(); } public void afterTextChanged(Editable s) { } });
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Kanallar").setView(content).setNegativeButton("Kapat", null).create();
        // Selecting a channel goes through switchTo, so a blocked channel asks for the PIN there.
        lookup.setOnItemClickListener((parent, view, index, value) -> { MediaEntry selected = matches.get(index); dialog.dismiss(); switchTo(selected); }); dialog.show();
    }

    /**
     * Shown at most once per activity instance, only in fullscreen on non-TV devices that are
     * unlocked and outside picture-in-picture; it hides after 2.8 s.
     */
    private void showGestureHintOnce() {
        if (gestureHintShown || gestureHint == null || !fullscreen || screenLocked || inPip() || isTelevision()) return;
        gestureHintShown = true; gestureHint.setVisibility(View.VISIBLE); gestureHint.bringToFront(); overlayHandler.removeCallbacks(hideGestureHint); overlayHandler.postDelayed(hideGestureHint, 2_800);
    }

    private boolean gestureEnabled() { return fullscreen && !screenLocked && !inPip() && !isTelevision(); }

    /**
     * A negative window brightness means the window follows the system setting, so the 0..255
     * system value is scaled instead; for example, 128 / 255 gives about 0.502. The result is
     * clamped to 0.01..1, and an error falls back to 0.5.
     */
    private float currentBrightness() {
        try { float value = getWindow().getAttributes().screenBrightness; if (value < 0f) value = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128) / 255f; return Math.max(0.01f, Math.min(1f, value)); }
        catch (RuntimeException error) { PlaybackDiagnostics.record(this, error, "parlaklık-okuma"); return 0.5f; }
    }

    /**
     * A missing audio manager or an error counts as fixed volume, which disables volume swipes.
     */
    private boolean volumeFixed() { try { return audioManager == null || audioManager.isVolumeFixed(); } catch (RuntimeException error) { PlaybackDiagnostics.record(this, error, "ses-durumu"); return true; } }
    private int currentVolume() { try { return audioManager == null ? 0 : audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); } catch (RuntimeException error) { PlaybackDiagnostics.record(this, error, "ses-okuma"); return 0; } }
    private int maxVolume() { try { return audioManager == null ? 0 : audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); } catch (RuntimeException error) { PlaybackDiagnostics.record(this, error, "ses-maksimum"); return 0; } }
    /**
     * A minimum stream volume can only be read from API 28; before that it is taken as 0.
     */
    private int minVolume() { try { return audioManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P ? 0 : audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC); } catch (RuntimeException error) { PlaybackDiagnostics.record(this, error, "ses-minimum"); return 0; } }

    /**
     * Hides the controller and records the starting value, so later moves are applied relative to
     * it.
     */
    private void beginGesture(boolean brightness) {
        gestureBrightness = brightness; if (playerView != null) playerView.hideController();
        if (brightness) { gestureStartBrightness = currentBrightness(); showGestureValue(true, Math.round(gestureStartBrightness * 100f), null); }
        else { gestureStartVolume = currentVolume(); if (volumeFixed()) showGestureValue(false, 0, "Ses cihaz tarafından kontrol ediliyor"); else showGestureValue(false, volumePercent(gestureStartVolume), null); }
    }

    /**
     * Maps a stream volume onto 0..100; for example, with min 0, max 15 and volume 7, round(46.67)
     * gives 47. When max is not above min, it returns 0.
     */
    private int volumePercent(int volume) { int min = minVolume(); int max = maxVolume(); return max <= min ? 0 : Math.round(100f * (volume - min) / (max - min)); }

    /**
     * delta is the upward distance from touch-down in pixels. A swipe across the frame's full
     * height changes the value by 135%, so about three quarters of the height covers the whole
     * range. For example, with height 1000 and delta 370, the change is 0.4995, so brightness 0.3
     * becomes about 0.80, and volume 5 on 0..15 becomes round(12.49) = 12.
     */
    private void updateGesture(float delta, int height) {
        if (height <= 0) return;
        float change = delta / height * 1.35f;
        if (gestureBrightness) {
            float brightness = Math.max(0.01f, Math.min(1f, gestureStartBrightness + change));
            try { WindowManager.LayoutParams attributes = getWindow().getAttributes(); attributes.screenBrightness = brightness; getWindow().setAttributes(attributes); showGestureValue(true, Math.round(brightness * 100f), null); }
            catch (RuntimeException error) { PlaybackDiagnostics.record(this, error, "parlaklık-ayarı"); showGestureValue(true, 0, "Parlaklık bu cihazda değiştirilemedi"); }
        } else {
            if (volumeFixed()) return;
            int min = minVolume();
            int max = maxVolume(); if (max <= min) return;
            // The target is clamped to the stream's own min..max range.
            int target = Math.max(min, Math.min(max, Math.round(gestureStartVolume + change * (max - min))));
            // Passing flags 0 changes the volume without showing the system volume UI.
            try { audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0); showGestureValue(false, volumePercent(target), null); }
            catch (RuntimeException error) { PlaybackDiagnostics.record(this, error, "ses-ayarı"); showGestureValue(false, 0, "Ses bu cihazda değiştirilemedi"); }
        }
    }

    /**
     * The panel stays up for 900 ms after the finger lifts.
     */
    private void endGesture() { overlayHandler.removeCallbacks(hideGestureIndicator); overlayHandler.postDelayed(hideGestureIndicator, 900); }

    private void showGestureValue(boolean brightness, int value, String unavailableMessage) {
        if (gesturePanel == null || gestureIndicator == null || gestureProgress == null) return;
        // The panel moves to the side being adjusted: left for brightness, right for volume.
        int percent = Math.max(0, Math.min(100, value)); FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) gesturePanel.getLayoutParams(); params.gravity = Gravity.CENTER_VERTICAL | (brightness ? Gravity.START : Gravity.END); params.setMargins(dp(24), 0, dp(24), 0); gesturePanel.setLayoutParams(params);
        String text = unavailableMessage != null ? unavailableMessage : (brightness ? "☀  Parlaklık  " : "🔊  Ses  ") + percent + "%";
        // Cancels both hide timers so the panel stays until endGesture schedules its hide, and
        // hides the hint so the two do not overlap.
        gestureIndicator.setText(text); gesturePanel.setContentDescription(text); gestureProgress.setVisibility(unavailableMessage == null ? View.VISIBLE : View.GONE); if (unavailableMessage == null) gestureProgress.setProgress(percent); gesturePanel.setVisibility(View.VISIBLE); gesturePanel.bringToFront(); if (gestureHint != null) gestureHint.setVisibility(View.GONE); overlayHandler.removeCallbacks(hideGestureHint); overlayHandler.removeCallbacks(hideGestureIndicator);
    }

    private void updateMediaSession() {
        // The platform session is created lazily on the first call with a player, and it routes
        // transport commands to the player and to stepMedia. releasePlayer and onStop release it.
        if (player == null) return; if (mediaSession == null) { mediaSession = new MediaSession(this, "WelnoDor"); mediaSession.setCallback(new MediaSession.Callback() { @Override public void onPlay() { if (player != null) player.play(); } @Override public void onPause() { if (player != null) player.pause(); } @Override public void onSkipToNext() { stepMedia(1); } @Override public void onSkipToPrevious() { stepMedia(-1); } }); mediaSession.setActive(true); }
        // Skip actions are offered only for live, movie and episode entries. Buffering maps to the
        // buffering state, otherwise to playing or paused, with a speed of 1 or 0.
        long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE | (entry != null && (entry.live() || "movie".equals(entry.kind) || "episode".equals(entry.kind)) ? PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS : 0L); int state = player.getPlaybackState() == Player.STATE_BUFFERING ? PlaybackState.STATE_BUFFERING : player.isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED; mediaSession.setPlaybackState(new PlaybackState.Builder().setActions(actions).setState(state, Math.max(0, player.getCurrentPosition()), player.isPlaying() ? 1f : 0f).build()); if (entry != null) mediaSession.setMetadata(new android.media.MediaMetadata.Builder().putString(android.media.MediaMetadata.METADATA_KEY_TITLE, entry.name).build());
    }

    /**
     * Examines touches before PlayerView does. A second tap within DOUBLE_TAP_MS and 48 dp of the
     * first toggles fullscreen, and in fullscreen a mostly vertical drag adjusts brightness on the
     * left half or volume on the right. Everything else passes through to the player.
     */
    private final class PlayerGestureFrame extends FrameLayout {
        private final int slop; private float downX; private float downY; private boolean adjusting = false; private long lastTapUp = 0L;
        private float lastTapX; private float lastTapY; private boolean suppressTap = false;
        PlayerGestureFrame(Context context) { super(context); slop = ViewConfiguration.get(context).getScaledTouchSlop(); setClickable(true); }
        @Override public boolean dispatchTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            // For example, taps 200 ms and 30 dp apart count as a double tap. The whole second tap
            // is swallowed through its up or cancel, and clearing lastTapUp stops a third tap from
            // counting again.
            if (action == MotionEvent.ACTION_DOWN) { downX = event.getX(); downY = event.getY(); adjusting = false; suppressTap = false; long interval = event.getEventTime() - lastTapUp; float dx = event.getX() - lastTapX; float dy = event.getY() - lastTapY; float near = PlayerActivity.this.dp(48); if (!PlayerActivity.this.screenLocked && !PlayerActivity.this.inPip() && interval > 0 && interval <= DOUBLE_TAP_MS && dx * dx + dy * dy <= near * near) { suppressTap = true; lastTapUp = 0L; PlayerActivity.this.toggleFullscreen(); return true; } return super.dispatchTouchEvent(event); }
            if (suppressTap) { if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) suppressTap = false; return true; }
            // While gestures are off, only short taps are recorded for double-tap detection, and
            // the events pass through unchanged.
            if (!PlayerActivity.this.gestureEnabled()) { if (action == MotionEvent.ACTION_UP && Math.abs(event.getX() - downX) <= slop * 2 && Math.abs(event.getY() - downY) <= slop * 2) { lastTapUp = event.getEventTime(); lastTapX = event.getX(); lastTapY = event.getY(); } adjusting = false; return super.dispatchTouchEvent(event); }
            // A drag becomes an adjustment once vertical travel is more than twice the slop and
            // more than 1.2 times the horizontal travel; with a slop of 24 px, dy 60 and dx 40
            // qualify. The player then receives a synthetic cancel so it does not treat the drag
            // as a tap, and the parent stops intercepting.
            if (action == MotionEvent.ACTION_MOVE) { float dx = event.getX() - downX; float dy = event.getY() - downY; if (!adjusting && Math.abs(dy) > slop * 2 && Math.abs(dy) > Math.abs(dx) * 1.2f) { adjusting = true; boolean brightness = downX < getWidth() / 2f; PlayerActivity.this.beginGesture(brightness); getParent().requestDisallowInterceptTouchEvent(true); MotionEvent cancel = MotionEvent.obtain(event); cancel.setAction(MotionEvent.ACTION_CANCEL); super.dispatchTouchEvent(cancel); cancel.recycle(); } if (adjusting) { PlayerActivity.this.updateGesture(downY - event.getY(), Math.max(1, getHeight())); return true; } return super.dispatchTouchEvent(event); }
            // An up event ends any adjustment and returns interception to the parent; a short tap
            // instead records its time and place for double-tap detection.
            if (action == MotionEvent.ACTION_UP) { if (adjusting) { adjusting = false; PlayerActivity.this.endGesture(); getParent().requestDisallowInterceptTouchEvent(false); return true; } if (Math.abs(event.getX() - downX) <= slop * 2 && Math.abs(event.getY() - downY) <= slop * 2) { lastTapUp = event.getEventTime(); lastTapX = event.getX(); lastTapY = event.getY(); } return super.dispatchTouchEvent(event); }
            if (action == MotionEvent.ACTION_CANCEL && adjusting) { adjusting = false; PlayerActivity.this.endGesture(); getParent().requestDisallowInterceptTouchEvent(false); return true; }
            return super.dispatchTouchEvent(event);
        }
    }

    private void connectivityWatch() {
        // Registers once per start. A lost network only sets a flag. When a network becomes
        // available, work moves to the main handler: if a loss was seen and a player exists, a
        // live stream reconnects at once with a reset backoff, while an on-demand item restarts
        // only if its last error was a connection failure or timeout.
        if (networkCallback != null) return; connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE); if (connectivity == null) return; networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onLost(Network network) { networkWasLost = true; }
            @Override public void onAvailable(Network network) { handler.post(() -> { boolean recover = networkWasLost; networkWasLost = false; if (!recover || !started || player == null) return; PlaybackException error = player.getPlayerError(); if (entry != null && entry.live() && player.getPlayWhenReady()) { liveRecoveryAttempts = 0; liveRecoveryPending = false; scheduleLiveRecovery("Bağlantı geri geldi"); return; } if (error != null && (error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED || error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT)) { retries = 0; startPlayback(); } }); }
        };
        // From API 24 it follows the default network; older releases request any network with
        // internet capability. If registration fails, no callback is kept.
        try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) connectivity.registerDefaultNetworkCallback(networkCallback); else connectivity.registerNetworkCallback(new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), networkCallback); }
        catch (RuntimeException ignored) { networkCallback = null; }
    }
}
