/*
 * Shows the programme guide for one channel of the active account and lets an admin configure,
 * refresh, map or remove its XMLTV source. The owner extra names the account and the optional id
 * extra names the channel; without an id, only source management is offered. changed runs on start
 * and on repository notifications: it closes the page once the account is no longer active,
 * applies the parental check, then loads settings and programme text once. Repository calls answer
 * through callbacks that check valid() first, and the generation counter discards outdated
 * programme results.
 */
package com.welnodor.app;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class GuideActivity extends NeonPage implements AppRepository.Listener {
    private AppRepository repo;
    /**
     * owner must equal the active account id for the page to stay open; id may be null.
     */
    private String owner, id;
    private MediaEntry entry;
    private EpgStore.Settings settings;
    private TextView status, programmes;
    /**
     * loaded makes data load only once; refreshing blocks overlapping downloads and dialogs;
     * pinPending stops repeated notifications from stacking PIN prompts.
     */
    private boolean loaded = false, refreshing = false, pinPending = false;
    /**
     * Incremented for each programme request and on destroy; a callback writes only if its request
     * number is still current.
     */
    private int generation = 0;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        repo = ((ExpressApplication) getApplication()).repository;
        owner = getIntent().getStringExtra("owner");
        id = getIntent().getStringExtra("id");
        // valid() dereferences owner, so the page cannot continue without it.
        if (owner == null) { finish(); return; }
        setup("Yayın rehberi");

        ScrollView scroll = new ScrollView(this);
        LinearLayout content = column(); content.setPadding(dp(20), dp(8), dp(20), dp(20));
        scroll.addView(content); page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        status = text("Rehber hazırlanıyor…", 13, false); add(content, status);
        // Changing the source sits behind the ParentalControl admin check, as does removal below.
        add(content, button("XMLTV kaynağı / saat ayarı", () -> ParentalControl.admin(this, this::configure)));
        add(content, button("Rehberi yenile", this::refresh));
        // Mapping needs a specific channel, so the button exists only when an id was passed.
        if (id != null) add(content, button("Kanal eşleştirme", this::mapping));
        add(content, button("XMLTV kaynağını kaldır", () -> ParentalControl.admin(this, () ->
                new AlertDialog.Builder(this)
                        .setTitle("XMLTV kaldırılacak")
                        .setMessage("Kanal listesi korunur; XMLTV kaynağı ve eşleştirmeler kaldırılır.")
                        .setNegativeButton("Vazgeç", null)
                        .setPositiveButton("Kaldır", (d, w) -> repo.removeGuide((done, error) -> {
                            if (!valid()) return;
                            // Clearing settings and loaded makes the following changed reload the
                            // now-empty settings and the programme.
                            settings = null; loaded = false; changed();
                            Toast.makeText(this, error == null ? done : error, Toast.LENGTH_LONG).show();
                        })).show())));

        programmes = text("", 15, false); programmes.setTextIsSelectable(true); add(content, programmes);
    }

    @Override protected void onStart() { super.onStart(); repo.listen(this); changed(); }
    @Override protected void onStop() { repo.unlisten(this); super.onStop(); }
    /**
     * Bumping generation here makes any programme callback still in flight ignore its result.
     */
    @Override protected void onDestroy() { generation++; super.onDestroy(); }

    private boolean valid() { return !isFinishing() && !isDestroyed() && repo.active != null && owner.equals(repo.active.id); }

    @Override public void changed() {
        // Nothing happens until the repository is ready; the listener registered in onStart brings
        // a later call.
        if (!repo.ready) return;
        // Another account became active, so this page's data no longer applies.
        if (!valid()) { finish(); return; }
        entry = id == null ? null : repo.find(owner, id);
        if (entry != null && !ParentalControl.allowed(this, owner, entry)) {
            pageTitle.setText(R.string.ui_message_9);
            programmes.setVisibility(View.INVISIBLE);
            // changed can run many times while the PIN dialog is open; the flag keeps this to one
            // prompt, and success runs changed again to show the page.
            if (!pinPending) {
                pinPending = true;
                ParentalControl.guard(this, owner, entry,
                        () -> { pinPending = false; changed(); },
                        () -> finish());
            }
            return;
        }
        programmes.setVisibility(View.VISIBLE);
        if (entry != null) pageTitle.setText(entry.name);
        // Without the loaded flag, every repository notification would restart both loads.
        if (!loaded) { loaded = true; loadSettings(); loadProgram(); }
    }

    private void loadSettings() {
        repo.guideSettings((result, error) -> {
            if (!valid()) return;
            this.settings = result;
            // updated 0 means no XMLTV download has completed, so the status mentions the Xtream
            // short guide instead of a timestamp.
            status.setText(error != null ? error : result.updated == 0
                    ? "XMLTV henüz yüklenmedi. Xtream kısa rehberi kullanılabilir."
                    : "Son güncelleme: " + DateFormat.getDateTimeInstance().format(new Date(result.updated)) + "\nSaatler cihazının saat diliminde gösterilir.");
        });
    }

    private void loadProgram() {
        if (entry == null) { programmes.setText(R.string.ui_message_10); return; }
        // Taking a new number here means a slower, earlier request cannot overwrite this one's
        // result.
        final int request = ++generation;
        programmes.setText(R.string.ui_message_11);
        repo.epg(entry, (result, error) -> { if (valid() && request == generation) programmes.setText(error != null ? error : result); });
    }

    private void configure() {
        // The dialog is filled from settings, so it waits until loadSettings has answered and no
        // download is running.
        if (settings == null || refreshing) { Toast.makeText(this, "Rehber ayarlarının yüklenmesini bekle.", Toast.LENGTH_SHORT).show(); return; }
        LinearLayout dialog = column(); dialog.setPadding(dp(20), dp(12), dp(20), dp(12));
        EditText url = new EditText(this); url.setText(settings.url); url.setHint("https://sunucu/rehber.xml veya .xml.gz");
        url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI); url.setSingleLine(true);
        // The URL may carry account credentials, since the Xtream fallback embeds the username and
        // password, so the field is left out of state saving and autofill.
        url.setSaveEnabled(false); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) url.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        add(dialog, url);
        add(dialog, text("Saat kaydırma (dakika, -840 ile +840). Saatler zaten cihazın saat dilimine çevrilir; yalnız sağlayıcı saati hatalıysa değiştir.", 13, false));
        final EditText offset = new EditText(this);
        offset.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        offset.setText(String.valueOf(settings.offset)); add(dialog, offset);
        AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle("XMLTV kaynağı").setView(dialog).setNegativeButton("Vazgeç", null)
                .setPositiveButton("Kaydet ve yükle", null).create();
        // FLAG_SECURE is added once the window exists after show, which keeps the dialog out of
        // screenshots.
        alert.show(); alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Replacing the positive button's listener after show lets validation errors keep the
        // dialog open instead of dismissing it.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String value = url.getText().toString().trim();
            int minutes;
            // Empty text, a lone minus sign or a value beyond int range all fail parsing here.
            try { minutes = Integer.parseInt(offset.getText().toString()); }
            catch (Exception error) { offset.setError("Dakika olarak sayı gir."); return; }
            if (!M3uParser.http(value)) { url.setError("Geçerli HTTP/HTTPS adresi gir."); return; }
            // Uses the same ±840-minute bound as EpgStore.update, checked here so the error
            // appears on the field.
            if (Math.abs((long) minutes) > 14 * 60) { offset.setError("En fazla ±840 dakika."); return; }
            Runnable save = () -> {
                alert.dismiss();
                download(value, minutes);
            };
            // A plain http address needs a second confirmation before the download starts.
            if (value.toLowerCase(Locale.ROOT).startsWith("http://"))
                new AlertDialog.Builder(this)
                        .setTitle("HTTP bağlantısı")
                        .setMessage("Bu XMLTV adresi şifreli bağlantı kullanmıyor. Adreste hesap bilgileri bulunabilir.")
                        .setNegativeButton("Vazgeç", null)
                        .setPositiveButton("Devam et", (d, w) -> save.run()).show();
            else save.run();
        });
    }

    /**
     * Without a url or a completed download, the settings dialog opens; otherwise the saved url
     * and offset are fetched again.
     */
    private void refresh() { if (refreshing) return; if (settings == null || settings.url.isEmpty()) configure(); else if (settings.updated == 0) configure(); else download(settings.url, settings.offset); }
    private void download(String url, int offset) {
        // The flag is set before the asynchronous call and cleared first thing in its callback.
        if (refreshing) return; refreshing = true; status.setText(R.string.ui_message_12);
        repo.updateGuide(url, offset, (result, error) -> {
            refreshing = false; if (!valid()) return; status.setText(error != null ? error : result);
            // After success, settings are reloaded for the new update time and the programme for
            // the new data.
            if (error == null) { loadSettings(); loadProgram(); }
        });
    }

    private void mapping() {
        // A channel is required for mapping, and mapping waits while a download runs.
        if (entry == null || refreshing) return;
        ParentalControl.admin(this, () -> repo.guideChannels((channels, error) -> {
        if (!valid()) return;
        // An empty or missing channel list means no XMLTV guide is stored yet.
        if (error != null || channels == null || channels.isEmpty()) { Toast.makeText(this, error == null ? "Önce XMLTV kaynağını yükle." : error, Toast.LENGTH_LONG).show(); return; }
        LinearLayout body = column(); EditText search = new EditText(this); search.setHint("XMLTV kanalı ara"); body.addView(search);
        ListView list = new ListView(this); body.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(320)));
        final List<String> ids = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels);
        list.setAdapter(adapter);
        // filter rebuilds ids and labels as parallel lists, always starting with the automatic
        // entry whose id is empty, which EpgStore.map treats as removing the override. A channel
        // matches when the query appears, ignoring case, in its name followed by its id: the query
        // "one" matches the name "BBC One" with the id "bbc1".
        Runnable filter = () -> {
            String query = search.getText().toString().toLowerCase(Locale.ROOT); ids.clear(); labels.clear();
            ids.add(""); labels.add("Otomatik eşleştir");
            for (Map.Entry<String, String> channel : channels.entrySet()) if ((channel.getValue() + " " + channel.getKey()).toLowerCase(Locale.ROOT).contains(query)) {
                ids.add(channel.getKey()); labels.add(channel.getValue() + " · " + channel.getKey());
            }
            adapter.notifyDataSetChanged();
        }; filter.run();
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { filter.run(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        AlertDialog alert = new AlertDialog.Builder(this).setTitle("Kanal eşleştirme").setView(body).setNegativeButton("Kapat", null).create();
        list.setOnItemClickListener((parent, v, position, itemId) -> {
            // position indexes ids because both lists are filled in the same order.
            repo.mapGuide(entry, ids.get(position), (done, failure) -> {
                if (!valid()) return;
                if (failure != null) Toast.makeText(this, failure, Toast.LENGTH_LONG).show();
                else loadProgram();
            });
            // The dialog closes at once; the result of the save arrives later through the
            // callback.
            alert.dismiss();
        }); alert.show();
        }));
    }
}
