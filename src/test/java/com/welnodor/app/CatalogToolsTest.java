/*
 * Checks CatalogTools without Android: folding text for search, counting groups, and selecting
 * with a query, a group, a sort mode and favourite ids. The fixed catalog mixes a capital İ, a
 * leading Ç, a lowercase name, and groups that are empty or a single space.
 */
package com.welnodor.app;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class CatalogToolsTest {
    private static MediaEntry entry(String id, String name, String group) {
        return new MediaEntry(id, name, "live", "http://h/" + id, group, "", "", Collections.emptyMap());
    }

    private static List<String> names(List<MediaEntry> entries) {
        List<String> names = new ArrayList<>();
        for (MediaEntry entry : entries) names.add(entry.name);
        return names;
    }

    private final List<MediaEntry> catalog = List.of(entry("1", "Çay Saati", "Belgesel"),
            entry("2", "İSTANBUL", ""), entry("3", "ankara", " "), entry("4", "Bahar", "Belgesel"));

    @Test public void searchKeyFoldsTurkishCaseAndMarks() {
        assertEquals("istanbul", CatalogTools.searchKey("İSTANBUL"));
        assertEquals("istanbul", CatalogTools.searchKey("Istanbul "));
        assertEquals("cay saati", CatalogTools.searchKey("Çay Saati"));
        assertEquals(List.of("İSTANBUL"), names(CatalogTools.select(catalog, "istanbul", "Tümü", 0, Set.of())));
        assertEquals(List.of("Çay Saati", "Bahar"), names(CatalogTools.select(catalog, "belgesel", "Tümü", 0, Set.of())));
    }

    @Test public void emptyGroupsCountAndFilterAsGenel() {
        Map<String, Integer> counts = CatalogTools.groupCounts(catalog);
        // The empty and the blank group both count under "Genel", giving 2, and selecting "Genel"
        // returns those two entries in catalog order.
        assertEquals(List.of("Belgesel", "Genel"), new ArrayList<>(counts.keySet()));
        assertEquals(Integer.valueOf(2), counts.get("Genel"));
        assertEquals(List.of("İSTANBUL", "ankara"), names(CatalogTools.select(catalog, "", "Genel", 0, Set.of())));
    }

    @Test public void fourSortModesWithFavouritesFirst() {
        assertEquals(List.of("Çay Saati", "İSTANBUL", "ankara", "Bahar"), names(CatalogTools.select(catalog, "", "Tümü", 0, Set.of())));
        // Mode 0 keeps catalog order. Mode 1 sorts folded names upward, so "Çay Saati" falls
        // between "Bahar" and "İSTANBUL", and mode 2 gives the reverse.
        assertEquals(List.of("ankara", "Bahar", "Çay Saati", "İSTANBUL"), names(CatalogTools.select(catalog, "", "Tümü", 1, Set.of())));
        assertEquals(List.of("İSTANBUL", "Çay Saati", "Bahar", "ankara"), names(CatalogTools.select(catalog, "", "Tümü", 2, Set.of())));
        // With ids 2 and 4 as favourites, mode 3 lists "Bahar" and "İSTANBUL" first, and each part
        // is in folded alphabetical order.
        assertEquals(List.of("Bahar", "İSTANBUL", "ankara", "Çay Saati"), names(CatalogTools.select(catalog, "", "Tümü", 3, Set.of("2", "4"))));
    }
}
