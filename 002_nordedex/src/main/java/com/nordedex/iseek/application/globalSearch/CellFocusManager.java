/*
 * Tracks which of a set of action cells inside a Swing panel holds focus, and moves that focus on
 * keyboard steps, mouse hover and presses, filter changes and cell removal. registerCells rebuilds
 * the cell list by walking the panel tree and hooking mouse handlers onto each cell, then
 * reapplies the current filter to pick or restore a focused cell. Focus lives in focusIndex, an
 * index into cells, where -1 means none. Changes go through setFocusIndex, which notifies the old
 * and new cells and fires listeners only for keyboard-driven moves.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.publicapi.utilities.CallSoon;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

final class CellFocusManager {
    private final SimpleListenerManager listeners = new SimpleListenerManager();
    private final List<AbstractActionCell> cells = new ArrayList<>();
    /**
     * Last cell that gained focus; it is kept when focus is cleared, so restoreFocusedCell can
     * find the same cell object again after the list is rebuilt.
     */
    private AbstractActionCell focusedCell = null;
    private String filter = "";
    /**
     * Position of a focused cell that was removed, used as a fallback by restoreFocusedCell; -1
     * means none.
     */
    private int savedFocusIndex = -1;
    private int focusIndex = -1;
    /**
     * Starts true so mouse movement over cells is ignored until the callback scheduled in
     * suppressMouseBriefly clears it.
     */
    private boolean ignoringMouse = true;

    enum EventSource {
        KEYBOARD, MOUSE, INTERNAL
    }

    CellFocusManager() {
        suppressMouseBriefly();
    }

    private void suppressMouseBriefly() {
        ignoringMouse = true;
        // The flag is cleared later through CallSoon with a delay argument of 100, so hover events
        // that arrive right after construction or reset do not move focus.
        CallSoon.add(() -> ignoringMouse = false, 100, false);
    }

    // Listeners

    public void addListener(SimpleListener listener) {
        listeners.add(listener);
    }

    // Cell discovery

    public void addCell(AbstractActionCell cell) {
        cells.add(cell);
        MouseAdapter mouseAdapter = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // The index is looked up at event time because removals shift positions. Presses
                // are not gated by ignoringMouse, and the MOUSE source means listeners are not
                // fired.
                int index = cells.indexOf(cell);
                setFocusIndex(index, EventSource.MOUSE);
                cell.onExecute("mousePress");
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                // Entering a cell is handled like a move, so it is also suppressed while
                // ignoringMouse is set.
                mouseMoved(e);
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                if (ignoringMouse) {
                    return;
                }
                int index = cells.indexOf(cell);
                setFocusIndex(index, EventSource.MOUSE);
            }
        };
        cell.addMouseListener(mouseAdapter);
        cell.addMouseMotionListener(mouseAdapter);
    }

    private void focusFirstIfNone() {
        if (focusIndex < 0 && cells.size() > 0) {
            setFocusIndex(0, EventSource.INTERNAL);
        }
    }


    // Cleaning up

    public void reset() {
        suppressMouseBriefly();
        savedFocusIndex = -1;
        // Runs before the list is cleared so the old focused cell still gets onFocusLost;
        // focusedCell is left set for later restoring.
        setFocusIndex(-1, EventSource.INTERNAL);
        // Removes every mouse listener registered on each cell, including any not added by
        // addCell.
        cells.forEach(c -> Arrays.stream(c.getMouseListeners())
                .forEach(c::removeMouseListener));
        cells.clear();
    }

    // Focus and search

    public void focusNext(EventSource eventSource) {
        moveFocus(1, eventSource);
    }

    public void focusPrevious(EventSource eventSource) {
        moveFocus(-1, eventSource);
    }

    private void moveFocus(int step, EventSource eventSource) {
        if (cells.size() == 0) {
            return;
        }
        int currentIndex = focusIndex;
        int attempt = 0;
        do {
            // Gives up after size+1 steps without finding an executable cell and leaves focus
            // unchanged; at least one step is always taken.
            if (attempt > cells.size()) {
                return;
            }

            // Wraps at both ends: with 3 cells, index 2 plus 1 gives 0, and from no focus (-1) a
            // step of -1 gives -2, which wraps to 2.
            currentIndex += step;
            if (currentIndex >= cells.size()) {
                currentIndex = 0;
            }
            if (currentIndex < 0) {
                currentIndex = cells.size() - 1;
            }
            attempt++;
        } while(!cells.get(currentIndex).isExecutable());
        setFocusIndex(currentIndex, eventSource);
    }

    public void releaseFocus() {
        if (focusIndex >= 0 && focusIndex < cells.size()) {
            cells.get(focusIndex).onFocusLost();
        }
    }

    private void setFocusIndex(int index, EventSource eventSource) {
        // Negative indexes are accepted and clear focus; only indexes past the end throw.
        if (index >= cells.size()) {
            throw new IllegalArgumentException("Focus index out of range. Must not exceed " + cells.size() + ", got " + index);
        }
        // The old cell loses focus only when the index really changes, so setting the same index
        // again calls onFocusGained without a matching onFocusLost.
        if (index != focusIndex && focusIndex >= 0 && focusIndex < cells.size()) {
            cells.get(focusIndex).onFocusLost();
        }

        if (index >= 0) {
            cells.get(index).onFocusGained();
            focusedCell = cells.get(index);
        }

        focusIndex = index;
        // Only keyboard moves notify listeners; mouse and internal changes stay silent.
        if (eventSource == EventSource.KEYBOARD) {
            listeners.fire();
        }
    }

    public void setFilter(String newFilter) {
        // When the filter goes from empty to non-empty or back, the first cell is focused only if
        // none is focused. Otherwise the previous cell is restored, falling back to the first
        // cell.
        if ((newFilter.length() == 0 && filter.length() != 0) || (newFilter.length() != 0 && filter.length() == 0)) {
            // We've either cleared or started a new search - focus the first cell
            focusFirstIfNone();
        } else if (!restoreFocusedCell()) {
            focusFirstIfNone();
        }
        // Stored after the checks above, which compare against the previous filter.
        filter = newFilter;
    }

    private boolean restoreFocusedCell() {
        if (focusedCell != null) {
            if (cells.contains(focusedCell)) {
                setFocusIndex(cells.indexOf(focusedCell), EventSource.INTERNAL);
                return true;
            } else if (savedFocusIndex != -1 && cells.size() - 1 >= savedFocusIndex) {
                setFocusIndex(savedFocusIndex, EventSource.INTERNAL);
                return true;
            }
        }
        return false;

    }

    public void executeFocused() {
        if (focusIndex >= 0 && focusIndex < cells.size()) {
            cells.get(focusIndex).onExecute("keyPress");
        }
    }

    // Focus changes during search

    public Optional<AbstractActionCell> getFocusedCell() {
        return focusIndex < 0 ? Optional.empty() : Optional.of(cells.get(focusIndex));
    }

    public void removeCell(AbstractActionCell cell) {
        // indexOf returns -1 for a cell not in the list, so such a cell matches when nothing is
        // focused, and that path just clears focus again.
        if (cells.indexOf(cell) == focusIndex) {
            // When the focused cell was removed, save its place
            if (cells.size() > 0) {
                savedFocusIndex = focusIndex;
            }
            setFocusIndex(-1, EventSource.INTERNAL);
        } else if (cells.indexOf(cell) < focusIndex && cells.size() - 1 > 0) {
            focusIndex--;
        }
        cells.remove(cell);
    }

    // Handling dynamic content

    public void registerCells(Container panel) {
        // Resetting clears focus, so setFilter with the unchanged filter goes through
        // restoreFocusedCell and focuses the first cell if that fails.
        reset();
        collectCells(panel);
        setFilter(filter);
    }

    private void collectCells(Container panel) {
        for (Component component : panel.getComponents()) {
            // Recursion runs before the type check, so cells nested inside a cell are added ahead
            // of that cell.
            if (component instanceof Container) {
                collectCells((Container)component);
            }
            if (component instanceof AbstractActionCell) {
                addCell((AbstractActionCell)component);
            }
        }
    }
}
