package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * A window for editing preferences: the component a subclass provides, with Restore Defaults, Apply, Cancel and
 * OK buttons. The window isn't modal, so the user can keep working while it is open.
 */
public abstract class PreferencesDialogBase {

    private static final Dimension MINIMUM_SIZE = new Dimension(640, 480);

    protected final Frame parentComponent;
    private final String title;
    protected JDialog dialog;

    protected PreferencesDialogBase(Frame parent, String title) {
        this.parentComponent = parent;
        this.title = title;
    }

    /**
     * @return the component showing the preferences
     */
    public abstract Component getPreferencesComponent();

    /**
     * Saves the preferences and closes the window.
     */
    public abstract void onOk();

    /**
     * Saves the preferences and keeps the window open.
     */
    public abstract void onApply();

    /**
     * Sets the preferences back to their defaults, after asking the user.
     */
    public abstract void restoreDefaults();

    /**
     * Creates the window. Called by {@link #open()} the first time.
     */
    public void initialiseDialog() {
        dialog = new JDialog(parentComponent, title, false);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        GPanel buttons = new GPanel(new BorderLayout());
        buttons.setBorder(new EmptyBorder(5, 5, 5, 5));
        GPanel leftButtons = new GPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        leftButtons.add(createButton("Restore Defaults", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                restoreDefaults();
            }
        }));
        GPanel rightButtons = new GPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        rightButtons.add(createButton("Apply", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onApply();
            }
        }));
        rightButtons.add(createButton("Cancel", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                closeDialog();
            }
        }));
        GButton okButton = createButton("OK", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onOk();
            }
        });
        rightButtons.add(okButton);
        buttons.add(leftButtons, BorderLayout.WEST);
        buttons.add(rightButtons, BorderLayout.EAST);

        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(getPreferencesComponent(), BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.getRootPane().setDefaultButton(okButton);
        dialog.pack();
        dialog.setSize(Math.max(MINIMUM_SIZE.width, dialog.getWidth()), Math.max(MINIMUM_SIZE.height, dialog.getHeight()));
        dialog.setLocationRelativeTo(parentComponent);
    }

    private static GButton createButton(String label, ActionListener listener) {
        GButton button = new GButton(label);
        button.addActionListener(listener);
        return button;
    }

    /**
     * Shows the window, creating it the first time.
     */
    public void open() {
        if (dialog == null) {
            initialiseDialog();
        }
        dialog.setVisible(true);
    }

    /**
     * @return the window, or null if it hasn't been opened
     */
    public JDialog getFrame() {
        return dialog;
    }

    /**
     * Closes the window without applying the changes shown.
     */
    protected void closeDialog() {
        if (dialog != null) {
            dialog.dispose();
        }
    }
}
