package com.nordedex.components;

import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.Logs;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * A text field that remembers what was searched for in it. Each field belongs to a named history, kept in the
 * preferences and shared by all fields of that name. While the user types, the earlier searches that contain
 * the typed text are offered in a popup list; the arrow keys and Enter or a click choose one. An empty field
 * shows a grey hint of what to enter.
 */
public class HistorySearchField extends GTextField {

    /** How many searches each history keeps; the oldest are dropped. */
    private static final int MAXIMUM_HISTORY_SIZE = 50;
    /** How many matching searches the popup lists at most. */
    private static final int MAXIMUM_POPUP_ROWS = 10;
    private static final String HISTORY_NODE = "searchFieldHistory";

    private final String historyName;
    private final String placeholder;
    private final DefaultListModel<String> matchesModel = new DefaultListModel<>();
    private final JList<String> matchesList = new JList<>(matchesModel);
    private final JPopupMenu popup = new JPopupMenu();
    private boolean popupEnabled = true;
    /** True while the text is set from the popup, so that does not open the popup again. */
    private boolean choosing = false;

    /**
     * @param historyName name of the history this field shares with others of that name
     * @param placeholder hint shown while the field is empty and unfocused; may be empty
     */
    public HistorySearchField(String historyName, String placeholder) {
        this.historyName = historyName;
        this.placeholder = placeholder;

        matchesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        matchesList.setFocusable(false);
        matchesList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int index = matchesList.locationToIndex(e.getPoint());
                if (index >= 0) {
                    choose(matchesModel.get(index));
                }
            }
        });
        JScrollPane scrollPane = new JScrollPane(matchesList);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setFocusable(false);
        scrollPane.getVerticalScrollBar().setFocusable(false);
        popup.setFocusable(false);
        popup.setBorder(BorderFactory.createLineBorder(UI.General.getBorderDarkColor()));
        popup.add(scrollPane);

        getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                textChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                textChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                textChanged();
            }
        });
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                popupKeyPressed(e);
            }
        });
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                repaint();
            }

            @Override
            public void focusLost(FocusEvent e) {
                popup.setVisible(false);
                repaint();
            }
        });
    }

    /**
     * Adds a search to this field's history.
     */
    public void saveDictionaryWord(String word) {
        saveDictionaryWord(historyName, word);
    }

    /**
     * Adds a search to a history, as the most recent one. Blank searches are not kept.
     *
     * @param historyName the history's name
     * @param word        the search
     */
    public static void saveDictionaryWord(String historyName, String word) {
        if (word == null || word.trim().isEmpty()) {
            return;
        }
        String search = word.trim();
        if (search.length() > Preferences.MAX_VALUE_LENGTH) {
            return;
        }
        List<String> history = loadHistory(historyName);
        history.remove(search);
        history.add(0, search);
        while (history.size() > MAXIMUM_HISTORY_SIZE) {
            history.remove(history.size() - 1);
        }
        Preferences node = historyNode(historyName);
        try {
            node.clear();
        } catch (BackingStoreException e) {
            Logs.warning("Could not replace the search history " + historyName + ": " + e.getMessage());
            return;
        }
        for (int i = 0; i < history.size(); i++) {
            node.put(Integer.toString(i), history.get(i));
        }
    }

    /**
     * Forgets the searches of every history.
     */
    public static void clearHistory() {
        Preferences root = Preferences.userNodeForPackage(HistorySearchField.class).node(HISTORY_NODE);
        try {
            for (String name : root.childrenNames()) {
                root.node(name).removeNode();
            }
            root.flush();
        } catch (BackingStoreException e) {
            Logs.warning("Could not clear the search history: " + e.getMessage());
        }
    }

    private static Preferences historyNode(String historyName) {
        return Preferences.userNodeForPackage(HistorySearchField.class).node(HISTORY_NODE).node(historyName);
    }

    /**
     * @return the searches of a history, most recent first
     */
    private static List<String> loadHistory(String historyName) {
        Preferences node = historyNode(historyName);
        List<String> history = new ArrayList<>();
        for (int i = 0; i < MAXIMUM_HISTORY_SIZE; i++) {
            String search = node.get(Integer.toString(i), null);
            if (search == null) {
                break;
            }
            history.add(search);
        }
        return history;
    }

    /**
     * Allows or prevents the popup of earlier searches; preventing it hides it.
     */
    public void setPopupEnabled(boolean enabled) {
        popupEnabled = enabled;
        if (!enabled) {
            popup.setVisible(false);
        }
    }

    /**
     * Enables or disables the field, and sets the tooltip that explains why.
     *
     * @param toolTip the tooltip; null for none
     */
    public void setEnabled(boolean enabled, String toolTip) {
        setEnabled(enabled);
        setToolTipText(toolTip);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (!enabled) {
            popup.setVisible(false);
        }
    }

    private void textChanged() {
        if (choosing) {
            return;
        }
        SwingUtilities.invokeLater(this::updatePopup);
    }

    /**
     * Lists the earlier searches that contain the text typed so far, or hides the list when there are none.
     */
    private void updatePopup() {
        String typed = getText().trim().toLowerCase(Locale.ROOT);
        if (!popupEnabled || !isEnabled() || !isShowing() || !hasFocus() || typed.isEmpty()) {
            popup.setVisible(false);
            return;
        }
        matchesModel.clear();
        for (String search : loadHistory(historyName)) {
            if (matchesModel.size() >= MAXIMUM_POPUP_ROWS) {
                break;
            }
            String candidate = search.toLowerCase(Locale.ROOT);
            if (candidate.contains(typed) && !candidate.equals(typed)) {
                matchesModel.addElement(search);
            }
        }
        if (matchesModel.isEmpty()) {
            popup.setVisible(false);
            return;
        }
        matchesList.clearSelection();
        matchesList.setVisibleRowCount(matchesModel.size());
        popup.setPopupSize(getWidth(), matchesList.getPreferredScrollableViewportSize().height + 2);
        if (popup.isVisible()) {
            popup.revalidate();
            popup.pack();
            popup.setPopupSize(getWidth(), matchesList.getPreferredScrollableViewportSize().height + 2);
        } else {
            popup.show(this, 0, getHeight());
        }
    }

    private void popupKeyPressed(KeyEvent e) {
        if (!popup.isVisible()) {
            return;
        }
        int selected = matchesList.getSelectedIndex();
        switch (e.getKeyCode()) {
            case KeyEvent.VK_DOWN:
                matchesList.setSelectedIndex(Math.min(matchesModel.size() - 1, selected + 1));
                matchesList.ensureIndexIsVisible(matchesList.getSelectedIndex());
                e.consume();
                break;
            case KeyEvent.VK_UP:
                if (selected <= 0) {
                    matchesList.clearSelection();
                } else {
                    matchesList.setSelectedIndex(selected - 1);
                    matchesList.ensureIndexIsVisible(selected - 1);
                }
                e.consume();
                break;
            case KeyEvent.VK_ENTER:
                if (selected >= 0) {
                    choose(matchesModel.get(selected));
                    e.consume();
                } else {
                    popup.setVisible(false);
                }
                break;
            case KeyEvent.VK_ESCAPE:
                popup.setVisible(false);
                e.consume();
                break;
            default:
                break;
        }
    }

    private void choose(String search) {
        choosing = true;
        try {
            setText(search);
        } finally {
            choosing = false;
        }
        popup.setVisible(false);
        requestFocusInWindow();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (placeholder == null || placeholder.isEmpty() || !getText().isEmpty() || hasFocus()) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setColor(UI.General.getTextStatusColor());
            g2.setFont(getFont());
            Insets insets = getInsets();
            int baseline = insets.top + (getHeight() - insets.top - insets.bottom - g2.getFontMetrics().getHeight()) / 2
                    + g2.getFontMetrics().getAscent();
            g2.drawString(placeholder, insets.left + 2, baseline);
        } finally {
            g2.dispose();
        }
    }
}
