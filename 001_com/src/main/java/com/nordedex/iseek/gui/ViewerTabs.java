/*
 * Shows a set of document viewers either as one component, as tabs, or as an empty placeholder,
 * and keeps the main frame's help text in step with the selected viewer. Callers must call
 * clearTabs first, then addTab once per viewer, then doneAddingTabs. clearTabs creates the tab
 * pane that addTab fills, and doneAddingTabs picks the final layout. Viewers with INFO precedence
 * are grouped into one expandable pane, which is added as a final "Info" tab. A shared change
 * listener handles every selection change, whether it comes from the top-level tabs or from the
 * Info sections: it offers to save the viewer being left, tells that viewer it is no longer
 * viewed, refreshes help and notifies tab-change listeners.
 */
package com.nordedex.iseek.gui;

import com.nordedex.components.AbstractExpandableOptions;
import com.nordedex.components.TabExpandableOptions;
import com.nordedex.core.services.MainFrameHelperBase;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.iseek.application.MainMenuManager;
import com.nordedex.iseek.plugin.NoDocumentViewerFactory;
import com.nordedex.utilities.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Contains either a single viewer, or a JTabbedPane with multiple viewers as tabs.
 *
 */
public class ViewerTabs extends JComponent {

    /**
     * HTML shown as help text whenever the selected viewer's factory returns null from getHelp.
     */
    private static final String NO_HELP_HELP = "<i><font color=\"gray\">No help available for this viewer</font></i>";
    private JTabbedPane tabbedPane;
    private TabExpandableOptions infoTabbedPane;
    private Component previousComponent; //the component currently added to this panel
    /**
     * The viewer the change listener last saw selected, which is the one being left on the next
     * change; clearTabs resets it to null so the first selection after a rebuild triggers no save
     * prompt.
     */
    private DocumentViewerWrapper oldTab = null;
    private MainMenuManager menuHelper;
    private MainFrameHelperBase mainFrameHelper;
    private PropertyChangeListener viewerFocusListener;
    private Border tabbedPaneBorder;

    /**
     * Viewers in the order addTab received them; in the multi-tab case doneAddingTabs indexes this
     * list by the tab pane's selected index.
     */
    private List<DocumentViewerWrapper> currentlyDisplayedViewers = new ArrayList<DocumentViewerWrapper>();
    /**
     * Fired only when the selection moves from one non-null viewer to a different one, not on
     * every change event.
     */
    private SimpleListenerManager tabChangeListeners = new SimpleListenerManager();

