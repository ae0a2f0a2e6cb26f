/*
 * Rebuilds a two-column grid of read-only keys and values for one request: a General section with
 * URL, method, status and duration, then the request headers, then the response headers when a
 * response exists. Each helper adds rows through two shared GridBagConstraints whose gridy values
 * move forward together, so each call lands below what came before. A heavy empty filler at the
 * bottom keeps the rows packed at the top, and an enclosing scroll pane, if any, is reset to the
 * top-left corner.
 */
package com.nordedex.iseek.application.networklog;

import com.nordedex.geneious.privateApi.NetworkLogRequest;
import com.nordedex.geneious.privateApi.NetworkLogResponse;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class NetworkHeadersPanel extends JPanel {

    NetworkHeadersPanel() {
        setLayout(new GridBagLayout());
    }

    public void replaceHeadersWith(NetworkLogRequest networkRequest, @Nullable NetworkLogResponse networkResponse) {
        // The old grid is removed before the null checks, so a null request leaves the panel
        // empty.
        removeAll();

        if(networkRequest == null && networkResponse == null) {
            return;
        }
        if(networkRequest == null) {
            return;
        }

        // Both columns share row numbers. Keys sit in column 0 with weight 1 and values in column
        // 1 with weight 2, so extra width is split about 1:2.
        GridBagConstraints keyConstraints = new GridBagConstraints();
        GridBagConstraints valueConstraints = new GridBagConstraints();
        keyConstraints.insets = valueConstraints.insets = new Insets(1, 5, 1, 5);
        valueConstraints.anchor = keyConstraints.anchor = GridBagConstraints.NORTHWEST;
        valueConstraints.weighty = keyConstraints.weighty = 1;
        valueConstraints.gridy = keyConstraints.gridy = 0;
        valueConstraints.fill = keyConstraints.fill = GridBagConstraints.HORIZONTAL;
        keyConstraints.weightx = 1;
        valueConstraints.weightx = 2;
        keyConstraints.gridx = 0;
        valueConstraints.gridx = 1;

        addTitle(keyConstraints, valueConstraints, "<html><strong>General</strong></html>", false);

        addKey(keyConstraints, "Request URL:");
        addValue(keyConstraints, valueConstraints, networkRequest.getUrl());

        addKey(keyConstraints, "Request Method:");
        addValue(keyConstraints, valueConstraints, networkRequest.getMethod());

        addKey(keyConstraints, "Status Code:");

        if(networkResponse == null) {
            addValue(keyConstraints, valueConstraints, "in-flight");
        }else{
            int responseStatus = networkResponse.getStatus();
            Color responseStatusColor;
            // Below 300 the status is shown green, 300 to 399 yellow, and 400 or more red; for
            // example 204 is green and 404 is red.
            if(responseStatus < 300) {
                responseStatusColor = new Color(25, 134, 57);
            }else if(responseStatus < 400) {
                responseStatusColor = new Color(243, 254, 0);
            }else{
                responseStatusColor = new Color(220, 54, 46);
            }
            addValue(keyConstraints, valueConstraints, networkResponse.getStatus() + " (" + networkResponse.getStatusText() + ")", responseStatusColor);
        }

        addKey(keyConstraints, "Duration:");
        // The end time minus the start time is divided by 1000, so a start of 1000 and an end of
        // 2500 gives "1.500 seconds". A missing response shows "-".
        addValue(keyConstraints, valueConstraints, networkResponse == null? "-" : String.format("%.3f seconds", (networkResponse.getEndTime() - networkRequest.getStartTime()) / 1000.0));




        addTitle(keyConstraints, valueConstraints, "<html><strong>Request Headers</strong></html>");

        // addKey leaves the row unchanged and each addValue moves it down by one. So a header with
        // values [a, b] shows "Accept | a" on one row and "b" alone in the value column on the
        // next.
        for (Map.Entry<String, List<String>> stringListEntry : networkRequest.getHeaders().entrySet()) {
            addKey(keyConstraints, stringListEntry.getKey());
            for (Object o : stringListEntry.getValue()) {
                addValue(keyConstraints, valueConstraints, o.toString());
            }
        }

        if(networkResponse != null) {
            addTitle(keyConstraints, valueConstraints, "<html><strong>Response Headers</strong></html>");

            for (Map.Entry<String, List<String>> stringListEntry : networkResponse.getHeaders().entrySet()) {
                addKey(keyConstraints, stringListEntry.getKey());
                for (Object o : stringListEntry.getValue()) {
                    addValue(keyConstraints, valueConstraints, o.toString());
                }
            }
        }

        // A weighty of 100 against 1 for each row gives this filler most of the spare height,
        // pushing the rows to the top.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.weighty = 100;

        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = keyConstraints.gridy;
        add(new JPanel(), gridBagConstraints);


        // Only works when the panel already sits inside a JScrollPane; otherwise no reset is
        // queued.
        JScrollPane scroller = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
        if(scroller != null) {
            ThreadUtilities.invokeLater(()-> {
                scroller.getVerticalScrollBar().setValue(0);
                scroller.getHorizontalScrollBar().setValue(0);
            });
        }
    }

    /**
     * Uses two rows: a separator or a 2-pixel strut across both columns, then the title label in
     * the key column. It moves both gridy values on by 2, so a title started at row 5 leaves the
     * next content at row 7. The insets are changed for these rows and restored at the end.
     */
    private void addTitle(GridBagConstraints keyConstraints, GridBagConstraints valueConstraints, String title, boolean addSeperator) {
        Insets insetOld1 = keyConstraints.insets;
        Insets insetOld2 = valueConstraints.insets;
        keyConstraints.insets = valueConstraints.insets = new Insets(8,0,6,0);
        Component comp1;
        Component comp2;

        if(addSeperator) {
            comp1 = new JSeparator();
            comp2 = new JSeparator();
        }else {
            comp1 = Box.createVerticalStrut(2);
            comp2 = Box.createVerticalStrut(2);
        }
        add(comp1, keyConstraints);
        add(comp2, valueConstraints);
        keyConstraints.gridy++;
        valueConstraints.gridy++;
        keyConstraints.insets = valueConstraints.insets = new Insets(3,5,10,5);
        add(new JLabel(title), keyConstraints);
        keyConstraints.gridy++;
        valueConstraints.gridy++;

        keyConstraints.insets = insetOld1;
        valueConstraints.insets = insetOld2;
    }

    /**
     * Defaults to drawing separators; only the first section, General, is added without one.
     */
    private void addTitle(GridBagConstraints keyConstraints, GridBagConstraints valueConstraints, String title) {
        addTitle(keyConstraints, valueConstraints, title, true);
    }

    /**
     * A read-only text field lets the key be selected and copied. The caret at 0 shows the start
     * of long keys. The row is not advanced, so the following addValue lands on the same row.
     */
    private void addKey(GridBagConstraints keyConstraints, String key) {
        JTextField keyLabel = new JTextField(key);
        keyLabel.setCaretPosition(0);
        keyLabel.setEditable(false);
        add(keyLabel, keyConstraints);
    }

    private void addValue(GridBagConstraints keyConstraints, GridBagConstraints valueConstraints, String value) {
        addValue(keyConstraints, valueConstraints, value, null);
    }

    /**
     * A null background makes the text area inherit its parent's background, so values look like
     * labels. Long values wrap within column 1. Both gridy values move down one row, so the next
     * key or value starts below.
     */
    private void addValue(GridBagConstraints keyConstraints, GridBagConstraints valueConstraints, String value, Color textColor) {
        JTextArea valueLabel = new JTextArea();
        valueLabel.setLineWrap(true);
        valueLabel.setText(value);
        valueLabel.setEditable(false);
        valueLabel.setBackground(null);
        if(textColor != null) {
            valueLabel.setForeground(textColor);
        }
        add(valueLabel, valueConstraints);
        keyConstraints.gridy++;
        valueConstraints.gridy++;
    }
}
