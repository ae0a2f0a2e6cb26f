package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.laf.LookAndFeelUtilities;

import javax.swing.JButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import java.awt.FlowLayout;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sets a zoom level (1 is 100%) between a minimum and a maximum, either with a slider that covers the range on a
 * logarithmic scale or with a spinner of percentages.
 */
public class ZoomPanel extends GPanel {

    private static final int SLIDER_STEPS = 1000;

    private final List<ChangeListener> changeListeners = new CopyOnWriteArrayList<>();
    private final int stepPercent;
    private final JSlider slider;
    private final GLabel percentLabel;
    private final JSpinner spinner;
    private final SpinnerNumberModel spinnerModel;
    private double minimum = 0.1;
    private double maximum = 10;
    private double zoomLevel = 1;
    /** True while the program sets the controls, so their changes are not taken for the user's. */
    private boolean updating = false;

    /**
     * @param useSlider       true for a slider with the percentage beside it, false for a spinner of percentages
     * @param showZoomButtons true to add buttons that zoom out and in by one step
     * @param showZoomLabel   true to put a "Zoom:" label in front
     * @param stepPercent     the step of the spinner and of the buttons, in percent (the buttons multiply or divide
     *                        the zoom level by 1 + step/100 when there is a slider)
     */
    public ZoomPanel(boolean useSlider, boolean showZoomButtons, boolean showZoomLabel, int stepPercent) {
        super(new FlowLayout(FlowLayout.LEFT, LookAndFeelUtilities.getStandardGap(), 0));
        this.stepPercent = Math.max(1, stepPercent);
        if (showZoomLabel) {
            add(new GLabel("Zoom:"));
        }
        JButton zoomOut = null;
        JButton zoomIn = null;
        if (showZoomButtons) {
            zoomOut = new GButton("\u2212");
            zoomOut.setToolTipText("Zoom out");
            zoomOut.addActionListener(e -> userSetZoom(stepped(false)));
            zoomIn = new GButton("+");
            zoomIn.setToolTipText("Zoom in");
            zoomIn.addActionListener(e -> userSetZoom(stepped(true)));
            add(zoomOut);
        }
        if (useSlider) {
            slider = new JSlider(0, SLIDER_STEPS, 0);
            slider.setOpaque(false);
            slider.addChangeListener(e -> {
                if (!updating) {
                    userSetZoom(sliderToZoom(slider.getValue()));
                }
            });
            percentLabel = new GLabel();
            spinner = null;
            spinnerModel = null;
            add(slider);
            add(percentLabel);
        } else {
            spinnerModel = new SpinnerNumberModel(100.0, 1.0, 1000.0, (double) this.stepPercent);
            spinner = new JSpinner(spinnerModel);
            spinner.setEditor(new JSpinner.NumberEditor(spinner, "0'%'"));
            spinner.addChangeListener(e -> {
                if (!updating) {
                    userSetZoom(spinnerModel.getNumber().doubleValue() / 100);
                }
            });
            slider = null;
            percentLabel = null;
            add(spinner);
        }
        if (zoomIn != null) {
            add(zoomIn);
        }
        updateControls();
    }

    /**
     * Adds a listener told when the user changes the zoom level.
     */
    public void addChangeListener(ChangeListener listener) {
        changeListeners.add(listener);
    }

    /**
     * @return the zoom level, where 1 is 100%
     */
    public double getZoomLevel() {
        return zoomLevel;
    }

    /**
     * @return true if the zoom level is at its minimum
     */
    public boolean isAtMinimumZoom() {
        return zoomLevel <= minimum * (1 + 1e-9);
    }

    /**
     * Sets the range and the zoom level, which is moved into the range if it is outside it.
     *
     * @param notifyListeners true to tell the change listeners
     */
    public void setMinimumAndMaximumAndCurrentZoomLevels(double minimum, double maximum, double current, boolean notifyListeners) {
        this.minimum = Math.min(minimum, maximum);
        this.maximum = Math.max(minimum, maximum);
        this.zoomLevel = clamp(current);
        updateControls();
        if (notifyListeners) {
            fireChanged();
        }
    }

    private double clamp(double zoom) {
        return Math.max(minimum, Math.min(maximum, zoom));
    }

    private double stepped(boolean in) {
        if (slider != null) {
            double factor = 1 + stepPercent / 100.0;
            return in ? zoomLevel * factor : zoomLevel / factor;
        }
        return zoomLevel + (in ? stepPercent : -stepPercent) / 100.0;
    }

    private void userSetZoom(double zoom) {
        double clamped = clamp(zoom);
        if (clamped == zoomLevel) {
            updateControls();
            return;
        }
        zoomLevel = clamped;
        updateControls();
        fireChanged();
    }

    private void fireChanged() {
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener listener : changeListeners) {
            listener.stateChanged(event);
        }
    }

    private double sliderToZoom(int value) {
        if (minimum <= 0) {
            return minimum + (maximum - minimum) * value / SLIDER_STEPS;
        }
        return minimum * Math.pow(maximum / minimum, value / (double) SLIDER_STEPS);
    }

    private int zoomToSlider(double zoom) {
        if (maximum <= minimum) {
            return 0;
        }
        if (minimum <= 0) {
            return (int) Math.round((zoom - minimum) / (maximum - minimum) * SLIDER_STEPS);
        }
        return (int) Math.round(Math.log(zoom / minimum) / Math.log(maximum / minimum) * SLIDER_STEPS);
    }

    private void updateControls() {
        updating = true;
        try {
            if (slider != null) {
                slider.setValue(zoomToSlider(zoomLevel));
                percentLabel.setText(Math.round(zoomLevel * 100) + "%");
            } else {
                spinnerModel.setMinimum(minimum * 100);
                spinnerModel.setMaximum(maximum * 100);
                spinnerModel.setValue(zoomLevel * 100);
            }
        } finally {
            updating = false;
        }
    }
}
