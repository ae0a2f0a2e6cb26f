/*
 * Shows plugins in a scrollable Swing table, either plugins already installed or plugin versions
 * available for download, with one checkbox or button action column chosen by a PluginControl
 * value. Each data setter turns plugin objects into PluginRow objects and builds a fresh
 * PluginTableModel, wrapped in a TableSorter, inside a new GTable. When the list is empty it shows
 * an HTML message panel instead. Each row owns its buttons and checkbox flags, and the model maps
 * column indices to row fields through an ordered list of Column values that grows as columns are
 * added. Reloads and checkbox edits fire the shared state-changed listeners, and callers read the
 * choices back through the two get...States maps. Install and uninstall clicks go to listener
 * objects, which must be set before any such click.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.ButtonEditorRenderer;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.iseek.gui.xjam.TableSorter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.text.html.HTMLDocument;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * The scroll pane's viewport is replaced wholesale: by a new table on each data load, or by the
 * message panel when there are no plugins.
 */
public class PluginTable extends JScrollPane {

    /**
     * Age in whole days below which a downloadable release gets the NEW status; the same number is
     * quoted in the NEW tooltip.
     */
    private static final int NEW_THRESHOLD = 14;
    /**
     * Replaced by every initializeTable and initializeEmpty call, so other code should not keep a
     * reference; getPluginTableModel always reads the current one.
     */
    private JTable table;
    /**
     * A single pane reused by every initializeEmpty call, so text set through setEmptyMessage
     * stays until it is set again.
     */
    private JEditorPane emptyLabel = new GTextPane();
    private InstallClickedListener installClickedListener;
    private UninstallClickedListener uninstallClickedListener;
    /**
     * Fired after each non-empty data load and on checkbox changes in the table's editors.
     */
    private final SimpleListenerManager stateChangedListeners = new SimpleListenerManager();

