/*
 * Preferences dialog that loads every registered page, shows the pages as tabs and applies
 * changes. OK and Apply both go through savePreferencesInBackground, which checks the pages and
 * saves plugins inside a DelayDialog. Then, through ThreadUtilities.invokeNowOrLater, it either
 * closes the dialog or rebuilds the tabs, notifies listeners, reloads the pages and offers a
 * restart when needed. Per-dialog listeners hear of every savePreferences call (window closing,
 * Escape, OK, restart). Static global listeners are notified after OK or Apply and after restoring
 * defaults.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.defaults.PreferenceDefaults;
import com.nordedex.geneious.common.GeneiousUtilities;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

/**
 * Represents the dialog that occurs when the user touches the preferences.
 */

public class PreferencesDialog extends PreferencesDialogBase {

    protected PreferenceTabbedPane tabs;

    private List<PreferencePage> pages;

    /**
     * Static and shared by every dialog; adding, removing and notifying are synchronized on the
     * class.
     */
    private static WeakReferenceList<SimpleListener> globalListeners = new WeakReferenceList<SimpleListener>();
    private List<SimpleListener> listeners = new ArrayList<SimpleListener>();

    public static synchronized void addGlobalListener(SimpleListener l) {
        globalListeners.add(l);
    }

    public static synchronized void removeGlobalListener(SimpleListener l) {
        globalListeners.remove(l);
    }

    static synchronized void notifyGlobalListeners() {
        for (SimpleListener l : globalListeners) {
            l.objectChanged();
        }
    }

    public void addListener(SimpleListener l) {
        listeners.add(l);
    }

    public void removeListener(SimpleListener l) {
        listeners.remove(l);
    }

    /**
     * Only stores the selected tab title and tells this dialog's listeners; the page settings
     * themselves are saved elsewhere.
     */
    final void savePreferences() {
        tabs.saveSelectedTab();
        for (SimpleListener l : listeners) {
            l.objectChanged();
        }
    }

    final void initialisePages() {
        // Reads the registry afresh each time, so plugin pages registered since the last call
        // appear. Settings are loaded before the tabs are built so each component shows the
        // current values.
        pages = PreferencePageRegistry.getPages();
        for (PreferencePage pane : pages) {
            pane.loadSettings();
        }
        if (tabs == null) {
            tabs = new PreferenceTabbedPane();
        }
        tabs.initialiseTabs(pages);
    }

