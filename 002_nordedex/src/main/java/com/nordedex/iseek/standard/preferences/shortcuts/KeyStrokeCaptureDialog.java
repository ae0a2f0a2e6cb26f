/*
 * Shows a modal dialog holding a read-only text field that records the next key combination
 * pressed and returns it as a KeyStroke, or null when the dialog ends with Cancel. The field's key
 * listener checks each press, writes the stroke or an error into its text, and enables the OK
 * action only while a usable stroke is held. setOkAction must run before any key is handled,
 * because both the listener and the error path enable or disable that action. On OK, a stroke
 * already bound to a different action brings up a confirmation prompt that can keep the chooser
 * open.
 */
package com.nordedex.iseek.standard.preferences.shortcuts;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.application.MainMenuManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Map;

import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class KeyStrokeCaptureDialog {

    public static KeyStroke chooseKeyStroke(Component parent, final Map<KeyStroke, GeneiousActionOptions> alreadyInUse, final GeneiousActionOptions options) {
        final KeyStrokeCapturer capturer = new KeyStrokeCapturer(alreadyInUse);

        Dialogs.DialogAction okAction = new Dialogs.DialogAction("OK") {

            @Override
            public boolean performed(GDialog dialog) {
                KeyStroke keyStroke = capturer.getCurrentKeyStroke();
                GeneiousActionOptions previouslyAssignedOption = alreadyInUse.get(keyStroke);
                // Identifiers are compared so that choosing the shortcut this same action already
                // owns raises no prompt.
                if (previouslyAssignedOption != null && !options.getIdentifier().equals(previouslyAssignedOption.getIdentifier())) {
                    String action = "Continue";
                    Object result = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{action, "Cancel"}, "Shortcut Already Assigned", dialog, Dialogs.DialogIcon.INFORMATION),
                            "The shortcut " + GuiUtilities.getStringForKeyStroke(keyStroke) + " is already assigned to the action "
                                    + previouslyAssignedOption.getName() + ". If you choose to continue the shortcut will no longer be " +
                                    "assigned to the other action.");
                    // Returning false keeps the chooser open; any answer other than Continue,
                    // including closing the prompt, counts as a refusal.
                    if (!action.equals(result)) {
                        return false;
                    }
                }

                return true;
            }
        };

        // Starts with OK disabled, so the dialog cannot be confirmed until a valid stroke is
        // captured.
        capturer.setOkAction(okAction);
        Object result = Dialogs.showDialog(
                new Dialogs.DialogOptions(new Dialogs.DialogAction[]{okAction, Dialogs.CANCEL}, "Choose Shortcut Key", parent, Dialogs.DialogIcon.NO_ICON),
                capturer);
        // Any result other than Cancel returns whatever stroke the capturer currently holds.
        if(!Dialogs.CANCEL.equals(result)) {
            return capturer.getCurrentKeyStroke();
        }

        return null;
    }

    private static class KeyStrokeCapturer extends JTextField {

        /**
         * Stays null until a valid combination is pressed, and each rejected combination resets it
         * to null.
         */
        private KeyStroke currentKeyStroke = null;
        private Dialogs.DialogAction okAction;
        private static final String MENU_MASK_STRING = SystemUtilities.isMac() ? "\u2318" : "Ctrl";
        private final Map<KeyStroke, GeneiousActionOptions> alreadyInUse;

        private KeyStrokeCapturer(final Map<KeyStroke, GeneiousActionOptions> keyStrokesAlreadyInUse) {
            alreadyInUse = keyStrokesAlreadyInUse;
            setEditable(false);
            setForeground(Color.gray);
            setText("    Press desired key combination on keyboard             ");
            setSelectionColor(Color.white);
            setSelectedTextColor(UI.General.getAccentColor());

            addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    int keyCode = e.getKeyCode();
                    if (e.getKeyChar() == KeyEvent.CHAR_UNDEFINED && keyCode == KeyEvent.VK_UNDEFINED) {
                        return; //we can't detect this key.
                    } else if (e.getModifiers() == 0 && (keyCode == KeyEvent.VK_ESCAPE || keyCode == KeyEvent.VK_ENTER)) {
                        return;
                    } else if (keyCode == KeyEvent.VK_SHIFT || keyCode == KeyEvent.VK_CONTROL || keyCode == KeyEvent.VK_META || keyCode == KeyEvent.VK_ALT) {
                        return;
                    }
                    e.consume();

                    // getModifiers gives the old-style masks, which is what the SHIFT_MASK and
                    // ALT_MASK checks below compare against; Ctrl+S yields VK_S with CTRL_MASK.
                    KeyStroke keyStroke = KeyStroke.getKeyStroke(keyCode, e.getModifiers());
                    setText("    " + GuiUtilities.getStringForKeyStroke(keyStroke));

                    ISeekFrame mainFrame = (ISeekFrame) GuiUtilities.getMainFrame();
                    MainMenuManager menuHelper = mainFrame.getMenuHelper();

                    // function keys are accepted alone, anything else needs a modifier other than just shift
                    if ((e.getModifiers() != 0 && e.getModifiers() != KeyEvent.SHIFT_MASK) || (keyCode >= KeyEvent.VK_F1 && keyCode <= KeyEvent.VK_F12) || (keyCode >= KeyEvent.VK_F13 && keyCode <= KeyEvent.VK_F24)) {
                        // Alt alone with a key that is a main menu mnemonic is rejected, and the
                        // message names that menu.
                        if (e.getModifiers() == KeyEvent.ALT_MASK && menuHelper.getMenuNameForMnemonic(keyCode) != null) {
                            invalidShortcutPressed(" - can't use (assigned to " + menuHelper.getMenuNameForMnemonic(keyCode) + ")");
                        } else {
                            setForeground(UI.General.getAccentColor());
                            // A stroke already in use is still accepted here and only noted in the
                            // text; the conflict is confirmed when OK is pressed.
                            if (alreadyInUse.containsKey(keyStroke)) {
                                setText(getText() + " - currently assigned to " + alreadyInUse.get(keyStroke).getName());
                            }
                            currentKeyStroke = keyStroke;
                            okAction.setEnabled(true);
                        }
                    } else {
                        invalidShortcutPressed(" - shortcut too simple, hold " + MENU_MASK_STRING + " or similar");
                    }
                    // Moves the caret back to the start so long messages are shown from their
                    // beginning.
                    setCaretPosition(0);
                }
            });

            addHierarchyListener(new HierarchyListener() {
                @Override
                public void hierarchyChanged(HierarchyEvent e) {
                    // Focus is requested on every hierarchy change, such as being added to the
                    // dialog, so key presses reach the field without a click.
                    requestFocusInWindow();
                }
            });
        }

        public void setOkAction(Dialogs.DialogAction okAction) {
            this.okAction = okAction;
            okAction.setEnabled(false);
        }

        private void invalidShortcutPressed(String errorMessage) {
            // Red text with a null stroke and OK disabled marks the last press as unusable until a
            // valid one follows.
            setForeground(Color.red);
            setText(getText() + errorMessage);
            currentKeyStroke = null;
            okAction.setEnabled(false);
        }

        public KeyStroke getCurrentKeyStroke() {
            return currentKeyStroke;
        }
    }

}
