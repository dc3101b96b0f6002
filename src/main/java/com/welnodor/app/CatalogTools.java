/*
 * Filtering, counting and ordering helpers for media lists that use Turkish locale rules.
 * searchKey folds text into lowercase keys without accents. groupCounts tallies entries per group
 * in collated order, and select filters by category and query, then sorts. Both loops check for
 * thread interruption every 256 entries and return an empty result, so a cancelled background run
 * ends early.
 */
package com.welnodor.app;

import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class CatalogTools {
    static String searchKey(String value) {
        // Turkish lowercasing maps "I" to "ı", which is then folded to "i". NFD splits off
        // accents, which are then removed. For example, "IŞIK" becomes "ışık", then "işik", then
        // "isik".
        String lower = value.toLowerCase(new Locale("tr")).replace('ı', 'i');
        String decomposed = Normalizer.normalize(lower, Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}+", "").trim();
    }

    static Map<String, Integer> groupCounts(List<MediaEntry> source) {
        Map<String, Integer> counts = new HashMap<>();
        int index = 0;
        for (MediaEntry entry : source) {
            // (index & 255) == 0 holds at indexes 0, 256, 512 and so on.
            if ((index++ & 255) == 0 && Thread.currentThread().isInterrupted())
                return Collections.emptyMap();
            // A null or blank group is counted under "Genel", the same rule select uses.
            String group = entry.group == null || entry.group.trim().isEmpty()
                    ? "Genel" : entry.group;
            counts.put(group, Compat.getOrDefault(counts, group, 0) + 1);
        }
        Collator collator = Collator.getInstance(new Locale("tr"));
        // PRIMARY strength ignores case and accent differences when ordering.
        collator.setStrength(Collator.PRIMARY);
        List<String> names = new ArrayList<>(counts.keySet());
        Compat.sort(names, collator);
        Map<String, Integer> ordered = new LinkedHashMap<>();
        for (String name : names) ordered.put(name, counts.get(name));
        return ordered;
    }

    static List<MediaEntry> select(List<MediaEntry> source, String query,
                                   String category, int sortMode,
                                   Set<String> favorites) {
        // The query goes through searchKey so it can be matched with contains against
        // entry.searchText.
        String search = searchKey(query);
        List<MediaEntry> selected = new ArrayList<>();
        int index = 0;
        for (MediaEntry entry : source) {
            if ((index++ & 255) == 0 && Thread.currentThread().isInterrupted())
                return Collections.emptyList();
            String group = entry.group == null || entry.group.trim().isEmpty()
                    ? "Genel" : entry.group;
            // "Tümü" matches every category.
            boolean inCategory = category.equals("Tümü") || category.equals(group);
            if (inCategory && (search.isEmpty() || entry.searchText.contains(search)))
                selected.add(entry);
        }
        // Mode 0, and any value other than 1–3, keeps the source order.
        if (sortMode == 0) return selected;
        Collator collator = Collator.getInstance(new Locale("tr"));
        collator.setStrength(Collator.PRIMARY);
        Comparator<MediaEntry> byName = (a, b) -> collator.compare(a.name, b.name);
        if (sortMode == 1) Compat.sort(selected, byName);
        else if (sortMode == 2) Compat.sort(selected, (a, b) -> byName.compare(b, a));
        else if (sortMode == 3) Compat.sort(selected, (a, b) -> {
            // af is true for non-favourites, so favourites sort first (0 before 1), and ties are
            // ordered by name.
            boolean af = !favorites.contains(a.id), bf = !favorites.contains(b.id);
            return af == bf ? byName.compare(a, b) : Integer.compare(af ? 1 : 0, bf ? 1 : 0);
        });
        return selected;
    }
}