    @Override
    public void initialiseDialog() {
        super.initialiseDialog();
        // Closing the window with its frame button still records the selected tab and notifies
        // listeners.
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent windowEvent) {
                savePreferences();
            }
        });
    }

    public void selectPane() {

        String title = null;
        for (PreferencePage PreferencePage : pages) {
            // If several pages are PluginsAndFeaturesPane, the last one's title is used; with
            // none, the selection does not change.
            if (PreferencePage instanceof PluginsAndFeaturesPane) {
                title = PreferencePage.getTitle();
            }
        }

        if (title != null) {
            tabs.setSelectedIndex(tabs.indexOfTab(title));
        }

    }
    

    public PreferencesDialog() {
        super(GuiUtilities.getMainFrame(), "Preferences");

        // Must run before any use of tabs, because initialisePages is what creates the pane.
        initialisePages();

        tabs.restoreSavedSelectedTab();
        
        tabs.getActionMap().put("escape_close", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                closeDialog();
            }
        });
        // Escape anywhere in the focused window goes through closeDialog, so it saves the same way
        // the close path does.
        tabs.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape_close");
        
    }

    @Override
    public void onOk() {
        savePreferencesInBackground(true);
    }

    @Override
    protected void closeDialog() {
        // Copies the proxy credentials and the save-password choice from ProxyUtilities into
        // ProxyPreferences before the dialog closes.
        ProxyPreferences.setProxyCredentials(ProxyUtilities.getProxyCredentials());
        ProxyPreferences.setSavePassword(ProxyUtilities.isSavePassword());

        savePreferences();

        super.closeDialog();
    }

    @Override
    public void onApply() {
        savePreferencesInBackground(false);
    }

    private void savePreferencesInBackground(final boolean closeWindow) {
        PluginsAndFeaturesPane commandLineOption = null;
        GeneralPreferencePane generalPane = null;
        boolean needToRestart = false;
        // Other pages are checked here: if any one of them is invalid, the whole save stops and
        // nothing is written. The general pane is only checked later, after plugins have been
        // saved. Any page that reports requiresRestart sets the restart flag.
        for (PreferencePage pane : pages) {
            if (pane instanceof PluginsAndFeaturesPane) {
                commandLineOption = (PluginsAndFeaturesPane) pane;
            } else if (pane instanceof GeneralPreferencePane) {
                generalPane = (GeneralPreferencePane) pane;
                if (generalPane.requiresRestart()) {
                    needToRestart = true;
                }
            } else {
                if (!pane.isValid()) return;
                if (pane.requiresRestart()) {
                    needToRestart = true;
                }
            }
        }
        final PluginsAndFeaturesPane finalCommandLineOption = commandLineOption;
        final GeneralPreferencePane finalGeneralPane = generalPane;
        final boolean finalNeedToRestart = needToRestart;
        Runnable saveTask = new Runnable() {
            public void run() {
                // Runs under the DelayDialog while "Saving preferences..." is shown; the rest is
                // handed on through invokeNowOrLater.
                finalCommandLineOption.savePlugins();

                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        // An invalid general pane stops here, after the plugins have been saved
                        // but before the dialog is closed or reloaded.
                        if (!finalGeneralPane.isValid()) return;
                        if (closeWindow) {
                            savePreferences();
                            dialog.dispose();
                        }
                        else {
                            //re load the page on refresh
                            int previouslySelectedTabIndex = tabs.getSelectedIndex();
                            // For Apply, the pages are rebuilt and the old tab index is restored
                            // only if it still exists; for example, index 5 with only 4 tabs keeps
                            // the default selection.
                            initialisePages();
                            if (previouslySelectedTabIndex < tabs.getTabCount()) {
                                tabs.setSelectedIndex(previouslySelectedTabIndex);
                            }
                        }

                        notifyGlobalListeners();
                        applyChanges();
                        if (finalNeedToRestart) {
                            // After OK the dialog has been disposed, so the restart prompt gets no
                            // parent; after Apply it is parented to the still-open dialog.
                            JDialog parentForRestartDialog = closeWindow ? null : dialog;
                            promptRestart(parentForRestartDialog, closeWindow);
                        }
                    }
                });
            }
        };

        // The root pane's parent is the dialog window holding the tabs, which becomes the owner of
        // the progress dialog; the cast requires it to be a Dialog.
        Dialog parentDialog = (Dialog) SwingUtilities.getRootPane(getPreferencesComponent()).getParent();
        new DelayDialog(parentDialog, saveTask, "Saving preferences...", false);
    }

    public void promptRestart(final Component parentForRestartDialog, final boolean dialogClosed) {
        // Asks later on the event thread. On yes, prepareForShutdown must succeed, and a
        // still-open dialog is saved and disposed first. A distribution build then restarts, while
        // other runs only shut down.
        SwingUtilities.invokeLater(() -> {
            boolean confirmed = Dialogs.showYesNoDialog("Changes you made require Geneious to restart. Would you like to restart now?" + (ProductName.isRelease() ? "" : "\n(Dev Only: This will only shutdown Geneious when running from IntelliJ)"), "Restart Geneious", parentForRestartDialog, Dialogs.DialogIcon.QUESTION);
            if (confirmed) {
                if (GeneiousUtilities.prepareForShutdown()) {
                    if (!dialogClosed) {
                        savePreferences();
                        dialog.dispose();
                    }
                    if (PrivateApiUtilities.isRunningFromADistribution()) {
                        GeneiousUtilities.restart();
                    } else {
                        GeneiousUtilities.shutdown();
                    }
                } else {
                    Dialogs.showMessageDialog("Could not shutdown Geneious, please shutdown manually.");
                }
            }
        });
    }

    /**
     * Reloads the settings of each PreferencePage and notifies the global listeners.
     * @return always true
     */
    public boolean applyChanges() {
        boolean aChangeIsInvalid = false;
        // Reloading every page discards any unsaved edits in the open tabs and shows the stored
        // values.
        for (PreferencePage pane : pages) {
            pane.loadSettings();

        }
        tabs.repaint();
        notifyGlobalListeners();
        return !aChangeIsInvalid;
    }

    @Override
    public void restoreDefaults() {
        Logs.fine("requesting restore default");
        if (!Dialogs.showYesNoDialog("Are you sure you want to reset all preferences to defaults?\n" +
                "This includes restoring window positions and sizes to their original values.\n" +
                "Some preferences may require restarting " + ProductName.getName() + " to take effect.", "Restore default preferences",
                parentComponent, Dialogs.DialogIcon.WARNING)) {
            return;
        }
        // After resetting all stored defaults, only the first PreferencesPanel in page order is
        // asked to restore its own defaults, because the loop stops there.
        PreferenceDefaults.restoreAll();

        for(PreferencePage page : pages) {
          if(page instanceof PreferencesPanel) {
              ((PreferencesPanel)page).restoreDefaults();
              break;
          }
        }

        // Reloads every page so the tabs show the restored values, and notifies global listeners.
        applyChanges();
    }

    /**
     * Returns the actual preferences component on this dialog.
     * @return The preferences component.
     */
    @Override
    public Component getPreferencesComponent() {
        // Returns the tabbed pane, whose root pane is used to find the dialog window that owns the
        // save progress dialog.
        return tabs;
    }
}
