/*
 * Builds the side panel that shows context help, a built-in tutorial and, on demand, one extra
 * document viewer, all as tabs of one tabbed pane under a header with a close button. The
 * constructor builds the tutorial and help tabs and fixes their indices; a third viewer tab is
 * then added, replaced or removed by helpPanelViewerSelected, clear, checkViewerDocumentsExist and
 * clearViewer, which use urns being non-null as the sign that this tab exists. Which tab is
 * showing and the panel width are kept in user Preferences, and setVisible uses the saved width to
 * place the divider of a parent JSplitPane. isTutorialShowing reports false until loadPreferences
 * has been called once.
 */
package com.nordedex.iseek.gui;

import com.nordedex.components.CloseButton;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.components.BorderlessScrollPane;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.MainMenuManager;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListenerManager;

/**
 * A panel shown beside the main window to view context-sensitive help and the tutorial.
 */
public class HelpPanel extends JPanel {
    /**
     * Horizontal inset in pixels, used on both sides of the header and on the left of the help
     * scroll pane.
     */
    private static final int leftBorder = 6;

    private GTextPane helpTextPane;
    private JTabbedPane tabbedPane;

    private JComponent tutorialPanel;
    private JPanel helpPanel;

    /**
     * KEY_HELP_TYPE stores HELP_VISIBLE, TUTORIAL_VISIBLE or the empty string while hidden;
     * loadPreferences maps those three cases back to showHelp, showTutorial or hiding.
     */
    private static final String KEY_HELP_TYPE = "helpType";
    private static final String HELP_VISIBLE = "helpVisible";
    private static final String TUTORIAL_VISIBLE = "tutorialVisible";
    private static final String KEY_CURRENT_SIZE = "helpPanelSize";

    /**
     * Tab positions are looked up from the tab titles once in the constructor and never change
     * afterwards.
     */
    private final int tutorialIndex;
    private final int helpIndex;
    private final int viewerIndex;

    private static Preferences getPrefs() {
        return Preferences.userNodeForPackage(HelpPanel.class);
    }

    private static Image labelBackground = IconUtilities.getImage("expanderBar.png");
    private final MainMenuManager menuHelper;

    /**
     * Used both as the fixed minimum and preferred width and as the default for the saved width.
     */
    private static final int MINIMUM_WIDTH = 298;
    /**
     * Last width the panel had while visible; setVisible(true) uses it to put the split-pane
     * divider back.
     */
    private int currentSize;
    /**
     * URNs of the documents shown in the viewer tab, with null entries for documents not in the
     * local repository; null itself means no viewer tab.
     */
    private URN[] urns = null;
    /**
     * Fired after every change of the selected tab, once the preference has been updated.
     */
    public final SimpleListenerManager tabListeners = new SimpleListenerManager();

    private DocumentViewer currentDocumentViewer;
    /**
     * Set by loadPreferences; until then isTutorialShowing always answers false.
     */
    private boolean loadedPreferences = false;
    /**
     * The tutorial viewer's own component, stays null when the tutorial could not be built.
     */
    private JComponent tutorialViewer;