    /**
     * Built once when the class loads; a MalformedURLException is rethrown unchecked, so a failure
     * here makes class initialisation fail.
     */
    private static final String DOWNLOADING_MESSAGE;
    static {
        String imageTag;
        try {
            // The image path is relative, so File.toURI resolves it against the process working
            // directory.
            imageTag = "<img src=\"" + new File("resources" + File.separator + "images", "activity_white.gif").toURI().toURL() + "\">";
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        DOWNLOADING_MESSAGE  = "<html><table><tr><td>"+imageTag+"</td><td>Downloading plugin information...</td></tr></table></html>";
    }

    /**
     * When true, every row gets an Info button column, added after the action column.
     */
    private final boolean showInfoButton;
    private final PluginControl pluginControl;
    /**
     * Set once in the constructors; the installed-plugins constructor always sets it to false.
     */
    final boolean includeBetaVersions;

    public static final int DEFAULT_WIDTH = 700;
    public static final int DEFAULT_HEIGHT = 440;

    //these are null if the table was constructed from installed plugins
    final Boolean updates;
    /**
     * For download tables, the second constructor enforces that exactly one holds: updates is
     * true, or announcementType is non-null.
     */
    final PluginDownloadManager.AnnouncementType announcementType;
    final Boolean includeAlreadyAnnouncedVersions;

    /**
     * Selects the single action column that initializeTable adds. INSTALL, ENABLE and UPDATE give
     * checkbox columns; the two _BUTTON values give button columns.
     */
    public static enum PluginControl {
        INSTALL,
        UNINSTALL_BUTTON,
        ENABLE,
        UPDATE,
        INSTALL_BUTTON,
    }

    /**
     * Each status string carries a digit inside a head element right after the same
     * "<html><head><" prefix, so a plain string comparison orders them by that digit. PAYFOR and
     * CUSTOM share 3. Tooltips identify a status by equals against these fields.
     */
    private final String STATUS_PRO = "<html><head><2></head>" + IconUtilities.createIconHtmlTag(IconUtilities.getIconsFromPrefix("padlock"), 16) + "</html>";
    private final String STATUS_BETA = "<html><head><6></head><font color=\"red\"><i>beta</i></font></html>";
    private final String STATUS_NEW = "<html><head><1></head><font color=\"green\"><i>NEW</i></font></html>";
    private final String STATUS_NONE = "<html><head><5></head></html>";
    private final String STATUS_EXCITING = "<html><head><4></head>" + IconUtilities.createIconHtmlTag(IconUtilities.getIconsFromPrefix("star"), 16) + "</html>";
    private final String STATUS_PAYFOR = "<html><head><3></head><img src=\"" +IconUtilities.createIconUrl(IconUtilities.getIcons("payFor16.png").getIcon16()) + "\"></html>";
    private final String STATUS_CUSTOM = "<html><head><3></head><img src=\"" +IconUtilities.createIconUrl(IconUtilities.getIcons("sharedwithorg16.png").getIcon16()) + "\"></html>";

    /**
     * Never displayed. It only measures the preferred width of a button with a given label, and
     * each adjustColumnWidth call overwrites its text.
     */
    private static final JButton REF_BUTTON = new JButton(new AbstractAction("") {
        @Override
        public void actionPerformed(ActionEvent e) {

        }
    });

    /**
     * Installed-plugins mode. Leaving updates, includeAlreadyAnnouncedVersions and
     * announcementType null is how downloadAvailablePluginInformation recognises this mode. The
     * table is built at once, and an empty list shows the message panel.
     */
    public PluginTable(List<PluginDescriptor> plugins, boolean showInfoButton, PluginControl plugControl) {
        setPreferredSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));
        this.updates = null;
        this.includeAlreadyAnnouncedVersions = null;
        this.announcementType = null;
        pluginControl = plugControl;
        this.showInfoButton = showInfoButton;
        this.includeBetaVersions = false;
        setInstalledPluginsData(plugins);
    }

    /**
     * Create a plugin table to show information about either available plugins, (optionally) including plugins that are
     * up-to-date.
     *
     *
     * @param showInfoButton Show button to display more plugin details
     * @param plugControl Control value type for the plugin
     * @param includeBetaVersions If true beta versions will be included, otherwise not.
     * @param updates Show plugin updates only
     * @param announcementType - The type of announcement for this plugin.
     * @param includeAlreadyAnnouncedVersions - If true plugins which have been announced in the past will be included
     */
    public PluginTable(boolean showInfoButton, PluginControl plugControl, boolean includeBetaVersions, boolean updates, PluginDownloadManager.AnnouncementType announcementType, boolean includeAlreadyAnnouncedVersions) {
        // For example, updates=true with announcementType=null passes. updates=false needs a
        // non-null announcementType, and any other mix is rejected before a field is set.
        if (updates && announcementType != null) {
            throw new IllegalArgumentException("announcementType must be null if updates is true");
        }
        if (!updates && announcementType == null) {
            throw new IllegalArgumentException("announcementType must not be null if gs is false");
        }
        this.includeAlreadyAnnouncedVersions = includeAlreadyAnnouncedVersions;
        setPreferredSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));
        this.updates = updates;
        this.announcementType = announcementType;
        this.includeBetaVersions = includeBetaVersions;
        pluginControl = plugControl;
        this.showInfoButton = showInfoButton;
        // A download table starts with the message panel; its rows arrive later through
        // setDownloadablePluginsData.
        initializeEmpty();
    }

    /**
     * Installed rows are built without the status column (showInfoColumns false). An empty list
     * switches to the message panel without firing listeners.
     */
    public void setInstalledPluginsData(List<PluginDescriptor> plugins) {
        if (plugins.isEmpty()) {
            initializeEmpty();
            return;
        }
        List<PluginRow> rows = new ArrayList<PluginRow>();
        for (PluginDescriptor p : plugins) {
            PluginRow row = new PluginRow(p);
            rows.add(row);
        }
        initializeTable(rows, false);
        // Fired only after the new table is in the viewport, so listeners that read states see the
        // new model.
        stateChangedListeners.fire();
    }

    /**
     * A row whose version is in versionsBeingDownloaded starts with a disabled "Installing"
     * button. Membership is tested with Set.contains, so it depends on PluginVersion equality.
     */
    public void setDownloadablePluginsData(List<DownloadablePluginInformation.PluginVersion> plugins, Set<DownloadablePluginInformation.PluginVersion> versionsBeingDownloaded) {
        if (plugins.isEmpty()) {
            initializeEmpty();
            return;
        }
        List<PluginRow> rows = new ArrayList<PluginRow>();
        for (DownloadablePluginInformation.PluginVersion p : plugins) {
            PluginRow row = new PluginRow(p, versionsBeingDownloaded.contains(p));
            rows.add(row);
        }
        // Download rows show the status column as well as description and categories.
        initializeTable(rows, true);
        stateChangedListeners.fire();
    }

    /**
     * The message is visible only while the empty panel is in the viewport.
     */
    public void setEmptyMessage(String message) {
        emptyLabel.setText(message);
    }

    private void initializeEmpty() {
        // The old table and its rows are dropped. getPluginTableModel returns null unless this
        // table's model is a TableSorter, which the public get...States methods turn into an empty
        // map.
        table = new GTable();
        emptyLabel.setForeground(UI.General.getTextColor());
        emptyLabel.setOpaque(false);
        emptyLabel.setContentType("text/html");
        emptyLabel.setEditable(false);
        // Copies the look-and-feel label font into the HTML stylesheet so the message matches
        // ordinary labels. This is skipped when no Label.font is defined or the document isn't an
        // HTMLDocument.
        Font labelFont = UIManager.getFont("Label.font");
        if (labelFont != null) {
            String rule = "body { font-family: " + labelFont.getFamily() + "; font-size: " + labelFont.getSize() + "pt; }";
            if (emptyLabel.getDocument() instanceof HTMLDocument) {
                HTMLDocument doc = (HTMLDocument) emptyLabel.getDocument();
                doc.getStyleSheet().addRule(rule);
            }
        }
        emptyLabel.addHyperlinkListener(new DefaultHyperlinkListener());
        // A GridBagLayout with one child and default constraints centres the message in the panel.
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(UI.ThemeInvertedColor.THEMED_WHITE);
        panel.add(emptyLabel);
        setViewportView(panel);
    }

    /**
     * Starts downloading the plugin information that fills the list of plugins.
     */
    public void downloadAvailablePluginInformation(final Set<DownloadablePluginInformation.PluginVersion> versionsBeingDownloaded) {
        // updates is null only for tables built by the installed-plugins constructor.
        if(updates == null) {
            throw new IllegalStateException("This table was constructed from installed plugins, downloadPluginInformation cannot be called.");
        }
        // The spinner message replaces the text only when no rows are shown, so rows already
        // loaded stay visible while a refresh runs.
        if(table.getRowCount() == 0) {
            setEmptyMessage(DOWNLOADING_MESSAGE);
        }
        new AvailablePluginInformationDownloader(this, "Download available plugin information", versionsBeingDownloaded).start();
    }

    /**
     * Steps run in a fixed order. The model starts with only DESCRIPTION and CATEGORIES; status
     * and action columns are added next, then renderers and widths are set. Each column add fires
     * a structure change, and JTable rebuilds its column model from that, so widths are set only
     * after every add.
     */
    private void initializeTable(List<PluginRow> pluginRows, boolean showInfoColumns) {
        final PluginTableModel model = new PluginTableModel(pluginRows);

        final TableSorter sorter = new TableSorter(model);

        // Column positions from the view are compared directly with model column indices. This
        // holds because reordering is disabled and every model column is displayed in model order.
        // Rows, however, go through sorter.modelIndex because sorting reorders them.
        table = new GTable(sorter) {
            @Override
            public String getToolTipText(MouseEvent event) {
                Point p = event.getPoint();
                int row = rowAtPoint(p);
                int column = getColumnModel().getColumnIndexAtX(p.x);


                if (column == getPluginTableModel().getDescriptionIndex()) {
                    int modelIndex = sorter.modelIndex(row);
                    String s = model.getPluginAt(modelIndex).getDescription();
                    // An empty description gives no tooltip. Any other description is stripped of
                    // tags and wrapped by formatDescriptionForTooltip.
                    return s.length() == 0 ? null : formatDescriptionForTooltip(s);
                } else if (column == getPluginTableModel().getCategoriesIndex()) {
                    String categories = model.getPluginAt(sorter.modelIndex(row)).getCategories();
                    return categories == null || categories.isEmpty() ? null : "";
                } else if (column == getPluginTableModel().getStatusIndex()) {
                    // A status cell's value is the row's own status constant, so equals picks the
                    // matching text. STATUS_NONE matches nothing and falls through to no tooltip.
                    Object o = getValueAt(row, column);
                    String s = (String)o;
                    if (s.equals(STATUS_BETA)) {
                        return "<html><b>Beta</b>: A beta version may be made available prior to the official release for the purposes of testing.</html>";
                    } else if (s.equals(STATUS_NEW)) {
                        return "<html><b>New</b>: A plugin release in the last "+ NEW_THRESHOLD +" days.";
                    } else if (s.equals(STATUS_PRO)) {
                        return "<html><b>Restricted</b>: This plugin will be restricted because you don't have an active license.";
                    } else if (s.equals(STATUS_EXCITING)) {
                        String excitingAnnouncementType = PluginDownloadManager.AnnouncementType.CHECK_FOR_EXCITING_ONLY.toString();
                        // Upper-cases the first character of the enum's toString; for example
                        // "abc" becomes "Abc".
                        String capitalisedAnnouncementString = excitingAnnouncementType.substring(0,1).toUpperCase()+ excitingAnnouncementType.substring(1);
                        return "<html><b>"+capitalisedAnnouncementString+"</b>: " +
                                PluginDownloadManager.AnnouncementType.CHECK_FOR_EXCITING_ONLY.getDescription();
                    } else if (s.equals(STATUS_PAYFOR)) {
                        return "<html><b>Pay-for</b>: This plugin requires its own separately purchased license (trial may be available)";

                    } else if (s.equals(STATUS_CUSTOM)) {
                        return "<html><b>Custom</b>: This plugin is specified by your local configuration, not by Geneious.";

                    }
                }
                return null;
            }
        };
        table.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                // rowAtPoint gives -1 below the last row, so the hover highlight clears there as
                // well.
                int hoveredRow = table.rowAtPoint(e.getPoint());
                ((GTable) table).setHoveredRow(hoveredRow);
            }
        });
        table.addMouseListener(new MouseAdapter() {
            public void mouseExited(MouseEvent e) {
                super.mouseExited(e);
                ((GTable) table).setHoveredRow(-1);
            }
        });


        int rowHeight = table.getFontMetrics(table.getFont()).getHeight();
        // The row height is at least the font's line height, so larger fonts are not clipped; it
        // never shrinks below the table's default.
        table.setRowHeight(Math.max(rowHeight, table.getRowHeight()));
        sorter.setTableHeader(table.getTableHeader());
        // Runs before the action column is added. With showInfoColumns true, STATUS is inserted at
        // index 0 and every other index moves up by one.
        getPluginTableModel().setStatusVisible(showInfoColumns);
        switch (pluginControl) {
            case INSTALL:
                getPluginTableModel().addInstallColumn();
                break;
            case UNINSTALL_BUTTON:
                getPluginTableModel().addUninstallColumn();
                break;
            case ENABLE:
                getPluginTableModel().addEnabledColumn();
                break;
            case UPDATE:
                getPluginTableModel().addUpdateColumn();
                break;
            case INSTALL_BUTTON:
                getPluginTableModel().addInstallButtonColumn();
                break;

            default:
                break;
        }
        if (showInfoButton) {
            getPluginTableModel().addInfoColumn();
        }
        // render the button and checkbox columns
        table.setDefaultRenderer(JButton.class, new ButtonEditorRenderer());
        table.setDefaultEditor(JButton.class, new ButtonEditorRenderer());
        table.setDefaultRenderer(EnabledCheckbox.class, new CheckboxRenderer("Enabled"));
        table.setDefaultEditor(EnabledCheckbox.class, new CheckboxEditor("Enabled"));
        table.setDefaultRenderer(InstallCheckbox.class, new CheckboxRenderer("Install"));
        table.setDefaultEditor(InstallCheckbox.class, new CheckboxEditor("Install"));
        table.setDefaultRenderer(UpdateCheckbox.class, new CheckboxRenderer("Update"));
        table.setDefaultEditor(UpdateCheckbox.class, new CheckboxEditor("Update"));

        // Description and categories cells use the left-aligned renderer; the status column gets a
        // centred one below.
        table.setDefaultRenderer(String.class, new StringRenderer(false));



        // set up the info column.
        if (showInfoButton) {
            adjustColumnWidth("Info", getPluginTableModel().getInfoIndex());
        }
        if (showInfoColumns) {
            table.getColumnModel().getColumn(getPluginTableModel().getStatusIndex()).setCellRenderer(new StringRenderer(true));
            // A fixed width of 40 pixels times the UI scale factor; for example, a factor of 2.0
            // fixes the status column at 80.
            int statusIconWidth = (int) (40 * GuiUtilities.getScaleFactor());
            table.getColumnModel().getColumn(getPluginTableModel().getStatusIndex()).setPreferredWidth(statusIconWidth);
            table.getColumnModel().getColumn(getPluginTableModel().getStatusIndex()).setMinWidth(statusIconWidth);
            table.getColumnModel().getColumn(getPluginTableModel().getStatusIndex()).setMaxWidth(statusIconWidth);
        }

        // Preferred widths are relative when JTable distributes width. Because the other columns
        // are capped, description takes most of the space.
        table.getColumnModel().getColumn(getPluginTableModel().getDescriptionIndex()).setPreferredWidth(1000);
        table.getColumnModel().getColumn(getPluginTableModel().getCategoriesIndex()).setPreferredWidth(100);
        table.getColumnModel().getColumn(getPluginTableModel().getCategoriesIndex()).setMinWidth(100);
        // Starts after the status, description and categories columns. With status, INSTALL_BUTTON
        // and Info the columns are STATUS 0, DESCRIPTION 1, CATEGORIES 2, INSTALL_BUTTON 3, INFO
        // 4, so the loop starts at 3 and skips both button columns. For installed plugins with
        // ENABLE and Info (DESCRIPTION 0, CATEGORIES 1, ENABLED 2, INFO 3), only ENABLED is fixed
        // at 82.
        for (int i = (showInfoColumns ? 3 : 2); i < table.getColumnModel().getColumnCount(); i++) {
            if (i == getPluginTableModel().getInfoIndex() || i == getPluginTableModel().getUninstallIndex() || i == getPluginTableModel().getInstallIndex()) {
                continue;
            }
            table.getColumnModel().getColumn(i).setPreferredWidth(82);
            table.getColumnModel().getColumn(i).setMinWidth(82);
            table.getColumnModel().getColumn(i).setMaxWidth(82);
        }

        // The index lookups return -1 when that column was never added.
        if(getPluginTableModel().getUninstallIndex() > -1) {
            adjustColumnWidth("Uninstall", getPluginTableModel().getUninstallIndex());
        }
        if(getPluginTableModel().getInstallIndex() > -1) {
            adjustColumnWidth("Install", getPluginTableModel().getInstallIndex());
        }

        // Without cell spacing, row backgrounds meet with no gaps; the StringRenderer border draws
        // the column separators instead.
        table.setIntercellSpacing(new Dimension(0, 0));
        table.getTableHeader().setResizingAllowed(true);
        table.getTableHeader().setReorderingAllowed(false);

        setViewportView(table);
        // With no horizontal scroll bar, the columns are fitted to the viewport width.
        setHorizontalScrollBarPolicy(HORIZONTAL_SCROLLBAR_NEVER);
        setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_AS_NEEDED);
        // Rows are sorted by description when the table first appears.
        sorter.setSortingStatus(getPluginTableModel().getDescriptionIndex(), 1);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click anywhere on a row opens the same dialog as the Info button; rows
                // are mapped through the sorter first.
                if (e.getClickCount() >= 2) {
                    Point p = e.getPoint();
                    int row = table.rowAtPoint(p);
                    int modelIndex = sorter.modelIndex(row);
                    model.getPluginAt(modelIndex).showInfoDialog();
                }
            }
        });
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Repaints on focus changes so selection colours update when the table gains or loses
        // focus.
        table.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                PluginTable.this.repaint();
            }

            public void focusLost(FocusEvent e) {
                PluginTable.this.repaint();
            }
        });
    }

    /**
     * adjusts the column width of a 'button' column
     *
     * @param columnName text of the button shown in the column
     * @param columnIndex index of the column
     */
    private void adjustColumnWidth(String columnName, int columnIndex) {
        // Button columns are fixed at the exact preferred width of a button labelled with
        // columnName, so the button fills its cell.
        REF_BUTTON.setText(columnName);
        int width = (int) (REF_BUTTON.getPreferredSize().getWidth());
        table.getColumnModel().getColumn(columnIndex).setMinWidth(width);
        table.getColumnModel().getColumn(columnIndex).setMaxWidth(width);
        table.getColumnModel().getColumn(columnIndex).setPreferredWidth(width);
    }

    /**
     * Wraps for tooltips: at character positions 100, 200 and so on, the first space at or after
     * that position becomes <br>. The six-character "<html>" prefix counts, and each replacement
     * adds three characters. A 250-character description gives a 263-character string, so at most
     * two breaks are inserted, then the loop stops at 300.
     */
    private static String formatDescriptionForTooltip(String description) {
        // remove all html
        String s = "<html>" + stripHtmlTags(description) + "</html>";
        // add line breaks
        int line = 100;
        while (line < s.length()) {
            int i = s.indexOf(" ", line);
            if (i != -1) {
                s = s.substring(0, i) + "<br>" + s.substring(i + 1, s.length());
            }

            line += 100;

        }
        return s;
    }

    /**
     * Keeps the text between tags. For "a<b>c</b>d": "a" is copied, i moves past the first '>',
     * "c" is copied, i moves past the second '>', no further '<' is found, and the tail "d" is
     * appended, giving "acd". If a '<' has no closing '>', i becomes -1 and the text after that
     * '<' is dropped.
     */
    private static String stripHtmlTags(String description) {
        int i = 0;
        String stripped = "";
        while (true) {
            int start = description.indexOf('<', i);
            if (start == -1) {
                break;
            }
            stripped += description.substring(i, start);
            i = description.indexOf('>', start);
            if (i == -1) {
                break;
            }
            i++;
        }
        if (i != -1) {
            stripped += description.substring(i, description.length());
        }
        return stripped;
    }


    /**
     * Unwraps the sorter to reach the underlying PluginTableModel. Returns null when there is no
     * table or its model is not a TableSorter.
     */
    private PluginTableModel getPluginTableModel() {
        if(table == null) {
            return null;
        }
        TableModel model = table.getModel();
        if (model != null && model instanceof TableSorter) {
            TableSorter sorter = (TableSorter) model;
            return  (PluginTableModel) sorter.getTableModel();

        }
        return null;
    }

    /**
     * Listeners are called after data loads and on checkbox changes.
     */
    public void addStateChangedListener(SimpleListener listener) {
        stateChangedListeners.add(listener);
    }

    public void removeStateChangeListener(SimpleListener listener) {
        stateChangedListeners.remove(listener);
    }


    /**
     * The columns list fixes column order. Every lookup uses indexOf, so a column that was never
     * added yields -1, which never equals a real index and so never matches.
     */
    private static final class PluginTableModel extends AbstractTableModel {

        private List<PluginRow> pluginRows;

        /**
         * Each constant's class decides which default renderer and editor the table uses for that
         * column.
         */
        private enum Column {
            STATUS(String.class),
            DESCRIPTION(String.class),
            CATEGORIES(String.class),
            INFO(JButton.class),
            UNINSTALL_BUTTON(JButton.class),
            UPDATE(UpdateCheckbox.class),
            INSTALL(InstallCheckbox.class),
            ENABLED(EnabledCheckbox.class),
            INSTALL_BUTTON(JButton.class);

            private final Class columnClass;

            private Column(Class columnClass) {
                this.columnClass = columnClass;
            }

            public Class getColumnClass() {
                return columnClass;
            }
        }

        /**
         * Starts with DESCRIPTION and CATEGORIES; the add methods append, and setStatusVisible may
         * insert at the front.
         */
        private final List<Column> columns = new ArrayList<Column>();

        public PluginTableModel(List<PluginRow> pluginRows) {
            columns.add(Column.DESCRIPTION);
            columns.add(Column.CATEGORIES);
            this.pluginRows = pluginRows;
            fireTableDataChanged();
        }

        @Override
        public String getColumnName(int column) {
            if (column == columns.indexOf(Column.DESCRIPTION)) {
                return "Description";
            } else if (column == columns.indexOf(Column.CATEGORIES)) {
                return "Categories";
            }
            return " ";
        }

        /**
         * Each add fires a structure change, so the JTable rebuilds its columns and any widths set
         * earlier are lost.
         */
        private void addInfoColumn() {
            columns.add(Column.INFO);
            fireTableStructureChanged();
        }

        private void addUninstallColumn() {
            columns.add(Column.UNINSTALL_BUTTON);
            fireTableStructureChanged();
        }

        private void addInstallColumn() {
            columns.add(Column.INSTALL);
            fireTableStructureChanged();
        }

        public void addInstallButtonColumn() {
            columns.add(Column.INSTALL_BUTTON);
            fireTableStructureChanged();
        }

        private void addEnabledColumn() {
            columns.add(Column.ENABLED);
            fireTableStructureChanged();
        }

        private void addUpdateColumn() {
            columns.add(Column.UPDATE);
            fireTableStructureChanged();
        }

        /**
         * Inserting at index 0 shifts every other column's index by one, so any cached index taken
         * before this call is stale.
         */
        public void setStatusVisible(boolean statusVisible) {
            if (statusVisible) {
                columns.add(0, Column.STATUS);
            } else {
                columns.remove(Column.STATUS);
            }
            fireTableStructureChanged();
        }

        public int getRowCount() {
            return pluginRows.size();
        }

        public int getColumnCount() {
            return columns.size();
        }

        /**
         * A column with no mapping yields null here, and null is reported as an
         * IllegalArgumentException rather than passed to a renderer.
         */
        public Object getValueAt(int rowIndex, int columnIndex) {
            PluginRow p = pluginRows.get(rowIndex);
            Object value = getValueAt(columnIndex, p);
            if(value == null) {
                String columnName = getColumnName(columnIndex);
                if(columnName == null) {
                    throw new IllegalArgumentException("Unknown column in plugin table: " + columnIndex);
                } else {
                    throw new IllegalArgumentException("Null value in PluginRow: Column " + columnName + " of " + p.getName());
                }
            }
            return value;
        }

        /**
         * Tries each known column in turn. Boolean flags are autoboxed, and button cells return
         * the row's own JButton for ButtonEditorRenderer.
         */
        private Object getValueAt(int columnIndex, PluginRow p) {
            if (columnIndex == columns.indexOf(Column.DESCRIPTION)) {
                return p.getHtmlDescription();
            } else if (columnIndex == columns.indexOf(Column.STATUS)) {
                return p.getStatus();
            } else if (columnIndex == columns.indexOf(Column.CATEGORIES)) {
                return p.getCategories();
            } else if (columnIndex == columns.indexOf(Column.INSTALL)) {
                return p.getInstallChecked();
            } else if (columnIndex == columns.indexOf(Column.ENABLED)) {
                return p.getEnabled();
            } else if (columnIndex == columns.indexOf(Column.UPDATE)) {
                return p.getUpdateChecked();
            } else if (columnIndex == columns.indexOf(Column.INFO)) {
                return p.getInfoButton();
            } else if (columnIndex == columns.indexOf(Column.UNINSTALL_BUTTON)) {
                return p.getUninstallButton();
            }else if (columnIndex == columns.indexOf(Column.INSTALL_BUTTON)) {
                return p.getInstallButton();
            }

            return null;
        }

        private PluginRow getPluginAt(int rowIndex) {
            return pluginRows.get(rowIndex);
        }

        /**
         * Only the three checkbox columns store edits, each into its own PluginRow flag; edits to
         * other columns are ignored. The value comes from a JCheckBox editor, so the Boolean cast
         * holds.
         */
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            PluginRow p = pluginRows.get(rowIndex);
            if (columnIndex == columns.indexOf(Column.INSTALL)) {
                p.setInstallChecked((Boolean)aValue);
            } else if (columnIndex == columns.indexOf(Column.ENABLED)) {
                p.setEnabled2((Boolean)aValue);
            } else if (columnIndex == columns.indexOf(Column.UPDATE)) {
                p.setUpdateChecked((Boolean)aValue);
            }

        }



        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Button and checkbox cells must be editable so clicks reach their editors; text
            // columns are read-only.
            return getColumnClass(columnIndex) == JButton.class || getColumnClass(columnIndex) == InstallCheckbox.class ||  getColumnClass(columnIndex) == UpdateCheckbox.class || getColumnClass(columnIndex) == EnabledCheckbox.class;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return columns.get(columnIndex).getColumnClass();
        }

        public int getInfoIndex() {
            return columns.indexOf(Column.INFO);
        }

        public int getUninstallIndex() {
            return columns.indexOf(Column.UNINSTALL_BUTTON);
        }

        public int getInstallIndex() {
            return columns.indexOf(Column.INSTALL_BUTTON);
        }

        public int getStatusIndex() {
            return columns.indexOf(Column.STATUS);
        }

        public int getDescriptionIndex() {
            return columns.indexOf(Column.DESCRIPTION);
        }

        public int getCategoriesIndex() {
            return columns.indexOf(Column.CATEGORIES);
        }

        /**
         * Which flag is read depends on which checkbox column exists, checked in the order
         * ENABLED, INSTALL, UPDATE. A table with only button columns throws. Keys are the rows'
         * installed plugins, which are null for download rows.
         */
        public Map<PluginDescriptor, Boolean> getInstalledPluginStates() {
            Map<PluginDescriptor, Boolean> results = new HashMap<PluginDescriptor, Boolean>();
            for (PluginRow row : pluginRows) {
                Boolean checked;
                if (columns.contains(Column.ENABLED)) {
                    checked = row.getEnabled();
                } else if(columns.contains(Column.INSTALL)) {
                    checked = row.getInstallChecked();
                } else if(columns.contains(Column.UPDATE)) {
                    checked = row.getInstallChecked();
                } else {
                    throw new IllegalStateException("No checkboxes in the table");
                }
                results.put(row.getInstalledPlugin(), checked);
            }
            return results;
        }

        /**
         * Uses the same column priority as getInstalledPluginStates. Keys are the rows'
         * downloadable versions, which are null for installed-plugin rows.
         */
        public Map<DownloadablePluginInformation.PluginVersion, Boolean> getDownloadablePluginStates() {
            Map<DownloadablePluginInformation.PluginVersion, Boolean> results = new HashMap<DownloadablePluginInformation.PluginVersion, Boolean>();
            for (PluginRow row : pluginRows) {
                Boolean checked;
                if (columns.contains(Column.ENABLED)) {
                    checked = row.getEnabled();
                } else if(columns.contains(Column.INSTALL)) {
                    checked = row.getInstallChecked();
                } else if(columns.contains(Column.UPDATE)) {
                    checked = row.getUpdateChecked();
                } else {
                    throw new IllegalStateException("No checkboxes in the table");
                }
                results.put(row.getDownloadablePlugin(), checked);
            }
            return results;
        }
    }

    /**
     * An empty marker type, used only as a column class so this column gets its own renderer and
     * editor.
     */
    private static final class InstallCheckbox {

    }

    private static final class UpdateCheckbox {

    }

    private static final class EnabledCheckbox {

    }

    /**
     * A non-static inner class, because its buttons and dialog use the enclosing table's
     * listeners, pluginControl, table and updates fields.
     */
    private final class PluginRow {

        private final String name;
        private final String htmlDescription;
        private boolean enabled;
        /**
         * Update boxes start checked and install boxes unchecked; enabled is set by each
         * constructor.
         */
        private boolean updateChecked = true;
        private boolean installChecked = false;
        private final String details;
        private final String description;
        private final String categories;
        private final String status;
        private final PluginDescriptor installedPlugin;
        private final DownloadablePluginInformation.PluginVersion downloadablePlugin;

        private final JButton infoButton = new JButton(new AbstractAction("Info") {
            public void actionPerformed(ActionEvent e) {
                showInfoDialog();
            }
        });

        /**
         * Usable only on installed-plugin rows and only after setPluginUninstalledListener;
         * otherwise the click throws IllegalStateException.
         */
        private final JButton uninstallButton = new JButton(new AbstractAction("Uninstall") {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(installedPlugin == null) {
                    throw new IllegalStateException("Uninstall button should only be available for installed plugins");
                }
                if(uninstallClickedListener == null) {
                    throw new IllegalStateException("plugin uninstalled listener has not been set");
                }
                uninstallClickedListener.onUninstall(installedPlugin);
            }
        });

        /**
         * The listener is notified first. The button then reads "Installing" and is disabled. The
         * setEnabled call here is the action's own, which disables the button bound to that
         * action, so the same version can't be installed twice from this row.
         */
        private final JButton installButton = new JButton(new AbstractAction("Install") {
            @Override
            public void actionPerformed(ActionEvent e) {


                if (downloadablePlugin == null) {
                    throw new IllegalStateException("Install button should only be available for downloadable plugins");
                }
                if (installClickedListener == null) {
                    throw new IllegalStateException("plugin installed listener has not been set");
                }
                installClickedListener.onInstall(downloadablePlugin);
                installButton.setText("Installing");
                setEnabled(false);



            }
        });

        /**
         * Installed-plugin row. The Enabled box starts checked only for built-in plugins. Status
         * and categories are empty strings, and the details add help text only when it differs
         * from the description.
         */
        public PluginRow(PluginDescriptor p) {
            GeneiousPlugin plugin = p.getPlugin();
            this.name = plugin.getName();
            // A mid grey for dark themes and a near-black for light ones, used for the description
            // text.
            Color color = GuiUtilities.isDarkThemedUI() ? new Color(140, 140, 140) : new Color(47, 47, 47);

            htmlDescription =
                    "<html><b>" + plugin.getName() + "</b>: " + (p.isRestartRequired() ? "<i>Restart required.</i> " : "") +
                    "<font color=\"" + GuiUtilities.getColorAsHtml(color) + "\">" + plugin.getDescription() + "</font></html>";
            description = plugin.getDescription();
            enabled = p.isBuiltIn();
            String helpText = LoadPlugins.getPluginHelpText(plugin);
            String s = "<html><b>" + plugin.getName() + "</b>" + "<br>" + "Authors: " + plugin.getAuthors() + "<br><br>" + plugin.getDescription() + "<br><br>";
            if(helpText != null && !helpText.equals(description)) {
                s += helpText + "<br><br>";
            }
            details =  s + "Version: " + plugin.getVersion() + "</html>";
            status = "";
            categories = "";
            installedPlugin = p;
            downloadablePlugin = null;

            initButtons();
        }

        /**
         * Download row. The status is the first match in this order: custom, pay-for, pro-only
         * without a pro license, beta, new, noteworthy, and otherwise none.
         */
        public PluginRow(DownloadablePluginInformation.PluginVersion plugin, boolean installing) {
            DownloadablePluginInformation downloadablePluginInfo = plugin.getPlugin();
            this.name = downloadablePluginInfo.getName();
            Color color = GuiUtilities.isDarkThemedUI() ? new Color(140, 140, 140) : new Color(47, 47, 47);

            htmlDescription = "<html><b>" + downloadablePluginInfo.getName() + "</b>: " +
                    "<font color=\"" + GuiUtilities.getColorAsHtml(color) + "\">" + downloadablePluginInfo.getDescription() + "</font></html>";
            description = downloadablePluginInfo.getDescription();

            downloadablePlugin = plugin;
            installedPlugin = null;

            Date date = new Date();
            // Elapsed milliseconds since release; a release date in the future makes this
            // negative.
            long newDate = date.getTime() - downloadablePluginInfo.getReleaseDate().getTime();
            if (downloadablePluginInfo.isCustom()) {
                status = STATUS_CUSTOM;
            } else if (downloadablePluginInfo.isPayFor()) {
                status = STATUS_PAYFOR;
            } else if (downloadablePluginInfo.isProOnly() && !License.isProVersion()) {
                status = STATUS_PRO;
            } else if (downloadablePlugin.isBeta()) {
                status = STATUS_BETA;
            } else if (newDate / 1000 / 60 / 60 / 24 < NEW_THRESHOLD) {
                status = STATUS_NEW;
            } else if (downloadablePluginInfo.isNoteWorthy()) {
                status = STATUS_EXCITING;
            } else {
                status = STATUS_NONE;
            }
            enabled = false;

            categories = downloadablePluginInfo.getCategoriesString();
            // Boolean.TRUE.equals treats a null updates as false, choosing the shorter description
            // HTML.
            if(Boolean.TRUE.equals(updates)) {
                details = plugin.getDetailedHtml();
            } else {
                details = plugin.getDescriptionHtml();
            }

            // Versions already downloading get a disabled "Installing" button from the start.
            if (installing) {
                installButton.setText("Installing");
                installButton.setEnabled(false);
            }

            initButtons();
        }

        private void initButtons() {
            // Buttons are not focusable, so a click leaves focus with the table. The negative side
            // margins narrow the Info and Uninstall buttons.
            styleButton(infoButton, new Insets(0, -10, 0, -10));
            styleButton(uninstallButton, new Insets(0, -10, 0, -10));
            styleButton(installButton, new Insets(0, 0, 0, 0));
        }

        private void styleButton(JButton button, Insets margin) {
            button.setFocusable(false);
            button.setRolloverEnabled(false);
            button.setFocusPainted(false);
            button.setMargin(margin);
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getHtmlDescription() {
            return htmlDescription;
        }

        public String getCategories() {
            return categories;
        }

        public boolean getEnabled() {
            return enabled;
        }

        public boolean getUpdateChecked() {
            return updateChecked;
        }

        public boolean getInstallChecked() {
            return installChecked;
        }

        /**
         * Sets only the Enabled checkbox flag; the model's setValueAt calls it.
         */
        public void setEnabled2(boolean enabled) {
            this.enabled = enabled;
        }

        public void setUpdateChecked(boolean checked) {
            this.updateChecked = checked;
        }

        public void setInstallChecked(boolean checked) {
            this.installChecked = checked;
        }

        public JButton getInfoButton() {
            return infoButton;
        }

        public JButton getUninstallButton() {
            return uninstallButton;
        }

        public String getStatus() {
            return status;
        }

        public JButton getInstallButton() {
            return installButton;
        }

        public PluginDescriptor getInstalledPlugin() {
            return installedPlugin;
        }

        public DownloadablePluginInformation.PluginVersion getDownloadablePlugin() {
            return downloadablePlugin;
        }

        /**
         * Offers Install only in INSTALL_BUTTON mode. Choosing it clicks the row's install button,
         * which runs the same listener path as a direct click. The dialog is parented to the
         * current table.
         */
        void showInfoDialog() {
            String close = "Close";
            String install = "Install";
            String[] options = new String[]{close};
            if (pluginControl == PluginControl.INSTALL_BUTTON) {
                options = new String[]{install, close};
            }
            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(options, "Plugin Info",table, Dialogs.DialogIcon.NO_ICON);
            dialogOptions.setDefaultButton(close);
            if (Dialogs.showDialog(dialogOptions, details).equals(install)) {
                installButton.doClick(0);
            }
        }


    }

    /**
     * Renders [Checkbox + Label] in a TableCell
     */
    private static class CheckboxRenderer extends DefaultTableCellRenderer {
        private final JCheckBox checkBox;

        public CheckboxRenderer(String labelText) {
            this.checkBox = new JCheckBox(labelText);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // A null table is replaced by a fresh GTable only to supply default colours.
            if (table == null) {
                table = new GTable();
            }
            if (isSelected) {
                checkBox.setBackground(table.getSelectionBackground());
                checkBox.setForeground(table.getSelectionForeground());
            } else {
                checkBox.setForeground(table.getForeground());
                // When not selected, the background comes from UI.General.getRowBackgroundColor
                // for the row.
                checkBox.setBackground(UI.General.getRowBackgroundColor(row));
            }
            Boolean value1 = (Boolean)value;
            // A null cell value renders as unchecked.
            if (value1 == null) {
                value1 = false;
            }
            checkBox.setSelected(value1);

            return checkBox;
        }
    }


    /**
     * Non-static so the editor's checkbox can fire the enclosing table's stateChangedListeners.
     * ChangeEvents also follow pressed and armed changes, so one click may fire listeners more
     * than once.
     */
    private class CheckboxEditor extends DefaultCellEditor {

        public CheckboxEditor(String name) {
            super(new JCheckBox(name));
            ((JCheckBox)getComponent()).setOpaque(true);
            ((JCheckBox)getComponent()).addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    stateChangedListeners.fire();
                }
            });
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            if (table == null) {
                table = new GTable();
            }
            // The superclass sets the checkbox from the cell value; the colours below match those
            // used by CheckboxRenderer.
            Component component = super.getTableCellEditorComponent(table, value, isSelected, row, column);
            if (isSelected) {
                component.setBackground(table.getSelectionBackground());
                component.setForeground(table.getSelectionForeground());
             } else {
                component.setForeground(table.getForeground());
                component.setBackground(UI.General.getRowBackgroundColor(row));
            }
            return component;
        }


    }

    /**
     * One JLabel is reused for every cell. The centred variant is used for status icons, and the
     * left-aligned one gets two pixels of padding.
     */
    private static class StringRenderer extends DefaultTableCellRenderer {

        private JLabel comp = new JLabel();

        public StringRenderer(boolean center) {
            comp.setOpaque(true);  //MUST do this for background to show up.
            if (center) {
                comp.setHorizontalAlignment(SwingUtilities.CENTER);
            }
            // The one-pixel right matte border draws column separators, since intercell spacing is
            // zero.
            comp.setBorder(new CompoundBorder(new EmptyBorder(0, center ? 0 : 2, 0, 0), new MatteBorder(0, 0, 0, 1, UI.General.getBorderDarkColor())));

        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (table == null) {
                table = new GTable();
            }
            if (value != null) {
                comp.setText(value.toString());
            }

            if (isSelected) {
                comp.setBackground(table.getSelectionBackground());
                comp.setForeground(table.getSelectionForeground());
            } else {
                comp.setBackground(UI.General.getRowBackgroundColor(row));
            }
            comp.setForeground(table.getForeground());

            return comp;
        }

    }


    /**
     * A listener for when the user clicks on Install in a table
     */
    public abstract static class InstallClickedListener {
        public abstract void onInstall(DownloadablePluginInformation.PluginVersion downloadablePlugin);
    }

    /**
     * Must be set before any Install click; a click with no listener throws IllegalStateException.
     */
    public void setPluginInstalledListener(InstallClickedListener listener) {
        this.installClickedListener = listener;
    }

    /**
     * A listener for when the user clicks on uninstall in a table
     */
    public abstract static class UninstallClickedListener {
        /**
         * Receives the installed plugin's descriptor when its Uninstall button is clicked.
         */
        public abstract void onUninstall(PluginDescriptor plugin);
    }


    /**
     * Must be set before any Uninstall click; a click with no listener throws
     * IllegalStateException.
     */
    public void setPluginUninstalledListener(UninstallClickedListener listener) {
        this.uninstallClickedListener = listener;
    }

    /**
     * Returns a map from InstalledPlugin to Boolean showing whether the checkbox for that plugin is checked. If the
     * table shows no plugins, an empty map is returned.
     */

    public Map<PluginDescriptor, Boolean> getInstalledPluginStates() {
        // An empty map is returned whenever the current table's model isn't a TableSorter, as when
        // no table has been built.
        if(getPluginTableModel() == null) {
            return Collections.emptyMap();
        }
        return getPluginTableModel().getInstalledPluginStates();
    }

    /**
     * Returns a map from PluginVersion to Boolean showing which versions of plugins are checked in the table. If the
     * table shows no plugins, an empty map is returned.
     */
    public Map<DownloadablePluginInformation.PluginVersion, Boolean> getDownloadablePluginStates() {
        // Also returns an empty map when no sorter-backed model exists, so callers never get null.
        if(getPluginTableModel() == null) {
            return Collections.emptyMap();
        }
        return getPluginTableModel().getDownloadablePluginStates();
    }

}
