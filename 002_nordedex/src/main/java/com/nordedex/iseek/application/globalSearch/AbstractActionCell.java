/*
 * Provides a focusable panel that serves as the base for selectable cells in a global search list.
 * Subclasses supply the action through _onExecute and a usage-tracking type, while the base
 * handles identity, focus highlighting and usage logging. onExecute checks isExecutable, logs the
 * selection through GlobalSearchManager when a tracking type exists, and then runs the subclass
 * action. appendCellSelectionUsageParameters writes the cell type, then the position once
 * setPositionInSection has given a non-negative index, then subclass extras. StandardContent is a
 * reusable icon, title and description layout whose colors and icon switch between an enabled and
 * a disabled look.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.laf.LookAndFeelUtilities;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;

import org.jdom.Element;

abstract class AbstractActionCell extends GPanel {
    /**
     * -1 means the cell has not been placed in a section, and appendCellSelectionUsageParameters
     * leaves out the position attribute while the value is negative.
     */
    private int positionInSection = -1;
    /**
     * This is the only input to equals and hashCode, so two cells with the same id count as one
     * cell in hash-based collections. It must be non-null, or equals and hashCode throw
     * NullPointerException.
     */
    private final String id;

    public AbstractActionCell(String id) {
        this.id = id;
        // Focusable so the cell can take keyboard focus for selection highlighting.
        setFocusable(true);
    }

    private int getPositionInSection() {
        return positionInSection;
    }

    public void setPositionInSection(int position) {
        this.positionInSection = position;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false without touching id.
        if(!(obj instanceof AbstractActionCell)) return false;
        AbstractActionCell other = (AbstractActionCell) obj;
        return id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    void onFocusGained() {
        // The panel is made opaque so the selection background actually paints. onFocusLost leaves
        // it opaque and only switches the color back to the content background.
        setOpaque(true);
        setBackground(PanelStyler.selectionBackground);
    }

    void onFocusLost() {
        setBackground(PanelStyler.contentBackground);
    }

    public final void onExecute(String scrollingButtonUsed) {
        // A non-executable cell neither logs nor runs its action.
        if(!isExecutable()) return;
        // A cell whose tracking type is null still executes, but no selection is logged.
        if(getCellTypeForUsageTracking() != null) {
            GlobalSearchManager.logCellSelection(this, scrollingButtonUsed);
        }
        _onExecute();
    }

    public boolean isExecutable() {
        return true;
    }

    /**
     * The subclass action is reached only through onExecute, after the executable and logging
     * steps.
     */
    protected abstract void _onExecute();

    public String getId() {
        return id;
    }

    public final void appendCellSelectionUsageParameters(Element usageLogElement) {
        usageLogElement.setAttribute("cellType", getCellTypeForUsageTracking());
        // Position 0 is logged, and only the initial -1 is skipped.
        if(getPositionInSection() >= 0) {
            usageLogElement.setAttribute("positionInSection", String.valueOf(getPositionInSection()));
        }
        // The subclass hook runs last, after cellType and positionInSection are set.
        _appendCellSelectionUsageParameters(usageLogElement);
    }

    /**
     * Does nothing by default. Subclasses override it to add their own attributes.
     */
    protected void _appendCellSelectionUsageParameters(Element usageLogElement) {
    }

    public abstract String getCellTypeForUsageTracking();

    /**
     * Lays out a 24px icon, or an empty 24x24 placeholder, on the left. The title and an optional
     * tagline sit on the right, with the description below them.
     */
    static final class StandardContent extends GPanel {
        private static final int ICON_SIZE = 24;

        private final GLabel iconLabel;
        private final GLabel titleLabel;
        private final GLabel descriptionLabel;
        private final GPanel titleContainer;
        /**
         * Stays null until setTitleTaglineContent runs. A non-null value means the tagline is
         * already installed.
         */
        private Component titleTaglineContent = null;

        private final String originalDescription;
        private final Icons originalIcons;

        /**
         * Holds the enabled title color that setCellEnabled(true) restores. setTitleColor updates
         * it.
         */
        private Color titleForeground;
        /**
         * Holds the enabled description color that setCellEnabled(true) restores.
         */
        private Color descriptionForeground;
        /**
         * A null value means getIcon returns the untinted 24px icon.
         */
        private Color originalIconTint;

        public StandardContent(String title, String description, Icons icons) {
            originalIcons = icons;

            setLayout(new BorderLayout());

            GPanel innerNorthPanel = new GPanel(new BorderLayout());

            GPanel iconBorderPanel = new GPanel(new BorderLayout());
            GPanel iconContainer = new GPanel();
            iconLabel = new GLabel();
            // Without a 24px icon, an empty 24x24 panel takes the icon's place so the title column
            // still lines up. iconLabel is then never added, so later icon changes show nothing.
            if(icons != null && icons.getIcon24() != null) {
                iconLabel.setIcon(icons.getIcon24());
                iconContainer.add(iconLabel);
                iconContainer.setBorder(BorderFactory.createEmptyBorder(LookAndFeelUtilities.getPadding(), 0, 0, 0));
            } else {
                GPanel patchBorder = new GPanel();
                patchBorder.setPreferredSize(new Dimension(ICON_SIZE, ICON_SIZE));
                iconContainer.add(patchBorder);
            }
            iconBorderPanel.add(iconContainer, BorderLayout.CENTER);
            iconBorderPanel.add(Box.createHorizontalStrut(2), BorderLayout.EAST);
            iconBorderPanel.add(Box.createHorizontalStrut(2), BorderLayout.NORTH);
            innerNorthPanel.add(iconBorderPanel, BorderLayout.WEST);

            GPanel labelsContainer = new GPanel(new BorderLayout());

            this.titleContainer = new GPanel(new BorderLayout());
            titleLabel = new GLabel(title);
            titleLabel.setForeground(PanelStyler.textColor);
            // The color is read back after textColor is applied, so re-enabling restores textColor
            // unless setTitleColor changes it.
            titleForeground = titleLabel.getForeground();
            titleContainer.add(titleLabel);
            labelsContainer.add(titleContainer, BorderLayout.CENTER);
            descriptionLabel = new GLabel();
            originalDescription = description;
            PanelStyler.styleSecondaryLabel(descriptionLabel);
            // An HTML description gets the default label foreground instead of the secondary
            // style, and setDescriptionColor leaves it unchanged afterwards.
            if(hasCustomDescriptionColoring()) {
                descriptionLabel.setForeground(new GLabel().getForeground());
            }
            descriptionForeground = descriptionLabel.getForeground();
            descriptionLabel.setText(description);
            GPanel secondaryLabelBorderPanel = new GPanel(new BorderLayout());
            secondaryLabelBorderPanel.add(descriptionLabel, BorderLayout.CENTER);
            labelsContainer.add(secondaryLabelBorderPanel, BorderLayout.SOUTH);
            innerNorthPanel.add(labelsContainer, BorderLayout.CENTER);
            add(innerNorthPanel, BorderLayout.CENTER);
        }

        private boolean hasCustomDescriptionColoring() {
            // Case-insensitive prefix test, so "<HTML><b>x" counts as HTML.
            return originalDescription.toLowerCase().startsWith("<html>");
        }

        public void setTitleTaglineContent(Component tagLineContent) {
            // A second call throws even if it passes the same component.
            if(titleTaglineContent != null) throw new IllegalStateException("Title tagline content can only be set once!");
            FlowLayout flowLayout = new FlowLayout(FlowLayout.CENTER);
            flowLayout.setVgap(0);
            flowLayout.setHgap(0);
            GPanel borderPanel = new GPanel(flowLayout);
            borderPanel.add(Box.createHorizontalStrut(5));
            borderPanel.add(tagLineContent);
            titleContainer.add(borderPanel, BorderLayout.EAST);
            titleContainer.revalidate();
            titleTaglineContent = tagLineContent;
        }

        /**
         * When disabled, the cell shows greyed icons, a muted title and a hint-colored
         * description, and the optional message replaces the description text. When enabled, it
         * restores the stored colors and the original text and clears any description icon.
         */
        public void setCellEnabled(boolean isEnabled, String messageIfDisabled) {
            if(!isEnabled) {
                if (originalIcons != null) {
                    iconLabel.setIcon(getGreyedOut(originalIcons).getIcon24());
                }
                titleLabel.setForeground(PanelStyler.mutedTextColor);
                descriptionLabel.setForeground(PanelStyler.hintColor);
                if(messageIfDisabled != null) {
                    descriptionLabel.setText(messageIfDisabled);
                }
            } else {
                if (originalIcons != null) {
                    // getIcon is used so a tint from setIconTintColor survives re-enabling.
                    iconLabel.setIcon(getIcon());
                }
                titleLabel.setForeground(titleForeground);
                descriptionLabel.setForeground(descriptionForeground);
                descriptionLabel.setIcon(null);
                descriptionLabel.setText(originalDescription);
            }
            repaint();
        }

        private Icons getGreyedOut(Icons icons) {
            // A fresh greyed-out set is built from the original icons on each disable.
            return IconUtilities.createGrayedOutIcons(icons, 0.3, 0.4f);
        }

        public void setTitleColor(Color titleColor) {
            // The stored color is updated as well, so a later re-enable keeps the new title color.
            this.titleForeground = titleColor;
            titleLabel.setForeground(titleColor);
        }

        public void setDescriptionColor(Color descriptionColor) {
            // Ignored for HTML descriptions, which keep their default foreground.
            if(!hasCustomDescriptionColoring()) {
                this.descriptionForeground = descriptionColor;
                descriptionLabel.setForeground(descriptionColor);
            }
        }

        public void setIconTintColor(Color tintColor) {
            this.originalIconTint = tintColor;
            // getIcon reads originalIcons, so this call needs the constructor to have received a
            // non-null Icons.
            iconLabel.setIcon(getIcon());
        }

        private Icon getIcon() {
            if(originalIconTint != null) {
                return originalIcons.getIcon(ICON_SIZE, originalIconTint);
            }
            return originalIcons.getIcon(ICON_SIZE);
        }
    }
}
