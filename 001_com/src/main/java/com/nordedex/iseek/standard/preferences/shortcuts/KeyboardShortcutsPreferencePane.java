/*
 * Lets the user view and reassign the keyboard shortcuts of every action that can have one, and
 * holds those changes as pending edits until apply() writes them back. buildContent() fills a
 * sorted list of actions, a toolbar of change, remove and restore actions, and key and mouse
 * bindings that trigger them. Those actions share two structures: the shortcutOverrides field and
 * a keystroke-to-action map built per call of buildContent(). Each edit keeps both in step, so
 * that one keystroke belongs to at most one action. promptForShortcut() is a static path that
 * captures one shortcut and applies it at once, without the pane.
 */
package com.nordedex.iseek.standard.preferences.shortcuts;

import com.nordedex.components.StyledListCellRenderer;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.documents.DocumentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.iseek.standard.preferences.PreferencePage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.AbstractListModel;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class KeyboardShortcutsPreferencePane implements PreferencePage {
    private final GPanel panel = new GPanel(new BorderLayout());
    /**
     * Pending edits keyed by action. A missing key means the action keeps its current shortcut,
     * and a key mapped to null means its shortcut was removed. Cleared on each buildContent()
     * call, so a rebuild discards unapplied edits.
     */
    private final Map<GeneiousActionOptions, KeyStroke> shortcutOverrides = new HashMap<GeneiousActionOptions, KeyStroke>();



    @Override
    public String getTitle() {
        return "Keyboard";
    }

    @Override
    public Component getComponent() {
        return panel;
    }

    @Override
    public Icon getIcon() {
        return null;
    }

    @Override
    public void buildContent() {
        panel.removeAll();
        // Rebuilding starts from an empty panel and no pending edits, so calling this again does
        // not stack components.
        shortcutOverrides.clear();
        java.util.List<GeneiousActionOptions> actionOptionsThatCanHaveAShortcut = DocumentUtilitiesImplementation.getMenuHelper().getActionOptionsThatCanHaveAShortcut();
        // Rows are ordered by String.compareTo on the toolbar name, which is case-sensitive:
        // "Zoom" sorts before "align".
        Collections.sort(actionOptionsThatCanHaveAShortcut, new Comparator<GeneiousActionOptions>() {

            public int compare(GeneiousActionOptions o1, GeneiousActionOptions o2) {
                return o1.getToolbarName().compareTo(o2.getToolbarName());
            }
        });
        final java.util.List<GeneiousActionOptions> allActionOptions = actionOptionsThatCanHaveAShortcut;
        // Built from the actions' current shortcuts. It is captured by the toolbar actions below,
        // and they keep it matching shortcutOverrides as edits are made.
        final Map<KeyStroke, GeneiousActionOptions> keyStrokesInUse = buildKeyStrokeMap(allActionOptions);
        ListModel model = new AbstractListModel() {
            public int getSize() {
                return allActionOptions.size();
            }

            public Object getElementAt(int index) {
                return allActionOptions.get(index);
            }
        };
        final JList list = new JList(model);
        // Without the pro licence the list is disabled and its rows are drawn gray.
        list.setEnabled(com.nordedex.geneious.publicapi.plugin.License.isProVersion());
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        StyledListCellRenderer renderer = new StyledListCellRenderer();
        renderer.setStyler(new StyledListCellRenderer.Styler() {
            public String getText(Object value) {
                GeneiousActionOptions option = ((GeneiousActionOptions)value);
                // The row text is the toolbar name, four spaces, and then the effective shortcut,
                // so pending edits show before apply().
                return option.getToolbarName() + "    " + GuiUtilities.getStringForKeyStroke(getEffectiveShortcut(option));
            }

            @Override
            public Color getColor(Object value) {
                if(!list.isEnabled()) {
                    return Color.gray;
                }
                GeneiousActionOptions option = ((GeneiousActionOptions)value);
                // Rows that have a shortcut use the accent colour, and rows without one use the
                // renderer's default colour.
                return (getEffectiveShortcut(option) == null ? super.getColor(value) : UI.General.getAccentColor());
            }
        });
        list.setCellRenderer(renderer);
        JScrollPane scrollPane = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        panel.add(scrollPane, BorderLayout.CENTER);



        GeneiousActionToolbar toolbar = new GeneiousActionToolbar(Preferences.userNodeForPackage(KeyboardShortcutsPreferencePane.class), true, true,  true);
        toolbar.setPopupEnabled(false);
        toolbar.setOpaque(true);
        toolbar.setLargeIconLabelHorizontal(true);
        final GeneiousAction action = new GeneiousAction("Change Shortcut", null, StandardIcons.edit.getIcons()) {
            public void actionPerformed(ActionEvent e) {
                if(list.getSelectedValue() != null) {
                    // The selected index lines up with allActionOptions because that same list
                    // backs the model.
                    GeneiousActionOptions actionOptions = allActionOptions.get(list.getSelectedIndex());
                    captureShortcut(actionOptions, keyStrokesInUse);
                    // refreshList re-fires the selection listener so the remove and restore
                    // buttons reflect the new shortcut.
                    refreshList(list);
                    list.repaint();
                }
            }
        };
        action.setEnabled(false);
        toolbar.addAction(action);
        final GeneiousAction removeAction = new GeneiousAction("Remove Shortcut", null, StandardIcons.delete.getIcons()) {
            public void actionPerformed(ActionEvent e) {
                if(list.getSelectedValue() != null) {
                    GeneiousActionOptions actionOptions = allActionOptions.get(list.getSelectedIndex());
                    // The two-argument remove frees the keystroke only if it still maps to this
                    // action, so a key already handed to another action stays with that action.
                    keyStrokesInUse.remove(getEffectiveShortcut(actionOptions), actionOptions);
                    shortcutOverrides.put(actionOptions, null);
                    list.repaint();
                    refreshList(list);
                }
            }
        };
        removeAction.setEnabled(false);
        toolbar.addAction(removeAction);
        toolbar.addAction(new GeneiousAction.Divider());
        final GeneiousAction restoreAction = new GeneiousAction("Restore Default", "Restore the default keyboard shortcut for the selected action", IconUtilities.getIconsFromPrefix("revert")) {
            public void actionPerformed(ActionEvent e) {
                if(list.getSelectedValue() != null) {
                    GeneiousActionOptions actionOptions = allActionOptions.get(list.getSelectedIndex());
                    // Frees the action's current keystroke before it takes its default. For
                    // example, A's default is Ctrl+K and its current key is Ctrl+J, while B holds
                    // Ctrl+K. Ctrl+J is freed, B's override becomes null, and Ctrl+K then maps to
                    // A.
                    keyStrokesInUse.remove(getEffectiveShortcut(actionOptions), actionOptions);
                    KeyStroke defaultShortcut = actionOptions.getDefaultShortcut();
                    GeneiousActionOptions defaultHolder = keyStrokesInUse.get(defaultShortcut);
                    if (defaultHolder != null && defaultHolder != actionOptions) {
                        shortcutOverrides.put(defaultHolder, null);
                    }
                    shortcutOverrides.put(actionOptions, defaultShortcut);
                    // This put replaces the displaced holder's entry for the default keystroke.
                    keyStrokesInUse.put(actionOptions.getDefaultShortcut(), actionOptions);
                    refreshList(list);
                }
            }
        };
        restoreAction.setEnabled(false);
        toolbar.addAction(restoreAction);
        toolbar.addAction(new GeneiousAction("Restore All Defaults", "Restore the default keyboard shortcuts for all actions", IconUtilities.getIconsFromPrefix("revertAll")) {
            public void actionPerformed(ActionEvent e) {
                // Every action's override is set to its default, including null defaults, so
                // actions with no default end with no shortcut. The map is rebuilt only from the
                // non-null defaults.
                keyStrokesInUse.clear();
                for(GeneiousActionOptions actionOptions : allActionOptions) {
                    KeyStroke defaultShortcut = actionOptions.getDefaultShortcut();
                    shortcutOverrides.put(actionOptions, defaultShortcut);
                    if(defaultShortcut != null) {
                        keyStrokesInUse.put(defaultShortcut, actionOptions);
                    }
                }
                refreshList(list);
                list.repaint();
            }
        });

        list.addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                // The change action is enabled by any selection event, while remove and restore
                // depend on the selected row. A cleared selection gives a null actionOptions, and
                // getEffectiveShortcut then returns null for it.
                action.setEnabled(true);
                GeneiousActionOptions actionOptions = null;
                if(list.getSelectedValue() != null) {
                    actionOptions = allActionOptions.get(list.getSelectedIndex());
                }
                KeyStroke currentShortcut = getEffectiveShortcut(actionOptions);
                removeAction.setEnabled(actionOptions != null && currentShortcut != null);
                // Restore is offered only when the effective shortcut differs from the action's
                // default.
                restoreAction.setEnabled(actionOptions != null && currentShortcut != actionOptions.getDefaultShortcut());
            }
        });


        InputMap listInputMap = list.getInputMap(JComponent.WHEN_FOCUSED);
        // Enter runs the change action, and both Delete and Backspace run the remove action. These
        // bindings apply only while the list has focus.
        listInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enterKey");
        list.getActionMap().put("enterKey", action);
        listInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "deleteKey");
        listInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "deleteKey");
        list.getActionMap().put("deleteKey", removeAction);

        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if(e.getClickCount() > 1) {
                    // A double click runs the change action. Its handler ignores the event, so
                    // null is passed.
                    action.actionPerformed(null);
                }
            }
        });

        panel.add(toolbar, BorderLayout.NORTH);



        // The unlicensed message sits below the list, under the same condition that disables the
        // list.
        if(!License.isProVersion()) {
            JLabel warning = new JLabel(ProductName.getUnlicensedMessage());
            warning.setHorizontalAlignment(SwingConstants.CENTER);
            warning.setFont(warning.getFont().deriveFont(Font.BOLD));
            panel.add(warning, BorderLayout.SOUTH);
        }
    }

    /**
     * If two actions report the same keystroke, the later one in the list overwrites the earlier
     * one in the map. Actions without a shortcut are left out.
     */
    private static Map<KeyStroke, GeneiousActionOptions> buildKeyStrokeMap(java.util.List<GeneiousActionOptions> actionOptionsThatCanHaveAShortcut) {
        Map<KeyStroke, GeneiousActionOptions> keyStrokesInUse = new HashMap<KeyStroke, GeneiousActionOptions>();
        for(GeneiousActionOptions action: actionOptionsThatCanHaveAShortcut) {
            if(action.getShortcut() != null) {
                keyStrokesInUse.put(action.getShortcut(), action);
            }
        }
        return keyStrokesInUse;
    }

    // Re-selecting the current row fires the selection listener so the toolbar actions update.
    private void refreshList(JList list) {
        int selectedIndex = list.getSelectedIndex();
        list.clearSelection();
        list.setSelectedIndex(selectedIndex);
    }

    /**
     * Runs the capture dialog and records the result as a pending edit. A null result, or the
     * keystroke already in effect, leaves all state unchanged.
     */
    private void captureShortcut(GeneiousActionOptions actionOptions, final Map<KeyStroke, GeneiousActionOptions> keyStrokesInUse) {
        KeyStroke shortcut = KeyStrokeCaptureDialog.captureKeyStroke(panel, keyStrokesInUse, actionOptions);
        if(shortcut == null) return;
        if(shortcut == getEffectiveShortcut(actionOptions)) return;
        GeneiousActionOptions existingAction = keyStrokesInUse.get(shortcut);
        if (existingAction != null) {
            // An action that already holds the captured keystroke loses its shortcut, and the put
            // further down moves the map entry to this action.
            shortcutOverrides.put(existingAction, null);
        }
        KeyStroke previousShortcut = getEffectiveShortcut(actionOptions);
        // The old keystroke is freed only while it still maps to this action, so an entry owned by
        // another action is not dropped.
        if (previousShortcut != null && keyStrokesInUse.get(previousShortcut) == actionOptions) {
            keyStrokesInUse.remove(previousShortcut);
        }
        keyStrokesInUse.put(shortcut, actionOptions);
        shortcutOverrides.put(actionOptions, shortcut);
    }

    /**
     * Pending edits take priority over the action's own shortcut. containsKey is used, not a null
     * check, so a pending removal (null) is honoured.
     */
    private KeyStroke getEffectiveShortcut(GeneiousActionOptions actionOptions) {
        if(actionOptions == null) return null;
        return shortcutOverrides.containsKey(actionOptions) ? shortcutOverrides.get(actionOptions) : actionOptions.getShortcut();
    }

    @Override
    public boolean apply() {
        // Each pending edit is passed to setOverrideShortcut on its action, including null for
        // removed shortcuts. Actions with no entry are not touched.
        for(Map.Entry<GeneiousActionOptions, KeyStroke> override : shortcutOverrides.entrySet()) {
            override.getKey().setOverrideShortcut(override.getValue());            
        }
        return true;
    }

    /**
     * Works outside the pane: it builds the keystroke map from live shortcuts and applies the
     * result at once through setOverrideShortcut, without going through shortcutOverrides.
     */
    public static void promptForShortcut(GeneiousActionOptions actionOptions) {
        Map<KeyStroke, GeneiousActionOptions> keyStrokesInUse = buildKeyStrokeMap(DocumentUtilitiesImplementation.getMenuHelper().getActionOptionsThatCanHaveAShortcut());
        KeyStroke shortcut = KeyStrokeCaptureDialog.captureKeyStroke(null, keyStrokesInUse, actionOptions);
        if(shortcut != null){
            GeneiousActionOptions existingAction = keyStrokesInUse.get(shortcut);
            if (existingAction != null) {
                // As in the pane, the previous holder of the keystroke has its shortcut cleared
                // before this action takes it.
                existingAction.setOverrideShortcut(null);
            }
            actionOptions.setOverrideShortcut(shortcut);
        }
    }
}
