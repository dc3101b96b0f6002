/*
 * Shows one catalog entry of one account: poster, metadata, a favourite toggle, play or resume
 * buttons and, for series, a season picker with an episode list. The entry comes from the "owner"
 * and "id" extras. The page listens to AppRepository between onStart and onStop. changed()
 * resolves the entry, enforces parental control and starts one detail load. load() fetches through
 * repo.details using a request ticket. draw() rebuilds the header and episode rows on every call,
 * and play() records history before opening PlayerActivity.
 */
package com.welnodor.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class DetailActivity extends NeonPage
        implements AppRepository.Listener {
    private AppRepository repo;
    /**
     * season survives recreation through the saved state. loadMessage keeps the last status so
     * that redraws from changed() still show it.
     */
    private String owner, id, season = "", loadMessage = "";
    private MediaEntry entry;
    private SourceClient.Detail detail;
    private final List<MediaEntry> visible = new ArrayList<>();
    private ListView list;
    private LinearLayout header;
    private EpisodeAdapter adapter;
    /**
     * loading blocks overlapping detail requests, pinPending allows only one PIN prompt at a time,
     * and initiated limits the automatic load to once per instance.
     */
    private boolean loading = false, pinPending = false, initiated = false;
    /**
     * Every load takes a new ticket, and callbacks carrying an older ticket are ignored.
     */
    private int request = 0;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        owner = getIntent().getStringExtra("owner"); id = getIntent().getStringExtra("id");
        // When an extra is missing the activity finishes with repo left null, which is why onStart
        // and onStop check it.
        if (owner == null || id == null) { finish(); return; }
        if (saved != null) season = saved.getString("season", "");
        repo = ((ExpressApplication) getApplication()).repository;
        setup("İçerik bilgisi"); list = new ListView(this); list.setDividerHeight(dp(1));
        header = column(); header.setPadding(dp(20), dp(8), dp(20), dp(12));
        // The header is a non-selectable header view, so list positions are offset by the header
        // count; the click handler subtracts it.
        list.addHeaderView(header, null, false); adapter = new EpisodeAdapter();
        list.setAdapter(adapter); list.setOnItemClickListener((parent, view, position, row) -> {
            int index = position - list.getHeaderViewsCount();
            if (index >= 0 && index < visible.size()) play(visible.get(index), false);
        });
        page.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    @Override protected void onStart() {
        super.onStart();
        // Calling changed() right away renders the current state, because updates made while
        // stopped were not received.
        if (repo != null) { repo.listen(this); changed(); }
    }
    @Override protected void onStop() { if (repo != null) repo.unlisten(this); super.onStop(); }
    /**
     * Bumping the ticket makes any pending details callback ignore its result after destruction.
     */
    @Override protected void onDestroy() { request++; super.onDestroy(); }
    @Override protected void onSaveInstanceState(Bundle out) {
        out.putString("season", season); super.onSaveInstanceState(out);
    }

    @Override public void changed() {
        if (!repo.ready || isFinishing()) return;
        // The page closes if the active account is no longer the owner.
        if (repo.active == null || !owner.equals(repo.active.id)) { finish(); return; }
        if (entry == null) entry = repo.find(owner, id);
        if (entry == null) {
            header.removeAllViews();
            add(header, text("İçerik bulunamadı. Listeye dönüp yeniden seç.", 15, false));
            return;
        }
        // When the entry is blocked, the list is hidden and a PIN prompt is raised only once.
        // Success clears the flag and reruns changed(), and cancelling finishes the page.
        if (!ParentalControl.allowed(this, owner, entry)) {
            pageTitle.setText(R.string.ui_message_8); list.setVisibility(View.INVISIBLE);
            if (!pinPending) {
                pinPending = true;
                ParentalControl.guard(this, owner, entry, () -> {
                    pinPending = false; changed();
                }, this::finish);
            }
            return;
        }
        list.setVisibility(View.VISIBLE);
        // The first pass draws with no message and starts the load; later passes redraw with the
        // last stored message.
        if (!initiated) { initiated = true; draw(""); load(); }
        else draw(loadMessage);
    }

    private void load() {
        if (loading || entry == null) return; loading = true; int ticket = ++request;
        draw("Bilgiler yükleniyor…");
        repo.details(owner, entry, (loaded, error) -> {
            if (ticket != request || isFinishing() || isDestroyed()) return;
            // A null error becomes "", which hides both the status text and the retry button.
            loading = false; detail = loaded; draw(error == null ? "" : error);
        });
    }

    private void draw(String message) {
        // Stored before the early returns, so the message is kept even when nothing is drawn.
        loadMessage = message;
        if (isFinishing() || isDestroyed() || repo.active == null || !owner.equals(repo.active.id))
            return;
        // Checked again because draw also runs from the load callback and the season dialog.
        if (!ParentalControl.allowed(this, owner, entry)) {
            pageTitle.setText(R.string.ui_message_8);
            list.setVisibility(View.INVISIBLE);
            return;
        }
        header.removeAllViews(); pageTitle.setText(entry.name);
        ImageView poster = new ImageView(this); poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setBackgroundColor(0xFF122B45);
        header.addView(poster, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(235)));
        // Shows the entry logo until details arrive, then the detail poster.
        ArtworkLoader.show(detail == null ? entry.logo : detail.poster, poster);
        add(header, text(entry.name, 25, true));
        String meta = entry.group == null || entry.group.trim().isEmpty() ? "Genel" : entry.group;
        if (detail != null) {
            // Empty fields are skipped. A group "Drama" with year "2020" and only genre "Film"
            // filled gives "Drama · 2020 · Film".
            for (String item : new String[]{detail.year, detail.duration, detail.genre,
                    detail.rating.isEmpty() ? "" : "Puan: " + detail.rating}) {
                if (!item.isEmpty()) meta += " · " + item;
            }
        }
        add(header, text(meta, 13, false));
        add(header, button(repo.favorite(entry) ? "♥ Favorilerden çıkar" : "♡ Favorilere ekle", () -> {
            if (repo.active != null && owner.equals(repo.active.id)) repo.toggleFavorite(entry);
        }));
        if (!message.isEmpty()) {
            add(header, text(message, 14, false));
            // While a load runs, loading is true, so the "loading" message appears without a retry
            // button.
            if (!loading) add(header, button("Bilgileri yeniden yükle", this::load));
        }
        if (!entry.series()) {
            AppRepository.History saved = repo.history(owner, entry);
            // Resume is offered after more than 10 s watched when the duration is unknown or more
            // than 15 s remain. With a duration of 3,600,000 ms, a position of 60,000 resumes, but
            // 3,590,000 does not (the limit is 3,585,000).
            boolean resume = saved != null && saved.position > 10_000L
                    && (saved.duration <= 0L || saved.position < saved.duration - 15_000L);
            add(header, button(resume ? "Kaldığın yerden devam et" : "İzle",
                    () -> play(entry, false)));
            if (resume) add(header, button("Baştan izle", () -> play(entry, true)));
        }
        add(header, text(detail != null && !detail.plot.isEmpty() ? detail.plot
                : "Sağlayıcı bu içerik için açıklama göndermedi.", 15, false));
        if (detail != null) {
            if (!detail.director.isEmpty()) add(header,
                    text("Yönetmen: " + detail.director, 13, false));
            if (!detail.cast.isEmpty()) add(header, text("Oyuncular: " + detail.cast, 13, false));
        }
        visible.clear();
        if (entry.series() && detail != null) {
            LinkedHashSet<String> seasons = new LinkedHashSet<>();
            for (MediaEntry episode : detail.episodes) seasons.add(episode.group);
            // A season that no longer exists falls back to the first one in episode order, or ""
            // when there are no episodes.
            if (!seasons.contains(season)) season = seasons.isEmpty() ? "" : seasons.iterator().next();
            add(header, button(season + " ▾", () -> {
                String[] names = seasons.toArray(new String[0]);
                new AlertDialog.Builder(this).setTitle("Sezon seç").setItems(names,
                        (dialog, index) -> { season = names[index]; draw(""); }).show();
            }));
            // episode.group holds the season name here, so it drives both the picker and the
            // filter.
            for (MediaEntry episode : detail.episodes) if (episode.group.equals(season)) visible.add(episode);
            add(header, text(visible.size() + " bölüm", 14, true));
        }
        adapter.notifyDataSetChanged();
    }

    private void play(MediaEntry selected, boolean fromBeginning) {
        // Taps are ignored while the repository is busy.
        if (repo.busy) return;
        ParentalControl.guard(this, owner, selected, () -> {
            AppRepository.History saved = repo.history(owner, selected);
            // Choosing "from the beginning", or having no history, stores position 0. A known
            // duration is kept.
            repo.remember(owner, selected, fromBeginning || saved == null ? 0L : saved.position,
                    saved == null ? 0L : saved.duration);
            Intent intent = new Intent(this, PlayerActivity.class)
                    .putExtra("owner", owner).putExtra("id", selected.id)
                    .putExtra("fromStart", fromBeginning);
            // From a series page the seriesId is this entry's id. Otherwise it is the selected
            // item's parentSeriesId, when that is not empty.
            if (entry.series()) intent.putExtra("seriesId", entry.id);
            else if (!selected.parentSeriesId.isEmpty()) intent.putExtra("seriesId", selected.parentSeriesId);
            startActivity(intent);
        });
    }

    private final class EpisodeAdapter extends BaseAdapter {
        @Override public int getCount() { return visible.size(); }
        @Override public Object getItem(int position) { return visible.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View old, ViewGroup parent) {
            // Reuses the recycled view only when it is a TextView.
            TextView row = old instanceof TextView ? (TextView) old : text("", 15, false);
            row.setPadding(dp(20), dp(18), dp(20), dp(18)); MediaEntry episode = visible.get(position);
            AppRepository.History saved = repo.history(owner, episode);
            // Minutes are floored from milliseconds, so 150,000 ms shows as 2.
            row.setText(saved != null && saved.position > 10_000L
                    ? getString(R.string.episode_resume, episode.name, saved.position / 60_000L)
                    : getString(R.string.episode_name, episode.name));
            row.setMinHeight(dp(64)); return row;
        }
    }
}