    public HelpPanel(MainMenuManager menuHelper) {
        this.menuHelper = menuHelper;
        intialiseHelp();
        initialiseTutorial();
        tabbedPane = new JTabbedPane();
        final String helpTitle = "Help";
        final String tutorialTitle = "Tutorial";
        tabbedPane.addTab(tutorialTitle, tutorialPanel);
        tabbedPane.addTab(helpTitle, helpPanel);
        tutorialIndex = tabbedPane.indexOfTab(tutorialTitle);
        helpIndex = tabbedPane.indexOfTab(helpTitle);
        // With the tutorial at 0 and help at 1 this gives 2, the slot the optional viewer tab is
        // appended into.
        viewerIndex = Math.max(tutorialIndex, helpIndex) + 1; // viewer tab is appended after the help tabs
        tabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // Any index other than the tutorial, including the viewer tab, is recorded as
                // HELP_VISIBLE.
                getPrefs().put(KEY_HELP_TYPE, tabbedPane.getSelectedIndex() == tutorialIndex ? TUTORIAL_VISIBLE : HELP_VISIBLE);
                // Leaving the viewer tab tells its viewer it is no longer viewed, passing true,
                // whereas closing the viewer passes false.
                if(tabbedPane.getSelectedIndex() != viewerIndex) {
                    NoLongerViewedListener no = currentDocumentViewer != null ? currentDocumentViewer.getNoLongerViewedListener() : null;
                    if(no != null) {
                        no.noLongerViewed(true);
                    }
                }
                tabListeners.fire();
            }
        });

        setLayout(new BorderLayout(0, 0));
        add(tabbedPane, BorderLayout.CENTER);
        JPanel northPanel = new JPanel(new BorderLayout());
        // One pixel is added to the header height to make room for the one-pixel bottom matte
        // border set below.
        northPanel.setPreferredSize(new Dimension(100, GuiUtils.getHeaderHeight() + 1));

        EmptyBorder compoundInside = new EmptyBorder(0, leftBorder, 0, leftBorder);
        northPanel.setBorder(BorderFactory.createCompoundBorder(
                new MatteBorder(0, 0, 1, 0, UI.General.getBorderDarkColor()), compoundInside
        ));

        northPanel.setBackground(UI.General.getPanelContentBackgroundColor());
        northPanel.setOpaque(true);

        // Hides the panel and also unticks the quick-help menu toggle so the menu state matches
        // the panel.
        Action close = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                HelpPanel.this.setVisible(false);
                HelpPanel.this.menuHelper.getStandardActions().quickHelpAction.setSelected(false);
            }
        };

        CloseButton closeButton = new CloseButton(close);
        closeButton.setIcon(StandardIcons.platformClose.getIcons().getIcon16());
        closeButton.setRolloverIcon(StandardIcons.platformCloseRollover.getIcons().getIcon16());

        // The close button sits on the left on Mac and on the right on other platforms.
        if (SystemUtilities.isMac()) {
            northPanel.add(closeButton, BorderLayout.WEST);
        } else {
            northPanel.add(closeButton, BorderLayout.EAST);
        }

        GLabel label = new GLabel("Help", SwingConstants.CENTER);
        label.setFont(label.getFont().deriveFont(12f));
        northPanel.add(label, BorderLayout.CENTER);

        add(northPanel, BorderLayout.NORTH);
        setBorder(new MatteBorder(0, 1, 0, 0, UI.General.getBorderLightColor()));
        setOpaque(false);
        // Passing empty text makes setHelpText fill the pane with the welcome heading and message.
        setHelpText("", "");

        // The height comes from the layout of the children just added, while the width is pinned
        // to MINIMUM_WIDTH.
        Dimension d = new Dimension(MINIMUM_WIDTH, (int) getMinimumSize().getHeight());
        setMinimumSize(d);
        setPreferredSize(d);

        currentSize = getPrefs().getInt(KEY_CURRENT_SIZE, MINIMUM_WIDTH);
    }

    /**
     * While visible the live width is stored; while hidden the width remembered at hide time is
     * stored, since a hidden panel's size is not meaningful.
     */
    public void savePreferences(){
        getPrefs().putInt(KEY_CURRENT_SIZE, isVisible() ? (int)getSize().getWidth() : currentSize);
    }

    /**
     * Any stored value other than the two known ones, including the empty string written on hide,
     * leaves the panel hidden; showHelp and showTutorial write their value back.
     */
    public void loadPreferences() {
        loadedPreferences = true;
        String helpVisible = getPrefs().get(KEY_HELP_TYPE, "");
        if (helpVisible.equals(HELP_VISIBLE)) {
            showHelp();
        } else if (helpVisible.equals(TUTORIAL_VISIBLE)) {
            showTutorial();
        } else {
            setVisible(false);
        }
    }

    private void intialiseHelp() {
        helpTextPane = new GTextPane();
        helpTextPane.setEditable(false);
        helpTextPane.setEditorKit(GuiUtils.createHtmlEditorKit());
        helpTextPane.addHyperlinkListener(new DefaultHyperlinkListener());

        helpPanel = new JPanel(new BorderLayout());
        helpPanel.setBackground(UI.General.getPanelContentBackgroundColor());
        // Horizontal scrolling is turned off so the HTML wraps to the panel width.
        JScrollPane scrollPane = new BorderlessScrollPane(helpTextPane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBackground(UI.General.getPanelContentBackgroundColor());
        scrollPane.setBorder(new EmptyBorder(0, leftBorder, 0, 0));
        helpPanel.add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Loads the tutorial importer reflectively, makes sure the archive exists, imports it, then
     * picks a viewer factory flagged for the help panel; any failure path ends with a message
     * panel instead of a viewer.
     */
    private void initialiseTutorial() {
        //if there is more than one document in a geneious tutorial, then the following hack doesn't work (it is written with the
        //assumption that there is only one).

        AnnotatedPluginDocument tutorialDocument = null;
        try {
            // A ClassNotFoundException here is swallowed and leaves tutorialDocument null, which
            // leads to the "not installed" message; the other checked failures are rethrown and
            // abort construction.
            DocumentFileImporter importer = (DocumentFileImporter) PluginManager.loadClass("com.nordedex.plugins.teaching.TutorialDocumentImporter").newInstance();

            TutorialArchiver.createTutorialArchive();

            // Relative path, resolved against the process working directory, matching where
            // TutorialArchiver writes.
            File tutorialFile = new File("resources/tutorial.tutorial.zip");
            final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();

             importer.importDocuments(tutorialFile, new DocumentFileImporter.ImportCallback() {
                 public AnnotatedPluginDocument addDocument(PluginDocument doc) {
                     AnnotatedPluginDocument x = DocumentUtilities.createAnnotatedPluginDocument(doc);
                     documents.add(x);
                     return x;
                 }
                 public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument doc) {
                     documents.add(doc);
                     return doc;
                 }
            }, ProgressListener.EMPTY);

            // The code below keeps only the first document, so a multi-document archive is
            // rejected outright.
            if(documents.size() > 1) {
                throw new RuntimeException("More than one document inside the Geneious tutorial");
            }
            tutorialDocument = documents.get(0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (DocumentImportException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            // no tutorial plugin installed, so the panel only shows a message
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        DocumentViewerFactory factory = null;
        if(tutorialDocument != null) {
            // The first factory flagged as shown in the help panel is used; the others are
            // ignored.
            for (DocumentViewerFactory viewerFactory : PluginUtilities.getDocumentViewerFactories(new AnnotatedPluginDocument[]{tutorialDocument})) {
                if (viewerFactory.isDisplayedInHelpPanel()) {
                    factory = viewerFactory;
                    break;
                }
            }
        }

        if(factory == null) {
            tutorialPanel = new GPanel();
            tutorialPanel.add(new JLabel("<html>Geneious Education plugin not installed,<br>Tutorial cannot be loaded.<br><br>Turn on Geneious Education in<br>Tools / Preferences / Plugins<br>then restart " + ProductName.getProductName() + ".</html>"));
            return;
        }

        try {
            // Loads the document contents now so a broken archive is reported in the tab instead
            // of inside the viewer.
            tutorialDocument.getDocument();
        } catch (DocumentOperationException e) {
            tutorialPanel = new GPanel();
            tutorialPanel.add(new JLabel("<html>Failed to load built-in tutorial:<br>" + e.getMessage() + "<br><br>Try restarting or re-installing " + Geneious.getName()));
            return;
        }

        final DocumentViewer viewer = factory.createViewer(new AnnotatedPluginDocument[]{tutorialDocument});

        // The viewer's back and forward actions are made available without a pro licence and
        // exposed through a provider that offers only those two to the toolbar.
        final GeneiousAction backAction = viewer.getActionProvider().getBackAction().setProOnly(false);
        final GeneiousAction forwardAction = viewer.getActionProvider().getForwardAction().setProOnly(false);
        tutorialViewer = viewer.getComponent();
        ActionProvider provider = new ActionProvider() {
            public GeneiousAction getBackAction() {
                return backAction;
            }

            public GeneiousAction getForwardAction() {
                return forwardAction;
            }
        };
        ViewerToolbar toolbar = new ViewerToolbar(tutorialViewer, provider, factory);
        GeneiousActionToolbar geneiousActionToolbar = toolbar.getToolbar();
        geneiousActionToolbar.setBackground(getBackground());
        geneiousActionToolbar.setBorder(new MatteBorder(0, 0, 1, 0, UI.General.getBorderLightColor()));
        tutorialPanel = new GPanel(new BorderLayout());
        tutorialPanel.add(geneiousActionToolbar, BorderLayout.NORTH);
        tutorialPanel.add(tutorialViewer, BorderLayout.CENTER);
    }

    public JTextPane getTextPane() {
        return helpTextPane;
    }

    /**
     * Only for non-installed builds with no archive yet: zips ../docs/tutorial into
     * resources/tutorial.tutorial.zip, turning an IOException into a RuntimeException.
     */
    private static class TutorialArchiver {

        private static void createTutorialArchive() {
            if (ProductName.isInstalledBuild()) return;

            File tutorialFile = new File("resources" + File.separator + "tutorial.tutorial.zip");
            if (FileUtilities.exists(tutorialFile)) return;

            // build the tutorial archive from the tutorial sources
            File tutorialDirectory = new File(StringUtilities.join(File.separator, Arrays.asList("..", "docs", "tutorial")));
            try {
                FileUtilities.zip(tutorialDirectory, tutorialFile, false, ProgressListener.EMPTY);
            } catch (IOException e) {
                throw new RuntimeException("couldn't write tutorial", e);
            }
        }
    }

    /**
     * Last heading and text given to setHelpText, after null and newline handling, so repeated
     * identical calls skip re-rendering.
     */
    private String previousHelpHeading = null;
    private String previousHelpText = null;

    /**
     * Must run on the event dispatch thread. Null arguments become empty strings, and an outer
     * html wrapper is stripped so the text can sit inside this method's own body; for example
     * "<html><b>Hi</b></html>" becomes "<b>Hi</b>".
     */
    public void setHelpText(String helpHeading, String helpText) {
        Utils.assertEventDispatchThread();
        if(helpText == null)
        {
            helpText = "";
        }

        helpText = normaliseNewlines(helpText);
        if (helpHeading == null) {
            helpHeading = "";
        }
        
        // The comparison uses the normalised input, before the html wrapper is stripped or the
        // welcome text is substituted.
        if(helpHeading.equals(previousHelpHeading) && helpText.equals(previousHelpText)) {
            return;
        }
        previousHelpHeading = helpHeading;
        previousHelpText = helpText;

        if(helpText.startsWith("<html>")) {
            helpText = helpText.substring("<html>".length());

            int endTag = helpText.indexOf("</html>");
            if(endTag > 0) {
                helpText = helpText.substring(0, endTag);
            }
        }
        // Empty text replaces the heading too, so a heading given with no text is not shown.
        if(helpText.length() == 0) {
            helpHeading = "Welcome to "+ProductName.getProductName();
            helpText = "Click on one of the services listed on the left-hand side of this window for help on that particular service.";
        }

        StringBuilder htmlText = new StringBuilder();
        htmlText.append("<head>");
        htmlText.append("<style type=\"text/css\">");
        htmlText.append(GuiUtilities.getHtmlStylesheet());
        htmlText.append("</style>");
        htmlText.append("</head>");


        // Heading and text are inserted as raw HTML, so markup in either is rendered rather than
        // escaped.
        htmlText.append("<body> <h2 class=\"orange\">").append(helpHeading).append("</h2>").append(helpText).append("</body>");
        helpTextPane.setText(htmlText.toString());

        //make sure we are showing the top of the panel if the content has changed
        helpTextPane.setCaretPosition(0);
        // Resetting caret and scroll keeps new content from opening at the old scroll offset.
        helpTextPane.scrollRectToVisible(new Rectangle(0,0));
    }

    /**
     * Carriage-return pairs are collapsed first so each becomes one space rather than two; for
     * example "a\r\nb\nc" becomes "a\nb\nc" and then "a b c".
     */
    private static String normaliseNewlines(String docText) {
        String newlines = "\r\n";
        String newlines2 = "\n";
        String spaces = " ";
        docText = docText.replace(newlines, newlines2);
        docText = docText.replace(newlines2, spaces);
        return docText;
    }

    public void showHelp() {
        showTab(helpIndex, HELP_VISIBLE);
    }

    public void showTutorial() {
        showTab(tutorialIndex, TUTORIAL_VISIBLE);
    }

    /**
     * Selects the tab, shows the panel, ticks the quick-help menu toggle and records the choice in
     * preferences.
     */
    private void showTab(int tabIndex, String helpVisible) {
        tabbedPane.setSelectedIndex(tabIndex);
        setVisible(true);
        menuHelper.getStandardActions().quickHelpAction.setSelected(true);
        getPrefs().put(KEY_HELP_TYPE, helpVisible);
    }

    @Override
    public void setVisible(boolean setVisible) {
        // On hiding a visible panel, a width of 0, as for a panel never laid out, is not saved,
        // and the preference is cleared so the next start leaves the panel hidden.
        if(!setVisible && isVisible()) {
            int w = (int) getSize().getWidth();
            if(w != 0) {
                currentSize = w;
            }
            getPrefs().put(KEY_HELP_TYPE, "");
        }
        super.setVisible(setVisible);

        // In a split pane the divider is collapsed to 0 while hidden; on show it is placed so the
        // panel gets currentSize, e.g. a 1200-pixel split with a 298 width and a 5-pixel divider
        // puts it at 897.
        if(getParent() instanceof JSplitPane) {
            JSplitPane split = (JSplitPane) getParent();
            split.setDividerSize(setVisible ? GuiUtils.getDividerSize() : 0);
            if(setVisible) {
                split.setDividerLocation((int)split.getSize().getWidth() - currentSize - split.getDividerSize());
            }
        }
    }

    /**
     * Returns false if the user keeps the viewer's unsaved changes; otherwise closes the viewer
     * tab and returns true. No prompt is shown when there is no viewer or it has no action
     * provider.
     */
    public boolean clear() {
        if(currentDocumentViewer != null) {
            ActionProvider ap = currentDocumentViewer.getActionProvider();
            if(ap != null) {
                if(!ViewersPanelUtilities.confirmSaveChanges(ap.getSaveAction(), "The open tutorial has changes that must be saved or discarded.",
                        "Changes could not be saved. Do you want to shut down anyway (unsaved changes will be lost)?", null)) {
                    return false;
                }
            }
        }

        clearViewer();
        return true;
    }

    /**
     * Element-wise equality where null matches null; a null array never matches anything, so the
     * first viewer request after start or after clearing always builds a new tab.
     */
    private boolean arraysEqual(Object[] a, Object[] otherA) {
        if(a == null || otherA == null) {
            return false;
        }
        if(a.length != otherA.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if(a[i] == null) {
                if(otherA[i] != null) {
                    return false;
                }
                continue;
            }
            if(!a[i].equals(otherA[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Licence state when the viewer tab was last built; a change forces a rebuild even for the
     * same documents.
     */
    public boolean wasPro = false;

    /**
     * Documents outside the local repository get a null URN. When both the URNs and the licence
     * state are unchanged the existing tab is just reselected; otherwise unsaved changes are
     * confirmed, the old viewer is told it is gone, and the tab is added or replaced.
     */
    public void helpPanelViewerSelected(final String title, final Icon icon, final JComponent viewerComponent, AnnotatedPluginDocument[] viewedDocuments, final DocumentViewer documentViewer) {
        URN[] newUrns = new URN[viewedDocuments.length];
        for (int i = 0; i < newUrns.length; i++) {
            if(viewedDocuments[i].isInLocalRepository()) {
                newUrns[i] = viewedDocuments[i].getURN();
            }
        }
        if(wasPro == License.isProVersion() && arraysEqual(newUrns, urns)) {
            tabbedPane.setSelectedIndex(viewerIndex);
            if(!isVisible()) {
                setVisible(true);
            }

            return;
        }

        if(currentDocumentViewer != null) {
            ActionProvider ap = currentDocumentViewer.getActionProvider();
            if(ap != null) {
                if(!ViewersPanelUtilities.confirmSaveChanges(ap.getSaveAction(), "A tutorial is already open that has unsaved changes. The changes must be saved or discarded before the new tutorial can be opened.",
                        "Changes could not be saved. Do you want to continue anyway (unsaved changes will be lost)?", null)) {
                    return;
                }
            }
        }

        // Recorded only after the save prompt succeeds, so a cancelled switch keeps the old
        // identity and the old viewer.
        wasPro = License.isProVersion();
        urns = newUrns;
        

        NoLongerViewedListener no = currentDocumentViewer != null ? currentDocumentViewer.getNoLongerViewedListener() : null;
        if(no != null) {
            no.noLongerViewed(false);
        }

        // Two tabs means no viewer tab yet; three means one exists at viewerIndex and is replaced
        // in place, keeping its original icon.
        if(tabbedPane.getTabCount() == 2) {
            tabbedPane.addTab(title, icon, viewerComponent);
        } else if(tabbedPane.getTabCount() == 3) {
            tabbedPane.setComponentAt(viewerIndex, viewerComponent);
            tabbedPane.setTitleAt(viewerIndex, title);
        } else {
            throw new RuntimeException("Unkown help panel tab state: " + tabbedPane.getTabCount() + " tabs");
        }
        if(!isVisible()) {
            setVisible(true);
            menuHelper.getStandardActions().quickHelpAction.setSelected(true);
        }
        currentDocumentViewer = documentViewer;

        tabbedPane.setSelectedIndex(viewerIndex);
    }

    /**
     * Closes the viewer tab as soon as any tracked document is missing or has left the local
     * repository; null URNs are skipped, so documents that were never local are not checked.
     */
    public void checkViewerDocumentsExist() {
        if(urns == null) {
            return;
        }

        for (URN urn : urns) {
            if(urn != null) {
                boolean shouldClose = false;
                AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(urn);
                if(doc == null || !doc.isInLocalRepository()) {
                    shouldClose = true;
                }

                if(shouldClose) {
                    clearViewer();
                    return;
                }
            }
        }
    }

    private void clearViewer() {
        // Runs on the event dispatch thread, immediately if already there, since it changes Swing
        // components.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                NoLongerViewedListener no = currentDocumentViewer != null ? currentDocumentViewer.getNoLongerViewedListener() : null;
                if(no != null) {
                    no.noLongerViewed(false);
                }

                // Removing the tab only when urns is set prevents removing a tab that is not
                // there.
                if(urns != null) {
                    tabbedPane.remove(viewerIndex);
                    urns = null;
                    currentDocumentViewer = null;
                }
            }
        });
    }

    /**
     * For the tutorial tab this returns the inner viewer component, which is null when the
     * tutorial could not be loaded; for the other tabs it returns the tab component itself.
     */
    public JComponent getCurrentComponent() {
       JComponent c = (JComponent)tabbedPane.getSelectedComponent();
        if(c == tutorialPanel){
            return tutorialViewer;
        }
        else {
            return c;
        }
    }

    public boolean isTutorialShowing() {
        if(!loadedPreferences) {
            return false;
        }
        return isVisible() && tabbedPane.getSelectedIndex() == tutorialIndex;
    }
}
