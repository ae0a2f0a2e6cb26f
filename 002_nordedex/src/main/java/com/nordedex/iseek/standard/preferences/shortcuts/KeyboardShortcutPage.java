/*
 * Shows a preferences page that lists every action able to take a keyboard shortcut, sorted by
 * toolbar name, and lets the user change, remove or restore shortcuts. Edits are staged in a map
 * from action to keystroke, and every display and enablement check reads an action's shortcut
 * through that map before the action's own value. Nothing is written to the actions until isValid
 * copies each staged entry into setOverrideShortcut. A second map from keystroke to action,
 * rebuilt on each loadSettings, records which keystroke is taken, so giving a keystroke to one
 * action strips it from its former holder. The static chooseShortcut does the same capture and
 * reassignment directly on the actions, without staging.
 */
package com.nordedex.iseek.standard.preferences.shortcuts;

import com.nordedex.components.ListItemRenderer;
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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class KeyboardShortcutPage implements PreferencePage {

    private final GPanel panel = new GPanel(new BorderLayout(0, 0));
    /**
     * Staged edits not yet applied. A key mapped to null means the shortcut is removed, which
     * differs from an absent key (no edit, so the action's current shortcut still applies);
     * getEffectiveShortcut tells them apart with containsKey.
     */
    private final Map<GeneiousActionOptions, KeyStroke> pendingShortcuts = new HashMap<GeneiousActionOptions, KeyStroke>();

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
    public void loadSettings() {
        // loadSettings may run again on the same page, so the old components and any unapplied
        // edits are dropped before rebuilding.
        panel.removeAll();
        pendingShortcuts.clear();

        List<GeneiousActionOptions> actionOptionsThatCanHaveAShortcutTmp = DocumentUtilitiesImplementation.getMenuHelper().getActionOptionsThatCanHaveAShortcut();
        // Sorts the returned list in place; the list model below indexes straight into it, so a
        // selected index maps to the same element in allActionOptions.
        Collections.sort(actionOptionsThatCanHaveAShortcutTmp, new Comparator<GeneiousActionOptions>() {
            public int compare(GeneiousActionOptions o1, GeneiousActionOptions o2) {
                return o1.getToolbarName().compareTo(o2.getToolbarName());
            }
        });
        final List<GeneiousActionOptions> allActionOptions = actionOptionsThatCanHaveAShortcutTmp;
        // Built from current shortcuts only, which is correct here because the staged map was just
        // cleared; each handler below then keeps this map in step with its staged edits.
        final Map<KeyStroke, GeneiousActionOptions> keyStrokesInUse = buildShortcutMap(allActionOptions);

        ListModel listModel = new AbstractListModel() {
            @Override
            public int getSize() {
                return allActionOptions.size();
            }

            @Override
            public Object getElementAt(int index) {
                return allActionOptions.get(index);
            }
        };
        final JList list = new JList(listModel);
        list.setEnabled(License.isProVersion());
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        ListItemRenderer renderer = new ListItemRenderer();
        renderer.setItemFormatter(new ListItemRenderer.ItemFormatter() {
            public String getText(Object value) {
                GeneiousActionOptions actionToRender = (GeneiousActionOptions) value;
                // Uses the effective shortcut, so staged edits show in the list before they are
                // applied.
                return actionToRender.getToolbarName() + "    " + GuiUtilities.getStringForKeyStroke(getEffectiveShortcut(actionToRender));
            }

            @Override
            public Color getTextColor(Object value) {
                if(!list.isEnabled()) {
                    return Color.gray;
                }
                GeneiousActionOptions actionToRender = (GeneiousActionOptions) value;
                // Actions with an effective shortcut are drawn in the accent colour, those without
                // in the renderer's default colour.
                return getEffectiveShortcut(actionToRender) == null ? super.getTextColor(value) : UI.General.getAccentColor();
            }
        });
        list.setCellRenderer(renderer);

        JScrollPane scrollPane = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        panel.add(scrollPane, BorderLayout.CENTER);

        GeneiousActionToolbar toolbar = new GeneiousActionToolbar(Preferences.userNodeForPackage(KeyboardShortcutPage.class), true, true, true);
        toolbar.setPopupEnabled(false);
        toolbar.setOpaque(true);
        toolbar.setLargeIconLabelHorizontal(true);

        final GeneiousAction action = new GeneiousAction(
                "Change Shortcut", null, StandardIcons.edit.getIcons()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(list.getSelectedValue() != null) {
                    // The selected index is used on allActionOptions, which is the same list the
                    // model serves.
                    GeneiousActionOptions actionOptions = allActionOptions.get(list.getSelectedIndex());
                    applyCapturedShortcut(actionOptions, keyStrokesInUse);
                    // Re-fires the selection listener so Remove and Restore are enabled to match
                    // the newly assigned shortcut.
                    refreshSelection(list);
                    list.repaint();
                }
            }
        };
        action.setEnabled(false);
        toolbar.addAction(action);

        final GeneiousAction removeAction = new GeneiousAction("Remove Shortcut", null, StandardIcons.delete.getIcons()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(list.getSelectedValue() != null) {
                    GeneiousActionOptions actionOptions = allActionOptions.get(list.getSelectedIndex());
                    // Frees the keystroke in the in-use map so it can be given to another action,
                    // then stages null for this action.
                    keyStrokesInUse.remove(getEffectiveShortcut(actionOptions));
                    pendingShortcuts.put(actionOptions, null);
                    list.repaint();
                    refreshSelection(list);
                }
            }
        };
        removeAction.setEnabled(false);
        toolbar.addAction(removeAction);

        toolbar.addAction(new GeneiousAction.Divider());

        final GeneiousAction restoreAction = new GeneiousAction(
                "Restore Default", "Restore the default keyboard shortcut for the selected action", IconUtilities.getIconsFromPrefix("revert")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(list.getSelectedValue() != null) {
                    GeneiousActionOptions actionOptions = allActionOptions.get(list.getSelectedIndex());
                    keyStrokesInUse.remove(getEffectiveShortcut(actionOptions));
                    // If another action holds this action's default keystroke, its shortcut is
                    // staged as removed. For example, if the default is Ctrl+K and action B holds
                    // Ctrl+K, B is staged to null, this action to Ctrl+K, and the map then sends
                    // Ctrl+K to this action.
                    GeneiousActionOptions defaultHolder = keyStrokesInUse.get(actionOptions.getDefaultShortcut());
                    if (defaultHolder != null && defaultHolder != actionOptions) {
                        pendingShortcuts.put(defaultHolder, null);
                    }
                    pendingShortcuts.put(actionOptions, actionOptions.getDefaultShortcut());
                    keyStrokesInUse.put(actionOptions.getDefaultShortcut(), actionOptions);

                    refreshSelection(list);
                }
            }
        };
        restoreAction.setEnabled(false);
        toolbar.addAction(restoreAction);

        toolbar.addAction(new GeneiousAction(
                "Restore All Defaults", "Restore the default keyboard shortcuts for all actions", IconUtilities.getIconsFromPrefix("revertAll")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Rebuilds the in-use map from defaults alone. Every action is staged, including
                // actions with no default, whose null entry removes their shortcut.
                keyStrokesInUse.clear();

                for (GeneiousActionOptions actionOptions : allActionOptions) {
                    KeyStroke defaultShortcut = actionOptions.getDefaultShortcut();
                    pendingShortcuts.put(actionOptions, defaultShortcut);

                    if(defaultShortcut != null) {
                        keyStrokesInUse.put(defaultShortcut, actionOptions);
                    }
                }
                refreshSelection(list);
                list.repaint();
            }
        });

        list.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Change Shortcut stays enabled after any selection change; its handler checks for
                // a selection itself.
                action.setEnabled(true);
                GeneiousActionOptions actionOptions = null;
                if(list.getSelectedValue() != null) {
                    actionOptions = allActionOptions.get(list.getSelectedIndex());
                }

                KeyStroke effectiveShortcut = getEffectiveShortcut(actionOptions);

                removeAction.setEnabled(actionOptions != null && effectiveShortcut != null);
                // Restore is offered only when the effective shortcut is not the default object,
                // compared by reference.
                restoreAction.setEnabled(actionOptions != null && effectiveShortcut != actionOptions.getDefaultShortcut());
            }
        });
        // While the list has focus, Enter runs Change Shortcut, and Delete or Backspace run Remove
        // Shortcut.
        InputMap inputMap = list.getInputMap(JComponent.WHEN_FOCUSED);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enterKey");
        list.getActionMap().put("enterKey", action);

        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "deleteKey");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "deleteKey");
        list.getActionMap().put("deleteKey", removeAction);

        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if(e.getClickCount() > 1) {
                    // The event is passed as null; the handler does not read it and acts only if
                    // an item is selected.
                    action.actionPerformed(null);
                }
            }
        });

        panel.add(toolbar, BorderLayout.NORTH);

        // Without a pro licence the list above is disabled and drawn grey, and this label is added
        // at the bottom.
        if(!License.isProVersion()) {
            JLabel upgradeLabel = new JLabel(ProductName.getUnlicensedMessage());
            upgradeLabel.setHorizontalAlignment(JLabel.CENTER);
            upgradeLabel.setFont(upgradeLabel.getFont().deriveFont(Font.BOLD));
            panel.add(upgradeLabel, BorderLayout.SOUTH);
        }
    }

    /**
     * Maps each non-null current shortcut to its action. If two actions share a keystroke, the one
     * later in list order wins.
     */
    private static Map<KeyStroke, GeneiousActionOptions> buildShortcutMap(List<GeneiousActionOptions> allActionOptions) {
        Map<KeyStroke, GeneiousActionOptions> keyStrokesInUse = new HashMap<KeyStroke, GeneiousActionOptions>();
        for (GeneiousActionOptions actionOptions : allActionOptions) {
            if(actionOptions.getShortcut() != null) {
                keyStrokesInUse.put(actionOptions.getShortcut(), actionOptions);
            }
        }
        return keyStrokesInUse;
    }

    /**
     * Clearing and then re-selecting the same index makes the list fire valueChanged, so the
     * toolbar enablement is recomputed even though the selection did not move.
     */
    private void refreshSelection(JList list) {
        int index = list.getSelectedIndex();
        list.clearSelection();
        list.setSelectedIndex(index);
    }

    private void applyCapturedShortcut(GeneiousActionOptions actionOptions, Map<KeyStroke, GeneiousActionOptions> keyStrokesInUse) {
        // The dialog receives the in-use map and the target action; a null result is treated as no
        // change.
        KeyStroke keyStroke = KeyStrokeCaptureDialog.chooseKeyStroke(panel, keyStrokesInUse, actionOptions);
        // A keystroke that is the same object as the current effective one is skipped, so no edit
        // is staged.
        if (keyStroke != null && keyStroke != getEffectiveShortcut(actionOptions)) {

            // Frees the old keystroke, then strips the new one from its previous holder. For
            // example, if A has Ctrl+1 and B has Ctrl+2 and A is given Ctrl+2, then Ctrl+1 is
            // dropped, B is staged to null, and Ctrl+2 maps to A.
            keyStrokesInUse.remove(getEffectiveShortcut(actionOptions));
            GeneiousActionOptions previouslyAssignedOption = keyStrokesInUse.get(keyStroke);
            if (previouslyAssignedOption != null) {
                pendingShortcuts.put(previouslyAssignedOption, null);
            }

            keyStrokesInUse.put(keyStroke, actionOptions);
            pendingShortcuts.put(actionOptions, keyStroke);
        }
    }

    /**
     * A staged value wins, even a staged null; otherwise the action's current shortcut is used. A
     * null action gives null, which lets the selection listener call this with no selection.
     */
    private KeyStroke getEffectiveShortcut(GeneiousActionOptions actionOptions) {
        if(actionOptions == null) {
            return null;
        }
        if(pendingShortcuts.containsKey(actionOptions)) {
            return pendingShortcuts.get(actionOptions);
        }
        return actionOptions.getShortcut();
    }

    @Override
    public boolean isValid() {
        // Applies every staged edit and always reports success. The staged map is not cleared
        // here; loadSettings clears it.
        for (Map.Entry<GeneiousActionOptions, KeyStroke> entry : pendingShortcuts.entrySet()) {
            entry.getKey().setOverrideShortcut(entry.getValue());
        }
        return true;
    }

    /**
     * Works outside the page: reads current shortcuts, shows the dialog with no parent, and writes
     * the override at once. If the chosen keystroke already belongs to this same action, it is
     * cleared and then set again.
     */
    public static void chooseShortcut(GeneiousActionOptions actionOptions) {
        List<GeneiousActionOptions> allActionOptions = DocumentUtilitiesImplementation.getMenuHelper().getActionOptionsThatCanHaveAShortcut();
        Map<KeyStroke, GeneiousActionOptions> allShortcuts = buildShortcutMap(allActionOptions);

        KeyStroke chosenKeyStroke = KeyStrokeCaptureDialog.chooseKeyStroke(null, allShortcuts, actionOptions);
        if(chosenKeyStroke != null) {
            GeneiousActionOptions alreadyAssigned = allShortcuts.get(chosenKeyStroke);
            if(alreadyAssigned != null) {
                alreadyAssigned.setOverrideShortcut(null);
            }
            actionOptions.setOverrideShortcut(chosenKeyStroke);
        }

    }
    
}
