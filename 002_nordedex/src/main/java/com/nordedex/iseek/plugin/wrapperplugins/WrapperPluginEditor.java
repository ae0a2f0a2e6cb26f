/*
 * Runs a modal three-step wizard that creates or edits a wrapper plugin's data. The constructor
 * builds a fresh WrapperPluginData from any template's XML. showDialog lays out a step header, a
 * page area and a button bar, sizes the dialog to the largest page, and blocks until a button
 * hides it. goToStep swaps in the page for a step and attaches the shared pageListener, so each
 * page change runs checkButtons, which allows Next and OK only while the page reports no error.
 * The static lastStep lets an edit dialog reopen on the page last viewed.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.utilities.ColorUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

public class WrapperPluginEditor {
    private WrapperPluginData pluginData;
    private int step = 1;
    /** This is the number of steps. So a value of 5  means there are 5 steps (1 through 5) */
    private int totalSteps = 3;

    private ButtonsPanel buttonsPanel;
    private JPanel pagePanel;
    private StepPanel stepPanel;
    private String name;
    private final WrapperPluginManager manager;

    public WrapperPluginEditor(WrapperPluginManager manager, WrapperPluginData templateData) {
        this.manager = manager;
        try {
            // Edits go to a new object rebuilt from the template's executable directory and XML
            // rather than to the template itself. With no template, a blank object is used, and
            // its empty name later selects create mode.
            pluginData = templateData != null ? new WrapperPluginData(templateData.getExecutableDirectory(), templateData.toXml()) : new WrapperPluginData();
            // The name is captured before any edits and is handed to page 1 on every visit.
            name = pluginData.getName();
        } catch (DocumentOperationException e) {
            // The checked DocumentOperationException is rethrown unchecked, so a template that
            // cannot be rebuilt aborts construction.
            throw new RuntimeException(e);
        }
    }


    /** Static so it keeps track of what the last page you were on was even between different instances of this class */
    private static int lastStep = 1;

    /** Shows the dialog and returns whether the user pressed OK */
    public boolean showDialog() {
        JPanel topLevelPanel = new JPanel(new BorderLayout());
        stepPanel = new StepPanel(totalSteps);
        pagePanel = new JPanel();
        pagePanel.setBorder(new EmptyBorder(5, 10, 5, 10));

        // An empty name means create mode, which always starts at step 1 and labels the OK button
        // "Done".
        boolean isCreate = pluginData.getName().isEmpty();
        String title = isCreate ? "Create New Wrapper Plugin" : "Edit " + pluginData.getName();
        final GDialog dialog = new GDialog(Dialogs.getCurrentModalDialog(), title, new Dimension(1000, 700));
        buttonsPanel = new ButtonsPanel(isCreate, dialog);
        topLevelPanel.add(buttonsPanel, BorderLayout.SOUTH);
        topLevelPanel.add(stepPanel, BorderLayout.NORTH);
        topLevelPanel.add(pagePanel, BorderLayout.CENTER);
        // This is read before the sizing loop because every goToStep call overwrites lastStep.
        int startStep = isCreate ? 1 : lastStep;

        dialog.getContentPane().add(topLevelPanel, BorderLayout.CENTER);
        dialog.setModal(true);

        // The stepPanel, pagePanel and buttonsPanel must all exist before this call, since
        // goToStep updates each of them.
        goToStep(1);
        dialog.pack();

        // Walk through all the pages so we know the maximum size dialog we need
        int maxWidth = 0;
        int maxHeight = 0;
        // Each page is shown and packed in turn, keeping the largest width and height. For
        // example, pages packing to 600x400, 800x350 and 700x500 give 800x500, or 860x500 in
        // create mode. This replaces the 1000x700 size passed to the GDialog.
        for (int i = 1; i <= totalSteps; i++) {
            goToStep(i);
            dialog.pack();
            maxHeight = Math.max(maxHeight, dialog.getHeight());
            maxWidth = Math.max(maxWidth, dialog.getWidth());
        }
        int extra = isCreate ? 60 : 0;
        dialog.setSize(new Dimension(maxWidth + extra, maxHeight));
        goToStep(startStep);
        
        dialog.getRootPane().putClientProperty("allowAsParent", "true");
        dialog.setLocationRelativeTo(dialog.getOwner());
        dialog.setResizable(true);
        // Because the dialog is modal, this blocks until OK, Done or Cancel hides it. Closing it
        // any other way leaves okPressed false.
        dialog.setVisible(true);
        return buttonsPanel.isOkPressed();
    }

    public WrapperPluginData getPluginData() {
        return pluginData;
    }

    /**
     * Holds the accent-coloured header that shows "Step n of max".
     */
    private static class StepPanel extends JPanel {
        int maxSteps;
        private GLabel label = new GLabel();
        private StepPanel(int maxSteps) {
            this.maxSteps = maxSteps;
            label.setFont(label.getFont().deriveFont(12f).deriveFont(Font.BOLD));
            label.setHorizontalAlignment(SwingConstants.CENTER);
            setForeground(ColorUtilities.getReadableTextColor(UI.General.getAccentColor()));
            setBackground(UI.General.getAccentColor());
            setLayout(new BorderLayout());
            add(label, BorderLayout.CENTER);
            setStep(1);
        }

        public void setStep(int step) {
            label.setText("Step " + step + " of " + maxSteps);
        }
    }

    private class ButtonsPanel extends JPanel {
        private GButton previous;
        private GButton next;
        private GButton ok;
        private GButton cancel;
        private GLabel warning;

        private final boolean isCreate;

        private ButtonsPanel(boolean isCreate, final GDialog dialog) {
            setLayout(new FlowLayout(FlowLayout.RIGHT, 4, 6));
            this.isCreate = isCreate;

            previous = new GButton(new GeneiousAction("Previous") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    goToStep(step - 1);
                }
            });
            next = new GButton(new GeneiousAction("Next") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    goToStep(step + 1);
                }
            });
            ok = new GButton(new GeneiousAction(isCreate ? "Done" : "OK") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    okPressed = true;
                    dialog.setVisible(false);
                }
            });
            cancel = new GButton(new GeneiousAction("Cancel") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dialog.setVisible(false);
                }
            });

            warning = new GLabel("");
            warning.setVisible(false);
            add(Box.createHorizontalGlue());
            add(warning);
            add(previous);
            add(next);
            add(ok);
            add(cancel);
        }

        /**
         * A null description from the current page means it is valid. Any non-null value, even an
         * empty one, disables Next and OK. Only a non-empty value shows the warning. Previous is
         * disabled at step 1, and Next is disabled at totalSteps, which keeps navigation within
         * 1..totalSteps.
         */
        public void checkButtons() {
            previous.setEnabled(step > 1);
            String error = page.getDescription();
            boolean enabled = error == null;
            next.setEnabled(enabled && step < totalSteps);

            ok.setEnabled(enabled);            

            if(error != null) {
                warning.setText(error + "   ");
            }
            warning.setVisible(error != null && !error.isEmpty());

            if(isCreate) {
                // In create mode, Done appears only on the last step. When editing, OK is always
                // visible.
                ok.setVisible(step == totalSteps);
            }
            else {
                ok.setVisible(true);
            }
        }

        private boolean okPressed = false;

        public boolean isOkPressed() {
            return okPressed;
        }
    }

    private ChangeNotifyingComponent page = null;
    /**
     * This single listener is moved from page to page, so only the current page drives the
     * buttons.
     */
    SimpleListener pageListener = new SimpleListener() {
        @Override
        public void objectChanged() {
            buttonsPanel.checkButtons();
        }
    };

    /**
     * Each visit builds a new page from pluginData, so values carry between steps only through
     * pluginData. Any step other than 1 or 2 gets page 3.
     */
    private void goToStep(int step) {
        // This runs on every visit, including the sizing walk, so lastStep ends as startStep once
        // showDialog has finished setting up.
        lastStep = step;
        this.step = step;
        if(page != null) {
            // The old page's listener is detached before the page is dropped, so it can no longer
            // trigger checkButtons.
            page.removeChangeListener(pageListener);
            pagePanel.remove(page.createComponent());
        }
        page = null;
        stepPanel.setStep(step);
        if(step == 1) {
            page = new WrapperPluginEditorPage1(pluginData, name, manager);
        }
        else if(step == 2) {
            page = new WrapperPluginEditorPage2(pluginData);
        }
        else {
            page = new WrapperPluginEditorPage3(pluginData);
        }
        page.addChangeListener(pageListener);
        pagePanel.add(page.createComponent());
        // This must follow the page assignment because checkButtons reads the new page's
        // description.
        buttonsPanel.checkButtons();
        pagePanel.revalidate();
        pagePanel.repaint();
    }

}
