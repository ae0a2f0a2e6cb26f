package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The preferences page for how the program shows documents and treats the documents operations generate (the
 * settings kept by {@link ViewPreferences}).
 */
public class AdditionalPreferencePane implements PreferencePage {

    private final OptionsPanel optionsPanel = new OptionsPanel(true, false);

    private JComboBox<ViewPreferences.GeneratedDocumentsDestinationPolicy> destinationPolicyCombo;
    private JCheckBox selectGeneratedDocumentsBox;
    private JCheckBox activeLinksBox;
    private JCheckBox storeDocumentHistoryBox;
    private JCheckBox breadcrumbsBox;
    private JCheckBox memoryMonitorBox;
    private JCheckBox windowsShortcutIconsBox;
    private JCheckBox perDocumentSequenceViewBox;
    private JCheckBox dotplotSelfBox;
    private JCheckBox dnaFoldOnAllBox;
    private JSpinner lengthsGraphThresholdSpinner;
    private JSpinner statisticsMaxResiduesSpinner;

    public String getTitle() {
        return "Appearance and Behavior";
    }

    public Component getComponent() {
        return optionsPanel;
    }

    public Icon getIcon() {
        return null;
    }

    public void loadSettings() {
        optionsPanel.removeAll();

        optionsPanel.addDividerWithLabel("Generated documents");
        destinationPolicyCombo = new GComboBox<ViewPreferences.GeneratedDocumentsDestinationPolicy>(new ViewPreferences.GeneratedDocumentsDestinationPolicy[]{
                ViewPreferences.GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk,
                ViewPreferences.GeneratedDocumentsDestinationPolicy.AlwaysAsk});
        destinationPolicyCombo.setSelectedItem(ViewPreferences.getDestinationPolicy());
        optionsPanel.addComponentWithLabel("Save generated documents:", destinationPolicyCombo, false);
        selectGeneratedDocumentsBox = addCheckBox("Select generated documents", ViewPreferences.isSelectGeneratedDocs());
        activeLinksBox = addCheckBox("Link generated documents to the documents they were made from", Utils.isParentDescendantTrackingEnabled());
        storeDocumentHistoryBox = addCheckBox("Keep a history of the changes made to documents", Utils.isStoreDocumentHistory());

        optionsPanel.addDividerWithLabel("Appearance");
        breadcrumbsBox = addCheckBox("Show the path of the selected folder below its documents", ViewPreferences.isShowBreadcrumbsFolderPath());
        memoryMonitorBox = addCheckBox("Show the memory usage bar", ViewPreferences.isShowMemoryMonitorBar());
        if (SystemUtilities.isWindows()) {
            windowsShortcutIconsBox = addCheckBox("Show shortcut icons in file choosers", ViewPreferences.isShowWindowsShortcutIcons());
        } else {
            windowsShortcutIconsBox = null;
        }

        optionsPanel.addDividerWithLabel("Viewers");
        perDocumentSequenceViewBox = addCheckBox("Remember sequence viewer settings separately for each document", GuiUtils.isUsePerDocumentSequenceViewPrefs());
        dotplotSelfBox = addCheckBox("Show the dotplot of a single sequence against itself", GuiUtils.isShowDotplotSelf());
        dnaFoldOnAllBox = addCheckBox("Show the DNA fold viewer for all nucleotide sequences", GuiUtils.isShowDnaFoldOnAll());
        lengthsGraphThresholdSpinner = new JSpinner(new SpinnerNumberModel(GuiUtils.getLengthsGraphThreshold(), 1, Integer.MAX_VALUE, 1));
        optionsPanel.addComponentWithLabel("Show the sequence lengths graph from this many sequences:", lengthsGraphThresholdSpinner, false);
        statisticsMaxResiduesSpinner = new JSpinner(new SpinnerNumberModel(GuiUtils.getDocumentTableStatisticsMaxResidues(), 0, Integer.MAX_VALUE, 1000));
        optionsPanel.addComponentWithLabel("Calculate document table statistics for sequences of up to this many residues:", statisticsMaxResiduesSpinner, false);
    }

    private JCheckBox addCheckBox(String label, boolean selected) {
        JCheckBox checkBox = new GCheckBox(label, selected);
        checkBox.setOpaque(false);
        optionsPanel.addComponent(checkBox, false);
        return checkBox;
    }

    /**
     * Saves the settings shown; they can't be invalid.
     */
    public boolean isValid() {
        if (destinationPolicyCombo == null) {
            return true; // never shown
        }
        ViewPreferences.setDestinationPolicy((ViewPreferences.GeneratedDocumentsDestinationPolicy) destinationPolicyCombo.getSelectedItem());
        ViewPreferences.setSelectGeneratedDocs(selectGeneratedDocumentsBox.isSelected());
        ViewPreferences.setShouldTryCreateActiveLinks(activeLinksBox.isSelected());
        ViewPreferences.setStoreDocumentHistory(storeDocumentHistoryBox.isSelected());
        if (breadcrumbsBox.isSelected() != ViewPreferences.isShowBreadcrumbsFolderPath()) {
            ViewPreferences.setShowBreadcrumbsFolderPath(breadcrumbsBox.isSelected());
        }
        if (memoryMonitorBox.isSelected() != ViewPreferences.isShowMemoryMonitorBar()) {
            ViewPreferences.setShowMemoryMonitorBar(memoryMonitorBox.isSelected());
        }
        if (windowsShortcutIconsBox != null && windowsShortcutIconsBox.isSelected() != ViewPreferences.isShowWindowsShortcutIcons()) {
            ViewPreferences.setShowWindowsShortcutIcons(windowsShortcutIconsBox.isSelected());
        }
        ViewPreferences.setUsePerDocumentSequenceViewPrefs(perDocumentSequenceViewBox.isSelected());
        ViewPreferences.setShowDotplotSelf(dotplotSelfBox.isSelected());
        ViewPreferences.setShowDnaFoldOnAll(dnaFoldOnAllBox.isSelected());
        ViewPreferences.setLengthsGraphThreshold((Integer) lengthsGraphThresholdSpinner.getValue());
        ViewPreferences.setDocumentTableStatisticsMaxResidues((Integer) statisticsMaxResiduesSpinner.getValue());
        return true;
    }
}
