/*
 * Returns the episode just before or after the one with the given id, or null.
 */
package com.welnodor.app;

import java.util.List;

/** Finds the neighbouring episode in an episode list. */
final class EpisodeNavigation {
    static MediaEntry adjacent(List<MediaEntry> episodes, String currentId, int direction) {
        if (direction != -1 && direction != 1) return null;
        for (int index = 0; index < episodes.size(); index++) {
            if (episodes.get(index).id.equals(currentId)) {
                int target = index + direction;
                // With direction -1 at index 0, target is -1, so the result is null.
                return target >= 0 && target < episodes.size() ? episodes.get(target) : null;
            }
        }
        return null;
    }
}
