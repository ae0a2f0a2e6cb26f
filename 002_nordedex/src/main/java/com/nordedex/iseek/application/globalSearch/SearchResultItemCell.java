/*
 * Renders one search result as a focusable, executable cell. It shows the item's name, description
 * and icon, plus a tagline: the menu location for action results, or a timestamp for other results
 * when one is present. Gaining focus selects the item and switches the title and description to
 * the standard text color. Losing focus deselects it and restores the item's own title color and
 * the secondary description color. Executing closes the global search and then runs the item, and
 * selection logging adds the item's type and attributes.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.laf.LookAndFeelUtilities;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;

import org.jdom.Element;

class SearchResultItemCell extends AbstractActionCell {

    private final SearchResultItem item;
    private final AbstractActionCell.StandardContent cellContent;

    SearchResultItemCell(SearchResultItem resultItem) {
        // The superclass gets the item key, the same value getId returns.
        super(resultItem.getKey());
        item = resultItem;
        setLayout(new BorderLayout());

        GPanel panel = new GPanel(new BorderLayout());

        // Vertical padding is half the look-and-feel padding using integer division, for example 7
        // gives 3; horizontal padding stays 5.
        int padding = LookAndFeelUtilities.getPadding() / 2;
        setBorder(BorderFactory.createEmptyBorder(padding, 5, padding, 5));

        String description = resultItem.getDescription();
        Icons icons = resultItem.getIcons2();
        // Falls back to the type's default icons when the item has none or has no 24 px icon. For
        // WITHIN_DOCUMENT and ACTION that default is null, so icons can still be null here.
        if(icons == null || icons.getIcon24() == null) {
            icons = resultItem.getType().getDefaultIcons();
        }

        cellContent = new StandardContent(resultItem.getName(), description, icons);
        // Tinting happens only when the item supplies a highlight color.
        resultItem.getHighlightColor().ifPresent(cellContent::setIconTintColor);
        cellContent.setTitleColor(resultItem.getTextColor());
        // A disabled item is shown with its unavailable reason, and isExecutable reads the same
        // enabled flag.
        cellContent.setCellEnabled(item.isEnabled(), item.getUnavailableReason());

        if(resultItem instanceof ActionResultItem) {
            ActionResultItem actionItem = (ActionResultItem)resultItem;
            // The tagline appears only when a menu location is present. The inner panel then gets
            // 1 + padding/2 pixels above and below, for example padding 8 gives 5.
            actionItem.getLocationInMenu2().ifPresent(menuPath -> {
                GLabel menuPathLabel = new GLabel("In: " + menuPath);
                PanelStyler.styleSecondaryLabel(menuPathLabel);
                menuPathLabel.setBackground(PanelStyler.lightPanelColor);
                menuPathLabel.setOpaque(true);
                menuPathLabel.setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
                cellContent.setTitleTaglineContent(menuPathLabel);
                int verticalSpace = 1 + LookAndFeelUtilities.getPadding() / 2;
                panel.setBorder(BorderFactory.createEmptyBorder(verticalSpace, 0, verticalSpace, 0));
            });
        }
        else {
            // An empty timestamp string means no tagline; the text must be non-null for isEmpty to
            // be called.
            if (!resultItem.getTimeStampText().isEmpty()) {
                GPanel timeStampPanel = new GPanel(new FlowLayout(FlowLayout.CENTER, 5, LookAndFeelUtilities.getPadding()));
                GLabel timeStampText = new GLabel(resultItem.getTimeStampText());
                PanelStyler.styleSecondaryLabel(timeStampText);
                timeStampPanel.add(timeStampText);
                cellContent.setTitleTaglineContent(timeStampPanel);
            }
        }

        panel.add(cellContent, BorderLayout.CENTER);
        add(panel, BorderLayout.CENTER);
    }

    @Override
    public String getId() {
        return item.getKey();
    }

    @Override
    protected void _appendCellSelectionUsageParameters(Element usageLogElement) {
        usageLogElement.setAttribute("resultItemType", item.getType().getUsageTrackingValue());
        item.addAttributes(usageLogElement);
    }

    @Override
    public String getCellTypeForUsageTracking() {
        return "resultItem";
    }

    @Override
    public void _onExecute() {
        // The search is closed first and the item executed after, in that order.
        GlobalSearchManager.closeSearch("selectionExecuted");
        item.execute();
    }

    @Override
    void onFocusGained() {
        super.onFocusGained();
        item.select();
        // A focused cell uses the standard text color for both lines; onFocusLost puts back the
        // per-item and secondary colors.
        cellContent.setTitleColor(UI.General.getTextColor());
        cellContent.setDescriptionColor(UI.General.getTextColor());
    }

    @Override
    void onFocusLost() {
        super.onFocusLost();
        item.deselect();
        cellContent.setTitleColor(item.getTextColor());
        cellContent.setDescriptionColor(PanelStyler.secondaryTextColor);
    }

    @Override
    public boolean isExecutable() {
        return item.isEnabled();
    }

    public SearchResultItem getItem() {
        return item;
    }
}
