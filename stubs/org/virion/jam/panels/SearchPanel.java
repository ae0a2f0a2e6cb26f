// Stand-in for org.virion.jam.panels.SearchPanel from JAM, the Swing application framework
// (not served by Maven Central or Debian under this package). Written from this program's callers only.
package org.virion.jam.panels;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A search field: a search icon, the text field and a button that clears it. Listeners are told when the text
 * asks for a search ({@link SearchPanelListener#searchStarted}) or for none, once it is empty
 * ({@link SearchPanelListener#searchStopped}). Escape clears the text; pressed in an empty field it tells the
 * escape listeners instead.
 */
public class SearchPanel extends JPanel {
    private final JTextField searchTextField;
    private final JButton clearButton;
    private final boolean searchAsYouType;
    private final boolean alwaysShowClearButton;
    private final List<SearchPanelListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Runnable> escapePressedWhenEmptyListeners = new CopyOnWriteArrayList<>();

    /**
     * @param emptyText             shown greyed in the field while it is empty
     * @param searchMenu            shown when the search icon is clicked, or null for none
     * @param searchAsYouType       true to tell the listeners after each edit, false only when Enter is pressed
     * @param alwaysShowClearButton true to show the clear button also while the field is empty
     * @param shortcutText          shown greyed at the right of the empty field (e.g. the keyboard shortcut), may be empty
     * @param searchIcon            the icon at the left of the field
     * @param clearIcon             the icon of the clear button
     * @param clearRolloverIcon     the icon of the clear button under the mouse
     */
    public SearchPanel(final String emptyText, final JPopupMenu searchMenu, boolean searchAsYouType, boolean alwaysShowClearButton,
                       final String shortcutText, Icon searchIcon, Icon clearIcon, Icon clearRolloverIcon) {
        super(new BorderLayout(2, 0));
        this.searchAsYouType = searchAsYouType;
        this.alwaysShowClearButton = alwaysShowClearButton;

        searchTextField = new JTextField(12) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                if (getDocument().getLength() == 0) {
                    paintHints(this, g, emptyText, shortcutText);
                }
            }
        };
        searchTextField.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

        JLabel searchIconLabel = new JLabel(searchIcon);
        if (searchMenu != null) {
            searchIconLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    searchMenu.show(e.getComponent(), 0, e.getComponent().getHeight());
                }
            });
        }

        clearButton = new JButton(clearIcon);
        clearButton.setRolloverIcon(clearRolloverIcon);
        clearButton.setRolloverEnabled(true);
        clearButton.setBorder(BorderFactory.createEmptyBorder());
        clearButton.setContentAreaFilled(false);
        clearButton.setFocusable(false);
        clearButton.setToolTipText("Clear");
        clearButton.addActionListener(e -> {
            clearSearchText();
            searchTextField.requestFocusInWindow();
        });

        searchTextField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                textChanged();
            }

            public void removeUpdate(DocumentEvent e) {
                textChanged();
            }

            public void changedUpdate(DocumentEvent e) {
                textChanged();
            }
        });
        searchTextField.addActionListener(e -> tellListeners());
        searchTextField.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "searchPanelEscape");
        searchTextField.getActionMap().put("searchPanelEscape", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (getSearchText().isEmpty()) {
                    for (Runnable listener : escapePressedWhenEmptyListeners) {
                        listener.run();
                    }
                } else {
                    clearSearchText();
                }
            }
        });

        setBorder(BorderFactory.createCompoundBorder(UIManager.getBorder("TextField.border"), BorderFactory.createEmptyBorder(0, 2, 0, 2)));
        setBackground(searchTextField.getBackground());
        add(searchIconLabel, BorderLayout.WEST);
        add(searchTextField, BorderLayout.CENTER);
        add(clearButton, BorderLayout.EAST);
        clearButton.setVisible(alwaysShowClearButton);
    }

    private static void paintHints(JTextField field, Graphics g, String leftText, String rightText) {
        Insets insets = field.getInsets();
        FontMetrics metrics = g.getFontMetrics(field.getFont());
        int baseline = insets.top + (field.getHeight() - insets.top - insets.bottom + metrics.getAscent() - metrics.getDescent()) / 2;
        g.setColor(Color.GRAY);
        if (leftText != null && !leftText.isEmpty()) {
            g.drawString(leftText, insets.left, baseline);
        }
        if (rightText != null && !rightText.isEmpty()) {
            g.drawString(rightText, field.getWidth() - insets.right - metrics.stringWidth(rightText), baseline);
        }
    }

    private void textChanged() {
        clearButton.setVisible(alwaysShowClearButton || !getSearchText().isEmpty());
        if (searchAsYouType) {
            tellListeners();
        }
    }

    private void tellListeners() {
        String text = getSearchText();
        for (SearchPanelListener listener : listeners) {
            if (text.isEmpty()) {
                listener.searchStopped();
            } else {
                listener.searchStarted(text);
            }
        }
    }

    public void addSearchPanelListener(SearchPanelListener listener) {
        listeners.add(listener);
    }

    /**
     * @param listener run when Escape is pressed in the field while it is empty
     */
    public void addEscapePressedWhenEmptyListener(Runnable listener) {
        escapePressedWhenEmptyListeners.add(listener);
    }

    public JTextField getSearchTextField() {
        return searchTextField;
    }

    public String getSearchText() {
        return searchTextField.getText();
    }

    /**
     * Puts the text in the field and tells the listeners about it.
     */
    public void setSearchText(String text) {
        searchTextField.setText(text);
        if (!searchAsYouType) {
            tellListeners();
        }
    }

    /**
     * Empties the field and tells the listeners that the search stopped.
     */
    public void clearSearchText() {
        setSearchText("");
    }

    @Override
    public boolean requestFocusInWindow() {
        return searchTextField.requestFocusInWindow();
    }

    @Override
    public boolean hasFocus() {
        return searchTextField.hasFocus();
    }
}
