package com.nordedex.components;

import com.nordedex.geneious.laf.LookAndFeelUtilities;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.WindowConstants;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.Calendar;
import java.util.Date;

/**
 * A small dialog in which the user picks a date (and time).
 */
public class DateChooser extends JDialog {

    private final SpinnerDateModel dateModel = new SpinnerDateModel(new Date(), null, null, Calendar.DAY_OF_MONTH);
    private boolean chosen = false;

    /**
     * @param owner the window the dialog belongs to; may be null
     * @param title the dialog's title
     * @param modal true to block the owner while the dialog shows
     */
    public DateChooser(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        JSpinner spinner = new JSpinner(dateModel);
        spinner.setEditor(new JSpinner.DateEditor(spinner, "yyyy-MM-dd HH:mm"));

        JButton okButton = new GButton("OK");
        okButton.addActionListener(e -> {
            chosen = true;
            setVisible(false);
        });
        JButton cancelButton = new GButton("Cancel");
        cancelButton.addActionListener(e -> setVisible(false));

        int padding = LookAndFeelUtilities.getPadding();
        GPanel content = new GPanel(new BorderLayout(0, padding));
        content.setBorder(BorderFactory.createEmptyBorder(2 * padding, 2 * padding, 2 * padding, 2 * padding));
        content.add(spinner, BorderLayout.CENTER);
        GPanel buttons = new GPanel(new FlowLayout(FlowLayout.RIGHT, padding, 0));
        buttons.add(cancelButton);
        buttons.add(okButton);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        getRootPane().setDefaultButton(okButton);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Lets the user pick a date, starting from now.
     *
     * @return the date picked, or null if the user cancelled
     */
    public Date select() {
        return select(new Date());
    }

    /**
     * Lets the user pick a date, starting from the one given.
     *
     * @return the date picked, or null if the user cancelled
     */
    public Date select(Date initialDate) {
        dateModel.setValue(initialDate);
        chosen = false;
        setVisible(true);
        return chosen ? dateModel.getDate() : null;
    }
}
