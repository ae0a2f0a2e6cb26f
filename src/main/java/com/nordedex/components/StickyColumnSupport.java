package com.nordedex.components;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Sticky columns: columns of a table that stay in view at its left while the rest of it scrolls sideways. They are
 * shown by a second table (a {@link FastTableSelector.LeftTable}) placed beside the main one by a
 * {@link FastTableSelector}.
 */
public final class StickyColumnSupport {

    private StickyColumnSupport() {
    }

    /**
     * A table that can have sticky columns: it makes the table that shows them.
     */
    public interface LeftTableProvider {

        /**
         * @return a new table for this table's sticky columns
         */
        FastTableSelector.LeftTable createLeftTable();
    }

    /**
     * Puts sticky columns in order: each column with settings goes at its position, and the others fill the
     * remaining places, in their given order, from {@code firstFreePosition} on.
     *
     * @param freeColumnNames   columns without settings, in the order they should appear
     * @param settings          columns with settings, by name
     * @param firstFreePosition the first position a column without settings may take
     * @return the names of all the columns, in order
     */
    static List<String> orderColumns(List<String> freeColumnNames, Map<String, FastTableSelector.StickyColumnSettings> settings, int firstFreePosition) {
        List<Map.Entry<String, FastTableSelector.StickyColumnSettings>> placed = new ArrayList<>(settings.entrySet());
        placed.sort(Comparator.comparingInt(entry -> entry.getValue().getPosition()));
        List<String> free = new ArrayList<>(freeColumnNames);
        free.removeAll(settings.keySet());
        List<String> ordered = new ArrayList<>();
        int placedIndex = 0;
        int freeIndex = 0;
        while (placedIndex < placed.size() || freeIndex < free.size()) {
            int position = ordered.size();
            boolean placedDue = placedIndex < placed.size() && placed.get(placedIndex).getValue().getPosition() <= position;
            boolean freeAllowed = freeIndex < free.size() && position >= firstFreePosition;
            if (placedDue || (!freeAllowed && placedIndex < placed.size())) {
                ordered.add(placed.get(placedIndex++).getKey());
            } else if (freeAllowed || freeIndex < free.size()) {
                ordered.add(free.get(freeIndex++));
            }
        }
        return ordered;
    }
}
