/*
 * Builds one titled section of global search results: a header bar with a total count and optional
 * filter buttons, above a grid of result cells capped at a visible limit. setResults clears the
 * old cells, unregistering them from the CellFocusManager, then rebuilds the header and cells and
 * revalidates. When there are more items than the limit, a last "Show N More..." cell raises the
 * limit through showMore, rebuilds from the same list and notifies listeners registered with
 * addListener. FilterHeader builds Search and Match buttons whose popup menus write the chosen
 * scope and depth into SearchOptions.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.laf.LookAndFeelUtilities;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicButtonUI;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

final class ResultsSection {
    /**
     * The first limit is 5, or 8 when smaller fonts are in use. The first "more" adds 15 and each
     * later one adds 100, so a start of 8 grows 8 → 23 → 123.
     */
    private static final int
            INITIAL_LIMIT_SMALL = 5,
            INITIAL_LIMIT_LARGE = 8,
            FIRST_MORE_STEP = 15,
            MORE_STEP = 100;

    private final String sectionName;
    private final GPanel contentPanel;
    private final GPanel cellsPanel;
    private final FilterHeader header;
    private final SimpleListenerManager listenerManager = new SimpleListenerManager();

    /**
     * Counts the cells added by the last addCells, including a show-more cell. Its running value
     * also gives each cell its position.
     */
    private int cellCount = 0;
    private int visibleLimit;
    /**
     * Records whether the first, smaller step has been used, which picks the next increment in
     * showMore and in the button text.
     */
    private boolean expanded;

    public ResultsSection(String sectionName, FilterHeader header) {
        // With smaller fonts the larger first limit, 8, applies; otherwise it is 5.
        this.visibleLimit = LookAndFeelUtilities.useSmallerFonts() ? INITIAL_LIMIT_LARGE : INITIAL_LIMIT_SMALL;
        this.expanded = false;
        this.header = header;
        this.sectionName = sectionName;
        this.contentPanel = new GPanel(new BorderLayout());
        this.cellsPanel = new GPanel();
        cellsPanel.setLayout(new GridBagLayout());
    }

    private void clearCells(CellFocusManager cellFocusManager) {
        // Each action cell is removed from the grid and unregistered from the focus manager, so no
        // stale cell stays registered after a rebuild.
        GuiUtilities.removeContainerComponents(
                cellsPanel,
                component -> {
                    if (component instanceof AbstractActionCell) {
                        cellFocusManager.removeCell((AbstractActionCell)component);
                    }
                }
        );
        // The outer panel is emptied too, since every setResults adds a new header and cells
        // wrapper. Without this, sections would stack up.
        GuiUtilities.removeContainerComponents(contentPanel);
    }

    /**
     * Clearing has to come before the adds. cellFocusManager must be non-null, because both
     * clearing and adding use it.
     */
    public void setResults(List<SearchResultItem> newResults, CellFocusManager cellFocusManager) {
        clearCells(cellFocusManager);
        addHeader(newResults);
        addCells(newResults, cellFocusManager);
        contentPanel.revalidate();
    }

    private void addHeader(List<SearchResultItem> results) {
        // This local variable shadows the field of the same name. It is the header bar, which is
        // added to the field's panel at the end.
        GPanel contentPanel = new GPanel(new BorderLayout());

        GPanel headerPanel = new GPanel(new FlowLayout(FlowLayout.LEFT));
        GLabel headerLabel = new GLabel();
        // Items carrying their own count contribute that count and make the total a lower bound
        int resultsCount = 0;
        boolean hasExcluded = false;
        for (SearchResultItem resultSet : results) {
            if (resultSet.getExcludedCount() > 0) {
                resultsCount += resultSet.getExcludedCount();
                hasExcluded = true;
            } else {
                resultsCount++;
            }
        }
        // For example, items with excluded counts 0, 0 and 250 give 252 and hasExcluded true, so
        // the text is "Over 252 " plus the section name plus "s". A total of exactly 1 drops the
        // "s".
        boolean plural = resultsCount != 1;
        headerLabel.setText((hasExcluded ? "Over " : "") + StringUtilities.commaFormat(resultsCount) + " " + sectionName + (plural ? "s" : ""));
        headerPanel.add(headerLabel);
        contentPanel.add(headerPanel, BorderLayout.CENTER);
        contentPanel.setBackground(PanelStyler.darkPanelColor);
        contentPanel.setOpaque(true);

        if (header != null) {
            // The filter buttons sit at the right end of the header bar.
            contentPanel.add(header.getPanel(), BorderLayout.EAST);
        }

        int inset = LookAndFeelUtilities.getPadding() / 2;
        Border border =  BorderFactory.createEmptyBorder(inset, 10, inset, 0);
        // One-pixel top and bottom lines are drawn outside the padding, which has a 10px left
        // inset.
        contentPanel.setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(1, 0, 1, 0, PanelStyler.lightBorderColor),
                        border
                )
        );
        this.contentPanel.add(contentPanel, BorderLayout.NORTH);
    }

    /**
     * The first call adds 15 and later calls add 100. The whole section is then rebuilt from the
     * same list, so every cell is recreated and registered again.
     */
    private void showMore(List<SearchResultItem> newResults, CellFocusManager cellFocusManager) {
        if(!expanded) {
            visibleLimit += FIRST_MORE_STEP;
            expanded = true;
        } else {
            visibleLimit += MORE_STEP;
        }
        setResults(newResults, cellFocusManager);
        // Listeners are notified after the rebuild, so they see the new cell count.
        listenerManager.objectChanged();
    }

    private boolean hasMoreResults(List<SearchResultItem> newResults) {
        // A strict comparison, so a list exactly at the limit gets no show-more cell.
        return newResults.size() > visibleLimit;
    }

    private void addCells(List<SearchResultItem> newResults, CellFocusManager cellFocusManager) {
        // Reset on each rebuild, so positions start again at 0.
        cellCount = 0;

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridy = 0;
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;

        Consumer<AbstractActionCell> cellConsumer = cell -> {
            // Width is fixed at 600 while height stays the cell's own. The constraints' weightx
            // and HORIZONTAL fill then stretch the cell across the grid.
            cell.setPreferredSize(new Dimension(600, cell.getPreferredSize().height));
            // The position is taken before the increment, so the first cell gets 0 and a show-more
            // cell gets the number of result cells shown.
            cell.setPositionInSection(cellCount);
            cellCount += 1;
            cellFocusManager.addCell(cell);
            cellsPanel.add(cell, constraints);
            // Each cell goes in its own row. Reusing the same constraints object is fine because
            // GridBagLayout copies the constraints on add.
            constraints.gridy++;
        };
        // Only the first min(limit, size) items become cells.
        newResults.subList(0, Math.min(visibleLimit, newResults.size())).stream().map(
            SearchResultItemCell::new
        ).forEach(cellConsumer);
        if(hasMoreResults(newResults)) {
            // currentLimit is the limit the next showMore will set, and the button offers the
            // remaining items capped at that step. With 30 items, limit 5 and not expanded,
            // currentLimit is 20 and the button reads "Show 15 More...". After that click the
            // limit is 20 and currentLimit is 120, so it reads "Show 10 More...".
            int currentLimit = expanded ? visibleLimit + MORE_STEP : visibleLimit + FIRST_MORE_STEP;
            String buttonText = "Show " + (
                    newResults.size() < currentLimit ? newResults.size() - visibleLimit : currentLimit - visibleLimit
            ) + " More...";
            cellConsumer.accept(
                    new GenericSlimActionCell(sectionName + "_showUpTo" + visibleLimit, buttonText) {
                        @Override
                        public void _onExecute() {
                            // Captures the list passed to this rebuild, so showMore expands that
                            // list rather than any newer results.
                            ResultsSection.this.showMore(newResults, cellFocusManager);
                        }

                        @Override
                        protected void _appendCellSelectionUsageParameters(Element usageLogElement) {
                            usageLogElement.setAttribute("sectionName", sectionName);
                        }

                        @Override
                        public String getCellTypeForUsageTracking() {
                            return "showMore";
                        }
                    }
            );
        }

        // Putting the grid at NORTH of a BorderLayout keeps the cells at the top at their
        // preferred height, instead of stretching them over the available space. The same
        // cellsPanel moves into a new wrapper on each rebuild.
        GPanel innerNorthPanel = new GPanel(new BorderLayout());
        innerNorthPanel.add(cellsPanel, BorderLayout.NORTH);
        this.contentPanel.add(innerNorthPanel, BorderLayout.CENTER);
    }

    void addListener(SimpleListener simpleListener) {
        listenerManager.add(simpleListener);
    }

    public int getCellCount() {
        // Includes the show-more cell when present.
        return cellCount;
    }

    public GPanel getPanel() {
        return contentPanel;
    }

    /**
     * Holds header components built by create and lays them out right-aligned in getPanel.
     */
    static final class FilterHeader {
        private FilterHeader() {
        }

        public static FilterHeader create(SearchOptions searchOptions) {
            FilterHeader header = new FilterHeader();
            {
                SearchScope presetScope = searchOptions.getScope();
                // The selected service decides which scopes the menu offers.
                GeneiousService selectedService = ServiceUtilities.getSelectedService();
                HeaderButton lastScopeButton = new HeaderButton("Search", presetScope.getFriendlyName());
                // The menu is rebuilt on every click. The item pre-checked is the scope read when
                // the header was created.
                lastScopeButton.addListener(() -> {
                    JPopupMenu menu = createMenu();
                    ButtonGroup buttonGroup = new ButtonGroup();
                    for (SearchScope scope : SearchScope.values()) {
                        // Scopes not applicable to the selected service are left out of the menu.
                        if (!scope.isApplicable(selectedService)) continue;
                        JRadioButtonMenuItem item = new JRadioButtonMenuItem(scope.getFriendlyName(), scope == presetScope);
                        item.addActionListener(e -> {
                            // A choice updates searchOptions and the button text only. Nothing
                            // here reruns the search.
                            searchOptions.setScope(scope);
                            lastScopeButton.setButtonText(scope.getFriendlyName());
                        });
                        buttonGroup.add(item);
                        menu.add(item);
                    }

                    showMenu(menu, lastScopeButton);
                });
                header.addButton(lastScopeButton);
            }
            {
                SearchDepth currentDepth = searchOptions.getDepth();
                HeaderButton matchButton = new HeaderButton("Match", currentDepth.getFriendlyName());
                matchButton.addListener(() -> {
                    JPopupMenu menu = createMenu();
                    ButtonGroup buttonGroup = new ButtonGroup();
                    for (SearchDepth depth : SearchDepth.values()) {
                        JRadioButtonMenuItem item = new JRadioButtonMenuItem(depth.getFriendlyName(), depth == currentDepth);
                        item.addActionListener(e -> {
                            searchOptions.setDepth(depth);
                            matchButton.setButtonText(depth.getFriendlyName());
                        });
                        buttonGroup.add(item);
                        menu.add(item);
                    }

                    showMenu(menu, matchButton);
                });
                header.addButton(matchButton);
            }
            return header;
        }

        private static JPopupMenu createMenu() {
            JPopupMenu menu = new JPopupMenu();
            menu.setBorderPainted(true);
            return menu;
        }

        // Shows the menu below the button panel, aligned to its right edge
        private static void showMenu(JPopupMenu menu, HeaderButton clickedButton) {
            GPanel parent = clickedButton.getPanel();
            // pack runs first so the menu's preferred width is valid for the right-alignment
            // offset.
            menu.pack();
            menu.show(parent, parent.getPreferredSize().width - menu.getPreferredSize().width, parent.getPreferredSize().height);
        }

        private final List<Component> items = new ArrayList<>();

        /**
         * A new panel is built on each call, but it receives the same component instances. Because
         * a Swing component has only one parent, calling this again moves them out of any earlier
         * panel.
         */
        public GPanel getPanel() {
            GPanel borderPanel = new GPanel(new FlowLayout(FlowLayout.RIGHT));
            borderPanel.setBorder(BorderFactory.createEmptyBorder());
            items.forEach(borderPanel::add);
            return borderPanel;
        }

        private void addButton(HeaderButton button) {
            items.add(button.getPanel());
            // A 5px gap follows every button, the last one included.
            items.add(Box.createHorizontalStrut(5));
        }

        private static class HeaderButton {
            private final GPanel panel;
            private final GLabel label;
            private final JButton button;

            public HeaderButton(String preLabel, String buttonText) {
                label = new GLabel(preLabel);
                PanelStyler.shrinkFont(label);
                button = new JButton(buttonText);
                // Asks for the small size variant from look-and-feels that honour this client
                // property.
                button.putClientProperty("JComponent.sizeVariant", "small");
                // The custom UI paints the outline, fill and text itself.
                button.setUI(new HeaderButtonUI());
                button.setMargin(new Insets(0, 0, 0, 0));
                int inset = LookAndFeelUtilities.getPadding() / 2;
                button.setBorder(BorderFactory.createEmptyBorder(
                        inset,
                        6,
                        inset,
                        6
                ));
                button.setRolloverEnabled(true);
                PanelStyler.shrinkFont(button);

                panel = new GPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                panel.setBorder(BorderFactory.createEmptyBorder());
                panel.add(label);
                panel.add(Box.createHorizontalStrut(3));
                panel.add(button);
            }

            public void setLabelText(String labelText) {
                this.label.setText(labelText);
            }

            public void setButtonText(String buttonText) {
                this.button.setText(buttonText);
            }

            public GPanel getPanel() {
                return panel;
            }

            public void addListener(SimpleListener changeListener) {
                // Adapts button action events to the SimpleListener interface.
                button.addActionListener(
                        e -> changeListener.objectChanged()
                );
            }
        }

        /**
         * Paints header buttons as an outlined box that fills when pressed or hovered, with
         * centred text.
         */
        private static final class HeaderButtonUI extends BasicButtonUI {
            @Override
            public void paint(Graphics graphics, JComponent component) {
                ButtonModel model = ((AbstractButton) component).getModel();
                Graphics2D graphics2D = (Graphics2D) graphics;

                if(model.isEnabled()) {
                    graphics2D.setPaint(new UI.ThemeInvertedColor(Color.LIGHT_GRAY, UI.General.getBorderLightColor()));
                    graphics2D.drawRect(0, 0, component.getWidth(), component.getHeight());
                }

                // The pressed fill takes precedence over the rollover fill.
                if(model.isPressed()) {
                    graphics2D.setPaint(new UI.ThemeInvertedColor(Color.LIGHT_GRAY, Color.DARK_GRAY.brighter()));
                    graphics2D.fillRect(0, 0, component.getWidth(), component.getHeight());
                } else if (model.isRollover()) {
                    graphics2D.setPaint(new UI.ThemeInvertedColor(Color.LIGHT_GRAY.brighter(), Color.DARK_GRAY));
                    graphics2D.fillRect(0, 0, component.getWidth(), component.getHeight());
                }
                // The outline is drawn again with a 2px stroke after any fill, so the fill does
                // not cover it.
                graphics2D.setColor(new UI.ThemeInvertedColor(Color.LIGHT_GRAY, UI.General.getBorderLightColor()));
                graphics2D.setStroke(new BasicStroke(2));
                graphics2D.drawRect(0, 0, component.getWidth(), component.getHeight());


                // The text rectangle is centred on the button. For example, a 40px-wide text on an
                // 80px-wide button starts at x = 20.
                int textWidth = graphics2D.getFontMetrics().stringWidth(((AbstractButton) component).getText());
                int textHeight = graphics2D.getFontMetrics().getHeight();
                paintText(
                        graphics2D, component,
                        new Rectangle(
                                component.getWidth() / 2 - textWidth / 2,
                                component.getHeight() / 2 - textHeight/2,
                                textWidth, component.getHeight()
                        ),
                        ((AbstractButton)component).getText()
                );
            }
        }
    }
}
