package com.nordedex.components;

import com.nordedex.geneious.laf.LookAndFeelUtilities;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import java.awt.BorderLayout;
import java.io.File;

/**
 * A text field holding a file or folder path, with a button that lets the user choose the file or folder instead
 * of typing it.
 */
public class FileSelectionPanel extends GPanel {

    private final GTextField pathField = new GTextField(30);
    private final JButton chooseButton = new GButton("Choose...");
    private final SimpleListenerManager filenameChangeListeners = new SimpleListenerManager();
    private final int fileSelectionMode;
    private final String chooserTitle;

    /**
     * @param path              the path shown at first
     * @param fileSelectionMode {@link JFileChooser#FILES_ONLY}, {@link JFileChooser#DIRECTORIES_ONLY} or
     *                          {@link JFileChooser#FILES_AND_DIRECTORIES}
     * @param chooserTitle      title of the window in which the user chooses
     */
    private FileSelectionPanel(String path, int fileSelectionMode, String chooserTitle) {
        super(new BorderLayout(LookAndFeelUtilities.getStandardGap(), 0));
        this.fileSelectionMode = fileSelectionMode;
        this.chooserTitle = chooserTitle;
        pathField.setText(path);
        pathField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                filenameChangeListeners.fire();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                filenameChangeListeners.fire();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                filenameChangeListeners.fire();
            }
        });
        chooseButton.addActionListener(e -> choose());
        add(pathField, BorderLayout.CENTER);
        add(chooseButton, BorderLayout.EAST);
    }

    /**
     * @param path the folder shown at first
     * @return a panel for choosing the folder that holds the program's data
     */
    public static FileSelectionPanel forDataDirectory(String path) {
        return new FileSelectionPanel(path, JFileChooser.DIRECTORIES_ONLY, "Choose Data Storage Location");
    }

    /**
     * @return the path, as shown in the field
     */
    public String getText() {
        return pathField.getText();
    }

    /**
     * Sets the text of the button that opens the chooser.
     */
    public void setButtonText(String text) {
        chooseButton.setText(text);
    }

    /**
     * Adds a listener told whenever the path changes, whether typed or chosen.
     */
    public void addFilenameChangeListener(SimpleListener listener) {
        filenameChangeListeners.add(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        pathField.setEnabled(enabled);
        chooseButton.setEnabled(enabled);
    }

    /**
     * Lets the user choose the file or folder, starting at the current path (or the nearest folder above it that
     * exists).
     */
    private void choose() {
        File start = new File(getText().trim());
        while (start != null && !start.exists()) {
            start = start.getParentFile();
        }
        JFileChooser chooser = new JFileChooser(start);
        chooser.setFileSelectionMode(fileSelectionMode);
        chooser.setDialogTitle(chooserTitle);
        if (start != null && start.isDirectory() && fileSelectionMode == JFileChooser.DIRECTORIES_ONLY) {
            chooser.setSelectedFile(start);
        }
        if (chooser.showDialog(this, "Choose") == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
            pathField.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }
}
