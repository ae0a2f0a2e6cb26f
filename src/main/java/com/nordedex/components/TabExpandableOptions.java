package com.nordedex.components;

import com.nordedex.geneious.laf.LookAndFeelUtilities;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.laf.UI;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;

/**
 * Expandable sections shown as a row of tabs: clicking a tab expands its section (shown below the tabs) or
 * collapses it again.
 */
public class TabExpandableOptions extends AbstractExpandableOptions {

    private final int sectionGap;
    private final GPanel tabBar = new GPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    private final GPanel content = new GPanel(null);
    private boolean showNamesInTabs = false;
    private boolean showSectionHeadings = true;

    /**
     * @param preferencesName   name under which the expanded sections are remembered
     * @param expandedByDefault whether sections start expanded when nothing was remembered yet
     * @param sectionGap        space in pixels between expanded sections shown together
     */
    public TabExpandableOptions(String preferencesName, boolean expandedByDefault, int sectionGap) {
        super(preferencesName, expandedByDefault);
        this.sectionGap = sectionGap;
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        tabBar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, UI.General.getBorderLightColor()));
        add(tabBar, BorderLayout.NORTH);
        add(content, BorderLayout.CENTER);
    }

    /**
     * @param show true to show each section's title in its tab; otherwise a tab shows the section's icon (if it has
     *             one) with the title as its tooltip
     */
    public void setShowNamesInTabs(boolean show) {
        showNamesInTabs = show;
        layoutSections();
    }

    /**
     * @param show true to show each expanded section's title above it
     */
    public void setShowSectionHeadings(boolean show) {
        showSectionHeadings = show;
        layoutSections();
    }

    @Override
    protected void layoutSections() {
        tabBar.removeAll();
        content.removeAll();
        boolean first = true;
        for (Section section : getVisibleSections()) {
            tabBar.add(createTab(section));
            if (!section.expanded) {
                continue;
            }
            if (!first && sectionGap > 0) {
                content.add(Box.createVerticalStrut(sectionGap));
            }
            first = false;
            if (showSectionHeadings) {
                GLabel heading = new GLabel(section.info.getTitle());
                heading.setFont(heading.getFont().deriveFont(Font.BOLD));
                int padding = LookAndFeelUtilities.getPadding();
                heading.setBorder(BorderFactory.createEmptyBorder(padding, padding, padding / 2, padding));
                heading.setAlignmentX(LEFT_ALIGNMENT);
                content.add(heading);
            }
            section.component.setAlignmentX(LEFT_ALIGNMENT);
            content.add(section.component);
        }
        revalidate();
        repaint();
    }

    private JComponent createTab(Section section) {
        JToggleButton tab = new JToggleButton();
        boolean iconOnly = !showNamesInTabs && section.info.getIcon() != null;
        tab.setText(iconOnly ? null : section.info.getTitle());
        tab.setIcon(section.info.getIcon());
        tab.setToolTipText(section.info.getTitle());
        tab.setSelected(section.expanded);
        tab.setFocusable(false);
        tab.addActionListener(e -> {
            String name = section.info.getName();
            if (!section.expanded) {
                setExpanded(name, true, true);
            } else if (isCollapsingEnabled()) {
                setExpanded(name, false, true);
            } else {
                tab.setSelected(true);
            }
        });
        return tab;
    }
}