    public ViewerTabs(MainMenuManager menuHelper, MainFrameHelperBase helper) {
        // Theme: border line along the top edge.
        setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UI.General.getBorderDarkColor()));

        this.menuHelper = menuHelper;
        this.mainFrameHelper = helper;
        // Refreshes help only when some viewer is shown and keyboard focus is inside this
        // component, so focus moving elsewhere in the window leaves the help text alone.
        this.viewerFocusListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (currentlyDisplayedViewers.isEmpty())
                    return;

                if (!GuiUtils.containsFocus(ViewerTabs.this))
                    return;

                if (getSelectedViewerWrapper() != null) {
                    updateHelp();
                }
            }
        };
        KeyboardFocusListeners.addListener(viewerFocusListener);
        setLayout(new BorderLayout());
    }

    /**
     * Passes Info section switches to changeListener with a null event, so picking a section
     * inside Info takes the same path as switching a top-level tab.
     */
    private SimpleListener simpleChangeListener = new SimpleListener() {
        public void objectChanged() {
            changeListener.stateChanged(null);
        }
    };

    private ChangeListener changeListener = new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {

            DocumentViewerWrapper currentlySelected = getSelectedViewerWrapper();
            if (currentlySelected != null) {
                // Example: oldTab is A and the user selects B, so A may be offered a save, A is
                // told it is no longer viewed, help switches to B and listeners fire; reselecting
                // A itself only reaches the menu update.
                if (oldTab != null && currentlySelected != oldTab) {
                    UsageTrackingConstants.recordEvent("viewerTabChange=" + currentlySelected.getName());
                    //Use the save action to figure out if there's anything to save in the viewer we are leaving
                    //and ask the user if they want to save if there is anything

                    if (oldTab.isSaveActionEnabled()) {
                        final GeneiousAction saveAction = oldTab.getSaveAction();
                        String yes = "Save";
                        String no = "Don't Save";
                        String message =
                                "<html><b>Do you want to save changes?</b><br><br>" +
                                "You have made changes in " + oldTab.getName() + " that will only appear in other viewers if you save." +
                                "<br><br>If you don't save, you can still change back to " + oldTab.getName() + " and save later " +
                                "as long as you don't make further changes in another viewer.</html>";
                        // The dialog returns the label of the chosen button, which is then
                        // compared with "Save".
                        String response = Dialogs.showDialog(new Dialogs.DialogOptions(
                                new String[]{"Save", no},
                                "Save Changes?",
                                ViewerTabs.this,
                                Dialogs.DialogIcon.QUESTION
                            ), message);
                        if (response.equals(yes)) {
                            saveAction.actionPerformed(null);
                            // If the save action is still enabled after running, the changes are
                            // treated as unsaved; the message is posted with invokeLater so it
                            // shows after the current event finishes.
                            if (saveAction.isEnabled()) {
                                //changes weren't saved!
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        Dialogs.showMessageDialog("Changes could not be saved.");
                                    }
                                });
                            }
                        }
                    }
                    NoLongerViewedListener noLongerViewedListener = oldTab.getNoLongerViewedListener();
                    if (noLongerViewedListener != null) {
                        Logs.fine("((Abortable)component).abort() from changeListener");
                        noLongerViewedListener.noLongerViewed(true);
                    }
                    updateHelp();
                    tabChangeListeners.fire();
                }
                // Recorded even when no change was handled, so the next event has a viewer to
                // compare against.
                oldTab = currentlySelected;
            }
            // The menu is told on every event, including when nothing is selected.
            menuHelper.visibleViewerChanged();
        }
    };


    /**
     * Builds the title as the viewer name plus " Help" and the text from its factory, then sets
     * them later on the Swing thread; nothing happens if no viewer or factory is available.
     */
    private void updateHelp(){
        DocumentViewerWrapper selected = getSelectedViewerWrapper();
        if(selected == null){
            return;
        }
        DocumentViewerFactory factory = selected.getViewerFactory();
        if(factory == null){
            return;
        }
        final String helpTitle = selected.getName() + " Help";
        final String helpTextRaw = factory.getHelp();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                mainFrameHelper.setHelpText(helpTitle, helpTextRaw == null ? NO_HELP_HELP : helpTextRaw);
            }
        });
    }

    /**
     * The answer depends on previousComponent, i.e. on which layout doneAddingTabs chose: the tab
     * pane, a lone viewer, or the placeholder panel, which yields null.
     */
    public DocumentViewerWrapper getSelectedViewerWrapper(){
        if(previousComponent == null){
            return null;
        }
        if(previousComponent instanceof JTabbedPane){
            Component comp = tabbedPane.getSelectedComponent();
            if (comp == null)
                return null;
            DocumentViewerWrapper toReturn;

            // A selected tab that is not a viewer is taken to be the Info pane, and the viewer is
            // then its one selected section; the pane is set to one tab at a time, so more than
            // one selected section is an error.
            if (comp instanceof DocumentViewerWrapper) {
                toReturn = (DocumentViewerWrapper)comp;
            } else  {
                List<String> selection = infoTabbedPane.getSelectedTabs();
                if (selection.isEmpty())
                    return null;
                if (selection.size() != 1) {
                    throw new IllegalStateException("More than one tab selected! " + selection);    
                }
                toReturn = (DocumentViewerWrapper) infoTabbedPane.getSectionComponent(selection.get(0));
            }
            return toReturn;
        }
        if(previousComponent instanceof DocumentViewerWrapper){
            return (DocumentViewerWrapper)previousComponent;
        }
        return null;
    }

    public List<DocumentViewerWrapper> getCurrentlyDisplayedViewers() {
        // Returns a copy, so callers cannot change the internal list.
        return new ArrayList<DocumentViewerWrapper>(currentlyDisplayedViewers);
    }

    public void addTabChangeListener(SimpleListener listener) {
        tabChangeListeners.add(listener);
    }

    public void removeTabChangeListener(SimpleListener listener) {
        tabChangeListeners.remove(listener);
    }

    /**
     * Sets the border used for the tabbed pane holding multiple viewers.
     *
     * @param tabbedPaneBorder border applied to the tabbed pane when it is next created by {@link #clearTabs()}.
     */
    public void setTabbedPaneBorder(Border tabbedPaneBorder) {
        this.tabbedPaneBorder = tabbedPaneBorder;
    }


    /**
     * A new JTabbedPane is made on each call, and the old one loses its listener first so it can
     * no longer fire; the border from setTabbedPaneBorder is applied here, and the layout is only
     * set the first time.
     */
    public void clearTabs(){
        oldTab = null;
        if(previousComponent!=null){
            remove(previousComponent);
        }
        currentlyDisplayedViewers.clear();
        if (infoTabbedPane != null) {
            infoTabbedPane.removeTabChangeListener(simpleChangeListener);
            infoTabbedPane.removeAllSections();
            infoTabbedPane = null;
        }
        if (tabbedPane == null) {
            setLayout(new BorderLayout());
            setOpaque(false);
            tabbedPane = new JTabbedPane();
        } else {
            tabbedPane.removeChangeListener(changeListener);
            tabbedPane.removeAll();
            tabbedPane = new JTabbedPane();
        }
        tabbedPane.setBorder(tabbedPaneBorder);
        tabbedPane.addChangeListener(changeListener);
    }

    /**
     * INFO viewers go into the Info pane, which is created on first need; all other viewers become
     * tabs at once, with an icon and tooltip when a factory exists. Every viewer is appended to
     * the displayed list either way.
     */
    public void addTab(DocumentViewerWrapper viewerComp) {
        DocumentViewerFactory factory = viewerComp.getViewerFactory();
        if (factory != null && factory.getPrecedence() == DocumentViewerFactory.ViewPrecedence.INFO) {
            if (infoTabbedPane == null) {
                infoTabbedPane = new TabExpandableOptions("ViewerTabs", false, 0);
                infoTabbedPane.setOneTabAtATime(true);
                infoTabbedPane.setCollapsingEnabled(false);
                infoTabbedPane.addTabChangeListener(simpleChangeListener);
                infoTabbedPane.setShowNamesInTabs(true);
                infoTabbedPane.setShowSectionHeadings(false);
            }
            AbstractExpandableOptions.SectionInfo info = new AbstractExpandableOptions.SectionInfo(viewerComp.getName(), viewerComp.getName(), null);
            info.setVisible(true);
            int index = getIndexInInfoTabs(viewerComp);
            infoTabbedPane.addSection(info, viewerComp, false, index);
            // Only a section placed first, normally Properties, is expanded on insertion.
            if (index == 0) {
                infoTabbedPane.setExpanded(viewerComp.getName(), true, true);
            }
        } else {
            tabbedPane.add(viewerComp.getName(), viewerComp);
            if (factory != null) {
                int index = tabbedPane.indexOfComponent(viewerComp);
                tabbedPane.setIconAt(index, ViewersPanel.getIcon(factory));
                tabbedPane.setToolTipTextAt(index, factory.getDescription());
            }
        }
        currentlyDisplayedViewers.add(viewerComp);
    }

    //keeps the properties tab at the start of infoTabs, otherwise they are displayed a-z order.
    private int getIndexInInfoTabs(DocumentViewerWrapper viewer) {
        if (viewer.getName().equals("Properties")) {
            return 0;
        }
        // Scans the existing sections, skipping Properties, and returns the first position whose
        // name sorts after the new one, ignoring case. Example: sections Properties, Annotations,
        // Text and new "Notes": Annotations sorts before Notes, Text after, so 2 is returned. -1
        // is returned when nothing sorts later.
        for (int i=0; i<infoTabbedPane.getNumberOfSections(); i++) {
            DocumentViewerWrapper tab = (DocumentViewerWrapper) infoTabbedPane.getSection(i);
            if (tab.getName().equals("Properties")) { //want to put infoTab after the properties viewer as we want Properties at the start.
                continue;
            }
            if (viewer.getName().compareToIgnoreCase(tab.getName()) < 0)  {
                return i;
            }
        }
        return -1;
    }

    /**
     * Must follow the last addTab. The Info pane, if any, is added as the last tab, and the tab
     * count then chooses the layout.
     */
    public void doneAddingTabs() {
        if (infoTabbedPane != null) {
            tabbedPane.addTab("Info", infoTabbedPane);
            infoTabbedPane.loadPreferences();
        }

        if (tabbedPane.getTabCount() == 0) {
            // With no tabs, an empty transparent panel with a 200x50 minimum size stands in, so
            // getSelectedViewerWrapper returns null.
            JPanel thing = new JPanel(new BorderLayout());
            thing.setOpaque(false);
            thing.setMinimumSize(new Dimension(200, 50));
            add(thing, BorderLayout.CENTER);
            repaint();
            previousComponent = thing;
        }
        else if (tabbedPane.getTabCount() == 1) {
            Logs.fine("1 viewer");
            // With one tab, its component is taken out of the tab pane and shown directly, so
            // there is no tab strip. Help comes from the first viewer in the list and is reset to
            // the default when that viewer has no factory or a NoDocumentViewerFactory.
            Component comp = tabbedPane.getComponentAt(0);
            tabbedPane.remove(comp);
            add(comp, BorderLayout.CENTER);
            revalidate();
            previousComponent = comp;
            DocumentViewerWrapper selectedViewer = currentlyDisplayedViewers.isEmpty() ? null : currentlyDisplayedViewers.get(0);
            DocumentViewerFactory factory = selectedViewer == null ? null : selectedViewer.getViewerFactory();

            if(factory != null && !(factory instanceof NoDocumentViewerFactory)) {
                String helpTitle = selectedViewer.getName() + " Help";
                String helpTextRaw = factory.getHelp();
                mainFrameHelper.setHelpText(helpTitle, helpTextRaw == null ? NO_HELP_HELP : helpTextRaw);
            }
            else{
                mainFrameHelper.resetHelpTextToDefault();
            }
        } else {
            // oldTab is set to the current selection before changeListener runs, so this first
            // call sees no change and only updates the menu.
            oldTab = (DocumentViewerWrapper) tabbedPane.getSelectedComponent();
            add(tabbedPane, BorderLayout.CENTER);
            previousComponent = tabbedPane;
            tabbedPane.revalidate();
            repaint();
            changeListener.stateChanged(null);
            // Help is taken from the list entry at the selected tab position.
            DocumentViewerWrapper selectedViewer = currentlyDisplayedViewers.get(tabbedPane.getSelectedIndex());
            DocumentViewerFactory factory = selectedViewer.getViewerFactory();
            if(factory != null){
                String helpTitle = selectedViewer.getName() + " Help";
                String helpTextRaw = factory.getHelp();
                mainFrameHelper.setHelpText(helpTitle, helpTextRaw == null ? NO_HELP_HELP : helpTextRaw);
            }
        }
    }

    public void setSelectedViewer(DocumentViewerWrapper viewer) {
        // An INFO viewer is expanded inside the Info pane, and the Info tab is selected only when
        // that pane is still inside the tab pane, which is not so when it was shown alone. Other
        // viewers are selected by name.
        if (viewer.getViewerFactory() != null && viewer.getViewerFactory().getPrecedence() == DocumentViewerFactory.ViewPrecedence.INFO) {
            infoTabbedPane.setExpanded(viewer.getName(), true, true);
            if (tabbedPane.indexOfComponent(infoTabbedPane) != -1) {
                tabbedPane.setSelectedComponent(infoTabbedPane);
            }
        } else {
            setSelectedViewer(viewer.getName(), false);
        }
    }

    /**
     * Sets the selected viewer.
     * @param name the name of the viewer to select
     * @param throwExceptionIfNotFound whether to throw a exception if the viewer could not be found
     * @return the component belonging to the selected viewer or null if the viewer was not found
     */
    public JComponent setSelectedViewer(final String name, boolean throwExceptionIfNotFound) {
        // Lets the search running in the Runnable hand its result back to this method.
        final AtomicReference<DocumentViewerWrapper> wrapper = new AtomicReference<DocumentViewerWrapper>(null);
        // With no tabs, as in the single-viewer and placeholder layouts, or when the named viewer
        // is already selected, the current viewer is returned and no switch is made.
        if (tabbedPane.getTabCount() == 0 || (getSelectedViewerWrapper() != null && getSelectedViewerWrapper().getName().equals(name))) {
            wrapper.set(getSelectedViewerWrapper());
        } else {
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    // Top-level tab titles are matched first; Info sections are looked up only
                    // when no title matches.
                    for (int i = 0; i < tabbedPane.getTabCount(); i++) {
                        if (tabbedPane.getTitleAt(i).equals(name)) {
                            tabbedPane.setSelectedIndex(i);
                            wrapper.set(getSelectedViewerWrapper());
                            return;
                        }
                    }
                    if (infoTabbedPane != null) {
                        wrapper.set((DocumentViewerWrapper) infoTabbedPane.getSectionComponent(name));
                        if (wrapper.get() != null) {
                            tabbedPane.setSelectedComponent(infoTabbedPane);
                            infoTabbedPane.setExpanded(name, true, true);
                        }
                    }
                }
            });
        }


        // Thrown only with more than one tab. The message lists each tab title followed by a
        // semicolon, e.g. "ERROR: Failed to find X in Sequence;Info;".
        if (throwExceptionIfNotFound && wrapper.get() == null && tabbedPane.getTabCount() > 1) {
            String error = "ERROR: Failed to find " + name + " in ";
            for (int i = 0; i < tabbedPane.getTabCount(); i++) {
                error += tabbedPane.getTitleAt(i) + ";";
            }
            GeneralUtilities.println(error);
            throw new IllegalStateException(error);
        }

        // Returns the viewer's component, not the wrapper itself.
        return wrapper.get() == null ? null : wrapper.get().getComponent();
    }

    public void clearStuffForTesting() {
        // With previousComponent cleared, getSelectedViewerWrapper returns null and clearTabs
        // skips removing the old component.
        previousComponent = null;
    }

    public JTabbedPane getTabbedPane() {
        return tabbedPane;
    }
}
