/*
 * Provides a non-modal find dialog that searches either a plain Swing text component or a viewer
 * that supplies a Findable, whichever getCurrentFindableComponent picks from the focused frame.
 * That target is worked out again each time the dialog gains focus, is shown, or runs a search,
 * and the result is kept in fields such as textComponent, findable and lastComponentType. Text
 * component searches run straight away on the event thread. Findable searches run on a worker
 * thread that reports through progressListener; its volatile fields are copied onto the progress
 * bar by updateProgressNow, and cancelSearch is read back through isCanceled. The dialog's
 * position is stored in Preferences under keys specific to each monitor.
 */
package com.nordedex.iseek.gui;

import com.nordedex.components.CloseButton;
import com.nordedex.components.HistorySearchField;
import com.nordedex.components.StatusBar;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.Findable;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.application.MenuHelper;
import com.nordedex.iseek.application.globalSearch.NonInstantiable;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.JTextComponent;

import jebl.util.ProgressListener;

import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.framework.JeblDialog;

public class FindDialog extends JeblDialog {

    /**
     * Search field whose text is trimmed by getTextToFind before any use; it starts with the last
     * searched text loaded from preferences.
     */
    private final HistorySearchField findText = new HistorySearchField("findDialog", "Enter text to find in document");
    private final JCheckBox caseSensitiveChkbx = new JCheckBox("Case Sensitive");
    /**
     * Set by getCurrentFindableComponent only when a text component is chosen as the target, and
     * cleared to null at the start of every such call.
     */
    private JTextComponent textComponent = null;
    /**
     * The Findable currently in use; getCurrentFindableComponent compares it by identity, so its
     * options are rebuilt only when a different Findable shows up.
     */
    private Findable findable = null;
    private final StatusBar statusBar = new StatusBar();
    private final CloseButton cancelButton;
    private final JProgressBar progressBar;
    private static final String KEY_PREV_FIND_TEXT = "previousFindText";
    /**
     * The X and Y keys always get the monitor suffix from getMonitorKeySuffix appended before they
     * are used.
     */
    private static final String KEY_X = "findDialogX";
    private static final String KEY_Y = "findDialogY";
    /**
     * Default passed to getInt, so that restoreSavedLocation can tell that no position has been
     * stored yet.
     */
    private static final int NO_SAVED_LOCATION = Integer.MIN_VALUE;

    /**
     * Every key this dialog stores goes into the single preferences node for this class's package.
     */
    private Preferences getPrefs() {
        return Preferences.userNodeForPackage(FindDialog.class);
    }

    /**
     * The viewer wrapper that owns the Findable; it is given focus before a Findable search
     * starts.
     */
    private DocumentViewerWrapper findableComponent = null;
    /**
     * Set together with findableDocumentViewerWrapperToSelect and used only by
     * selectDocumentViewerToFindWithin; both are reset on every target resolution.
     */
    private ViewersPanel findableViewersPanel = null;
    private DocumentViewerWrapper findableDocumentViewerWrapperToSelect = null;
    /**
     * Extra options supplied by the Findable; null when a text component is the target. They are
     * passed into every FindOptions, and their identity decides whether the options panel is
     * rebuilt.
     */
    private Options findableAdditionalOptions;
    /**
     * Holds either the Findable's options panel or the Case Sensitive checkbox, never both.
     */
    private final JPanel optionsComponent = new JPanel();

    private final MenuHelper menuHelper;
    private JLabel findLabel;

    /**
     * The order matters here: initDialog builds the layout, pack gives the dialog its size, and
     * only then can restoreSavedLocation check the real width and height against the owner's
     * bounds.
     */
    public FindDialog(Frame owner, MenuHelper menuHelper) {
        super(owner);

        this.menuHelper = menuHelper;

        findText.setColumns(20);

        findText.setText(getPrefs().get(KEY_PREV_FIND_TEXT, ""));
        // Selecting the restored text means that typing replaces it rather than adding to it.
        findText.selectAll();

        optionsComponent.setBorder(new EmptyBorder(10, 10, 10, 10));

        setModal(false);

        setTitle("Find in Document");

        // This button only raises the flag; a running search sees it through
        // progressListener.isCanceled.
        cancelButton = new CloseButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                cancelSearch = true;
            }
        });
        // requireNonNull makes a missing icon fail here with a NullPointerException instead of
        // leaving an empty icon.
        cancelButton.setIcon(new ImageIcon(Objects.requireNonNull(IconUtilities.getImage("cancel11.gif"))));
        cancelButton.setRolloverIcon(new ImageIcon(Objects.requireNonNull(IconUtilities.getImage("cancel11_roll.png"))));

        // The range 0 to 10000 matches the scaling of currentProgress by 10000 in
        // updateProgressNow, which gives the bar a resolution of 0.01 percent.
        progressBar = new JProgressBar(0, 10000);

        initDialog();

        pack();

        restoreSavedLocation(owner);

        setResizable(false);

        addWindowFocusListener(new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e) {

                // Uses the window that just lost focus, so the dialog targets the frame the user
                // came from instead of asking the focus manager, which would now report the dialog
                // itself.
                getCurrentFindableComponent(e.getOppositeWindow());
            }

            public void windowLostFocus(WindowEvent e) {
            }
        });

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing the window cancels any search and turns the owner window and the
                // controls back on, as the Close button does.
                cancelSearch = true;
                setFindingNow(false);
            }
        });

        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentMoved(ComponentEvent e) {
                // Each move schedules saveLocationRunnable through CallSoon with a 1000 delay,
                // instead of writing preferences on every move event.
                CallSoon.add(saveLocationRunnable, 1000, true);
            }

            @Override
            public void componentHidden(ComponentEvent e) {
                // When the dialog is hidden, the pending save is dropped and run at once, so the
                // final position is always stored.
                CallSoon.cancel(saveLocationRunnable);
                saveLocationRunnable.run();
            }
        });
    }

    /**
     * Stores the current position under keys suffixed with the monitor bounds of the target
     * window. For example, an owner on a screen at (1920,0) sized 2560x1440 stores under
     * findDialogX_1920_0_2560_1440.
     */
    private final Runnable saveLocationRunnable = () -> {
        String monitorKeySuffix = getMonitorKeySuffix(getTargetWindow());
        getPrefs().putInt(KEY_X + monitorKeySuffix, getX());
        getPrefs().putInt(KEY_Y + monitorKeySuffix, getY());
    };

    /**
     * Uses the saved position only when both coordinates exist and, if there is an owner, the
     * whole dialog rectangle fits inside the owner's bounds. Example: owner bounds (0,0,1000,800)
     * and a 400x150 dialog saved at (700,100) reach x=1100, so the dialog is centred on the owner
     * instead.
     */
    private void restoreSavedLocation(Window owner) {
        String monitorKeySuffix = getMonitorKeySuffix(owner);
        int savedX = getPrefs().getInt(KEY_X + monitorKeySuffix, NO_SAVED_LOCATION);
        int savedY = getPrefs().getInt(KEY_Y + monitorKeySuffix, NO_SAVED_LOCATION);
        boolean hasSavedLocation = savedX != NO_SAVED_LOCATION && savedY != NO_SAVED_LOCATION;
        if (hasSavedLocation && (owner == null || owner.getBounds().contains(new Rectangle(savedX, savedY, getWidth(), getHeight())))) {
            setLocation(savedX, savedY);
        } else {
            setLocationRelativeTo(owner);
        }
        // Runs in both branches, so the final position is checked against the screen either way.
        GuiUtilities.ensureWindowIsOnScreen(this);
    }

    /**
     * Falls back to the dialog itself when there is no owner, so saving still has a window whose
     * monitor can be looked up.
     */
    private Window getTargetWindow() {
        Window owner = getOwner();
        return owner != null ? owner : this;
    }

    /**
     * Gives no suffix when there is no window or graphics configuration, so the plain keys are
     * used; otherwise the suffix encodes the monitor's x, y, width and height.
     */
    private static String getMonitorKeySuffix(Window window) {
        GraphicsConfiguration configuration = window != null ? window.getGraphicsConfiguration() : null;
        if (configuration == null) {
            return "";
        }
        Rectangle bounds = configuration.getBounds();
        return "_" + bounds.x + "_" + bounds.y + "_" + bounds.width + "_" + bounds.height;
    }

    /**
     * The actions used here are field initialisers written later in the file, but field
     * initialisers run before the constructor body, so they already exist when the constructor
     * calls this.
     */
    private void initDialog() {
        findPrevBtn = new JButton(findPrevAction);
        findPrevBtn.setMnemonic('p');
        findNextBtn = new JButton(findNextAction);
        findNextBtn.setMnemonic('n');
        findAllBtn = new JButton(findAllAction);
        findAllBtn.setMnemonic('a');

        final JButton closeButton = new JButton("Close");
        closeButton.setMnemonic('d');
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelSearch = true;
                setFindingNow(false);
                closeDialog();
            }
        });

        // WHEN_IN_FOCUSED_WINDOW lets Escape work whichever control in the dialog has focus, and
        // it goes through closeButton.doClick so it follows exactly the same close path.
        findText.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeFindDialog");
        findText.getActionMap().put("closeFindDialog", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                closeButton.doClick();
            }
        });

        // F3 and menu-mask G run Find Next, matching the shortcut declared in findNextOptions, so
        // the key works while the dialog has focus as well.
        findText.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), "findNext");
        findText.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_G, GuiUtilities.MENU_MASK), "findNext");
        findText.getActionMap().put("findNext", findNextAction);

        // The Shift forms of the same keys run Find Previous.
        findText.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, KeyEvent.SHIFT_MASK), "findPrevious");
        findText.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_G, GuiUtilities.MENU_MASK | KeyEvent.SHIFT_MASK), "findPrevious");
        findText.getActionMap().put("findPrevious", findPrevAction);

        // With an empty or whitespace-only field the find buttons start disabled; caretListener
        // keeps them in step once the dialog has been shown.
        if (getTextToFind().length() < 1) {
            findBtnAction.setEnabled(false);
            findNextBtn.setEnabled(false);
            findPrevBtn.setEnabled(false);
        }
        getRootPane().setDefaultButton(findNextBtn);
        // Clicking the checkbox sets the default button again, so Enter keeps running Find Next.
        caseSensitiveChkbx.addActionListener(e -> getRootPane().setDefaultButton(findNextBtn));

        getContentPane().setLayout(new BorderLayout());

        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        panel.setBorder(new EmptyBorder(8, 0, 0, 0));
        // With REMAINDER, every component added with these constraints gets its own row, stretched
        // across with 15 pixel side insets.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.insets = new Insets(0, 15, 0, 15);

        Box box = Box.createHorizontalBox();
        findLabel = new JLabel("Find");
        box.add(findLabel);
        box.add(Box.createHorizontalStrut(5));
        box.add(findText);
        panel.add(box, constraints);
        // Left empty here; checkOptionsPanelContainsCorrectComponent fills it once a target has
        // been resolved.
        panel.add(optionsComponent, constraints);

        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new BorderLayout());
        buttonsPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
        JPanel findButtonsPanel = new JPanel(new BorderLayout(8, 8));
        findButtonsPanel.add(findNextBtn, BorderLayout.NORTH);
        findButtonsPanel.add(findPrevBtn, BorderLayout.CENTER);
        findButtonsPanel.add(findAllBtn, BorderLayout.SOUTH);
        buttonsPanel.add(findButtonsPanel, BorderLayout.NORTH);
        // The empty centre panel takes up the extra height, which keeps the find buttons at the
        // top and Close at the bottom.
        buttonsPanel.add(new JPanel(), BorderLayout.CENTER);
        buttonsPanel.add(closeButton, BorderLayout.SOUTH);

        getRootPane().setDefaultButton(findNextBtn);
        getContentPane().add(panel, BorderLayout.CENTER);
        getContentPane().add(buttonsPanel, BorderLayout.EAST);

        JPanel statusPanel = new JPanel(new BorderLayout());

        JPanel cancelPanel = new JPanel(new BorderLayout());
        // The cancel button and progress bar sit to the left of the status text; they stay hidden
        // until updateProgressNow shows them during a background search.
        cancelPanel.add(cancelButton, BorderLayout.WEST);
        cancelPanel.add(progressBar, BorderLayout.CENTER);

        statusPanel.add(cancelPanel, BorderLayout.WEST);
        statusPanel.add(statusBar, BorderLayout.CENTER);
        getContentPane().add(statusPanel, BorderLayout.SOUTH);
    }

    /**
     * Fires on every caret change in the field, typing included, and enables the find buttons only
     * when the trimmed text is not empty, so "   " counts as empty.
     */
    private final CaretListener caretListener = new CaretListener() {
        @Override
        public void caretUpdate(CaretEvent e) {
            final boolean hasText = getTextToFind().length() > 0;
            findBtnAction.setEnabled(hasText);
            findNextBtn.setEnabled(hasText);
            findAllBtn.setEnabled(hasText);
            findPrevBtn.setEnabled(hasText);
            getRootPane().setDefaultButton(findNextBtn);
        }
    };

    /**
     * Result codes from getCurrentFindableComponent; NO_FIND means there is nothing to search.
     */
    private static final int TEXT_COMPONENT_FIND = 1;
    private static final int FINDABLE_FIND = 2;
    private static final int NO_FIND = 0;

    public void showDialog() {
        // Passing null keeps whatever text is already in the field.
        showDialog(null);
    }
    
    public void showDialog(String searchText) {
        // The listener is removed here and added again at the end, so repeated calls never
        // register it twice and setting the text programmatically does not run it.
        findText.removeCaretListener(caretListener);

        // When nothing can be searched, the dialog is not shown at all.
        if (getCurrentFindableComponent(null) == FindDialog.NO_FIND) return;

        // Non-null text replaces the field content; findAction passes an empty string for ordinary
        // menu events, which clears the field.
        if (searchText != null) findText.setText(searchText);
        findText.selectAll();
        selectDocumentViewerToFindWithin();

        // Focuses the target inside its own window first; requestFocus then brings the dialog
        // forward, and its override moves the focus into the search field.
        if (textComponent != null) {
            textComponent.requestFocusInWindow();
        }

        if (findableComponent != null) {
            findableComponent.requestFocusInWindow();
        }

        requestFocus();
        
        // The progress controls start hidden for each showing and appear only once a background
        // search reports progress.
        cancelButton.setVisible(false);
        progressBar.setVisible(false);
        setVisible(true);
        findText.requestFocusInWindow();

        findText.addCaretListener(caretListener);
    }

    private void closeDialog() {
        setVisible(false);
    }

    /**
     * Cached result of the last resolution, returned when the dialog itself has focus.
     */
    private int lastComponentType = NO_FIND;

    /**
     * Resolves the search target in this order: the first viewer wrapper, selected one first,
     * whose Findable is non-null; a wrapper containing exactly one suitable text component; the
     * menu target if it is a JTextPane; the frame's exportable component if it is a JTextPane;
     * otherwise NO_FIND.
     */
    private int getCurrentFindableComponent(Window focusWindow) {

        // When the dialog has focus, the focus manager would return the dialog and not the
        // document frame, so the cached answer is used.
        if (focusWindow == null && isFocused()) {
            return lastComponentType;
        }

        Window focusedWindow;
        if (focusWindow == null) {
            KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            focusedWindow = manager.getFocusedWindow();
        } else {
            focusedWindow = focusWindow;
        }

        AbstractFrame frame;
        if (focusedWindow instanceof AbstractFrame) {
            frame = (AbstractFrame) focusedWindow;
        }else{
            // Dialogs and other windows that are not frames fall back to the application's main
            // frame.
            frame = GuiUtilities.getMainFrame();
        }

        final JComponent menuTargetComponent = menuHelper.getMenuTargetComponent();

        // Earlier references are cleared so that a stale target cannot survive a failed lookup.
        textComponent = null;
        JComponent component = frame != null ? frame.getExportableComponent() : null;

        findableViewersPanel = null;
        findableDocumentViewerWrapperToSelect = null;

        if (component instanceof DocumentViewerWrapper) {
            DocumentViewerWrapper viewerWrapper = (DocumentViewerWrapper) component;
            ViewersPanel parentWindowComponent = viewerWrapper.getParentWindowComponent();
            final List<DocumentViewerWrapper> viewerWrappers = parentWindowComponent.getViewerWrappersWithSelectedFirst();
            for (DocumentViewerWrapper dvw : viewerWrappers) {
                final Findable findable = dvw.getFindable();
                if (findable != null) {
                    // Options are rebuilt and the viewer recorded only for a new Findable. When
                    // the same one is found again, the viewer fields reset above stay null, and
                    // selectDocumentViewerToFindWithin then does nothing.
                    if (findable != this.findable) {
                        this.findable = findable;
                        // The callable reads the field each time it is called, so the options
                        // always see the current search text and not a copy.
                        Callable<String> callable = () -> getTextToFind();
                        findableAdditionalOptions = this.findable.getAdditionalOptions(callable);
                        findableAdditionalOptions.restorePreferences();
                        findableComponent = dvw;
                        findableViewersPanel = parentWindowComponent;
                        findableDocumentViewerWrapperToSelect = dvw;

                        checkOptionsPanelContainsCorrectComponent();
                    }
                    lastComponentType = FINDABLE_FIND;
                    return FINDABLE_FIND;
                } else {
                    // A wrapper without a Findable clears the Findable state before the text
                    // component check, so a Findable seen afterwards counts as new and gets its
                    // options rebuilt.
                    this.findable = null;
                    findableComponent = null;
                    findableAdditionalOptions = null;
                }

                JTextComponent jTextComponentChild = getJTextComponentChild(dvw.getComponent());
                if (jTextComponentChild != null) {
                    findableViewersPanel = parentWindowComponent;
                    findableDocumentViewerWrapperToSelect = dvw;
                    textComponent = jTextComponentChild;
                    checkOptionsPanelContainsCorrectComponent();
                    lastComponentType = TEXT_COMPONENT_FIND;
                    return TEXT_COMPONENT_FIND;
                }
            }
        } else {
            findable = null;
            findableComponent = null;
            findableAdditionalOptions = null;
        }

        // Runs after the Findable state has been cleared, so the options row switches back to the
        // checkbox.
        checkOptionsPanelContainsCorrectComponent();

        // A text pane under the menu target is preferred over the frame's exportable component.
        if (menuTargetComponent instanceof JTextPane) {
            textComponent = (JTextPane) menuTargetComponent;
            lastComponentType = TEXT_COMPONENT_FIND;
            return TEXT_COMPONENT_FIND;
        }

        if (component instanceof JTextPane) {
            textComponent = (JTextPane) component;
            lastComponentType = TEXT_COMPONENT_FIND;
            return TEXT_COMPONENT_FIND;
        }

        lastComponentType = NO_FIND;
        return NO_FIND;
    }

    /**
     * Starts as a fresh Options object and not null, so the first check, where
     * findableAdditionalOptions is still null, still differs and builds the checkbox layout.
     */
    private Options findableAdditionalOptionsWhenLastChecked = new Options(FindDialog.class);

    /**
     * Rebuilds the options row only when the options object has changed identity. Because the
     * dialog cannot be resized, pack is what fits the dialog to the new contents.
     */
    private void checkOptionsPanelContainsCorrectComponent() {
        if(findableAdditionalOptions == findableAdditionalOptionsWhenLastChecked){
            return;
        }

        findableAdditionalOptionsWhenLastChecked = findableAdditionalOptions;

        optionsComponent.removeAll();
        if(findableAdditionalOptions != null){
            optionsComponent.setLayout(new BorderLayout());
            optionsComponent.add(findableAdditionalOptions.getPanel(), BorderLayout.CENTER);
        } else {
            optionsComponent.setLayout(new FlowLayout());
            optionsComponent.add(caseSensitiveChkbx);
        }

        // Find All appears only for a Findable that says it can find all; text component targets
        // never show it.
        findAllBtn.setVisible(findable != null && findable.canFindAll());

        pack();
    }

    /**
     * Searches a container for one target text component: a scroll pane's viewport view is checked
     * directly; no children gives null; one child is searched recursively; with several children,
     * a result comes back only when exactly one child subtree yields one. Example: a panel holding
     * two tall text areas gives null.
     */
    private static JTextComponent getJTextComponentChild(Container cont) {
        Component[] components = cont.getComponents();
        if (cont instanceof JScrollPane) {
            return getTextComponentOrChildTextComponent(((JScrollPane) cont).getViewport().getView());
        } else {
            if (components.length == 0) {
                return null;
            }
            if (components.length == 1) {
                return getTextComponentOrChildTextComponent(components[0]);
            } else {
                JTextComponent component = null;
                Component[] childComponents = components;
                for (Component child : childComponents) {
                    JTextComponent textComponentOrChildTextComponent = getTextComponentOrChildTextComponent(child);
                    if (textComponentOrChildTextComponent != null) {
                        // A second match makes the result ambiguous, so the whole search gives up.
                        if (component != null) return null;
                        component = textComponentOrChildTextComponent;
                    }
                }
                return component;
            }
        }
    }

    /**
     * Accepts a text component only if it is not a JTextField and is more than 30 pixels tall,
     * which skips single-line and very small fields; anything else that is a Container is searched
     * recursively.
     */
    private static JTextComponent getTextComponentOrChildTextComponent(Component component) {
        if (component instanceof JTextComponent && !(component instanceof JTextField) && component.getHeight() > 30) {
            return (JTextComponent) component;
        } else if (component instanceof Container) {
            return getJTextComponentChild((Container) component);
        }
        return null;
    }
    /**
     * Assigned in initDialog, which the constructor calls before the dialog is shown.
     */
    private JButton findNextBtn;
    private JButton findPrevBtn;
    private JButton findAllBtn; 
    private final Action findBtnAction = new AbstractAction("Find") {
        public void actionPerformed(ActionEvent e) {
            doFind(true, true, false);
        }
    };

    /**
     * Menu entry that opens the dialog; the action command becomes the search text only when the
     * event source is a NonInstantiable.
     */
    private final Action findAction = new AbstractAction("Find in Document...") {
        public void actionPerformed(ActionEvent e) {
            String searchText = "";
            if(e != null && e.getSource() instanceof NonInstantiable) {
                searchText = e.getActionCommand();
            }
            showDialog(searchText);
        }
    };

    private final GeneiousActionOptions findAllOptions = new GeneiousActionOptions("Find All");
    /**
     * Find All searches forwards from the start and asks for every match.
     */
    private final GeneiousAction findAllAction = new GeneiousAction(findAllOptions) {
        public void actionPerformed(ActionEvent e) {
            doFind(true, true, true);
        }
    };

    private final GeneiousActionOptions findNextOptions = new GeneiousActionOptions("Find Next")
            .setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_G, GuiUtilities.MENU_MASK));
    /**
     * Find Next continues forwards from the current position.
     */
    private final GeneiousAction findNextAction = new GeneiousAction(findNextOptions) {
        public void actionPerformed(ActionEvent e) {
            doFind(false, true, false);
        }
    };
    private final GeneiousActionOptions findPrevOptions = new GeneiousActionOptions("Find Previous")
            .setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_G, GuiUtilities.MENU_MASK | KeyEvent.SHIFT_MASK));
    /**
     * Find Previous continues backwards from the current position.
     */
    private final GeneiousAction findPrevAction = new GeneiousAction(findPrevOptions) {
        public void actionPerformed(ActionEvent e) {
            doFind(false, false, false);
        }
    };

    private void setStatusMessage(String message) {
        statusBar.setExtraMessage(message);
    }

    /**
     * Bundles the trimmed text, the checkbox state, both direction flags and the Findable's
     * options, which are null for text component targets.
     */
    private Findable.FindOptions getCurrentFindOptions(boolean isFromStart, boolean isForward) {
        return new Findable.FindOptions(getTextToFind(), caseSensitiveChkbx.isSelected(), isFromStart, isForward, findableAdditionalOptions);
    }
    
    private String getTextToFind(){
        return findText.getText().trim();
    }

    /**
     * Resolves the target again on every call, so a change of focused viewer changes what is
     * searched. Text component searches finish on the event thread; Findable searches run on a
     * worker thread.
     */
    private void doFind(boolean isFromStart, boolean isForwards, boolean isFindAll) {
        int currentFindableComponent = getCurrentFindableComponent(null);

        final String textToFind = getTextToFind();

        selectDocumentViewerToFindWithin();

        if (currentFindableComponent == TEXT_COMPONENT_FIND) {
            textComponent.requestFocusInWindow();
            // A new wrapper around the text component is made for each search.
            FindableForTextComponent component = new FindableForTextComponent(textComponent);
            Findable.FindOptions currentFindOptions = getCurrentFindOptions(isFromStart, isForwards);
            currentFindOptions.setFindAll(isFindAll);
            final boolean find = component.find(currentFindOptions);
            setFindingNow(false);
            findComplete(isFromStart, isForwards, find, textToFind);
        } else if (currentFindableComponent == FINDABLE_FIND) {
            if (findableComponent != null) findableComponent.requestFocusInWindow();

            if(findableAdditionalOptions != null){
                // Saves the option values before the search, so they are restored the next time
                // this Findable is chosen.
                findableAdditionalOptions.savePreferences();
            }

            Findable.FindOptions currentFindOptions = getCurrentFindOptions(isFromStart, isForwards);
            currentFindOptions.setFindAll(isFindAll);
            final String searchText = textToFind;

            // When the dialog is hidden (for example when Find Next is run from the main window),
            // progress goes to a separate progress frame instead of the dialog's own bar.
            final boolean isDialogHidden = !isVisible();
            final ProgressListener listener = isDialogHidden ?
                    new ProgressFrame("Searching", "Searching...", getOwner()) : progressListener;

            final Runnable runnable = () -> {
                Window owner = getOwner();
                if (owner != null) {
                    GuiUtilities.setWindowEnabled(owner, true);
                }
            };
            if (isDialogHidden) {
                // Schedules turning the owner window back on after 600; the worker's finally block
                // cancels this once the search ends.
                CallSoon.add(runnable, 600, false);
            }

            // done is set by the worker when it ends; hasFinished is set by the event thread when
            // it has switched the UI into the searching state. Both are changed under the lock on
            // done, so either the worker schedules setFindingNow(false) or the event thread skips
            // setFindingNow(true), and the UI is never left disabled.
            final AtomicBoolean done = new AtomicBoolean(false);
            final AtomicBoolean hasFinished = new AtomicBoolean(false);
            final Runnable searchTask = () -> {
                try {
                    // The shared progress state and the cancel flag are reset at the start of each
                    // search.
                    cancelSearch = false;
                    isIndeterminate = true;
                    currentProgressMessage = "";
                    currentProgress = 0;
                    updateProgressSoon();

                    final boolean foundInThread = findable.find(currentFindOptions, listener);
                    // findComplete requires the event thread, so the result is passed back through
                    // invokeLater.
                    SwingUtilities.invokeLater(() -> findComplete(isFromStart, isForwards, foundInThread, searchText));
                } finally {
                    synchronized (done) {
                        done.set(true);
                        if (hasFinished.get()) {
                            SwingUtilities.invokeLater(() -> setFindingNow(false));
                        }
                    }
                    // Reports completion to the listener in every case, including when find
                    // throws.
                    listener.setProgress(1);
                    CallSoon.cancel(runnable);
                }
            };

            new Thread(searchTask, "Find Dialog").start();

            // Give quick searches a moment to finish before switching the UI into the searching state
            long milliTime = SystemUtilities.milliTime();
            // Blocks the event thread for up to 100 ms, checking every 30 ms. Example: a 40 ms
            // search is seen as done at the 60 ms check, so this returns without ever disabling
            // the controls.
            while (SystemUtilities.milliTime() - milliTime < 100) {
                if (done.get()) return;
                try {
                    Thread.sleep(30);
                } catch (InterruptedException ignored) {
                }
            }
            // Checked again under the lock, because the worker may finish between the last poll
            // and this point.
            synchronized (done) {
                if (!done.get()) {
                    hasFinished.set(true);
                    setFindingNow(true);
                }
            }
        }
    }

    private void selectDocumentViewerToFindWithin() {
        // The viewer panel is assigned together with this wrapper, so it is non-null whenever this
        // check passes.
        if (findableDocumentViewerWrapperToSelect != null) {
            findableViewersPanel.setSelectedViewer(findableDocumentViewerWrapperToSelect);
        }
    }

    /**
     * Written by the worker through progressListener and read on the event thread by
     * updateProgressNow, hence volatile.
     */
    private volatile boolean cancelSearch = false;
    private volatile double currentProgress = 0;
    private volatile String currentProgressMessage = "";
    private volatile boolean isIndeterminate = true;
    /**
     * Does nothing unless a search has been marked as running, so searches under 100 ms or already
     * finished show nothing. Example: progress 0.4237 gives a bar value of 4237 and the status
     * "42% Searching ...".
     */
    private final Runnable updateProgressNow = new Runnable() {
        public void run() {
            if (!isFindingNow) return;
            if (!progressBar.isVisible()) {
                progressBar.setVisible(true);
                cancelButton.setVisible(true);
            }

            int progressValue = (int) (currentProgress * 10000);
            progressBar.setIndeterminate(isIndeterminate);
            if (!isIndeterminate) progressBar.setValue(progressValue);

            String currentProgressMessage = FindDialog.this.currentProgressMessage;

            // A blank message is replaced with a default text, so the status line is never empty
            // while a search runs.
            if (currentProgressMessage.length() == 0) {
                currentProgressMessage = "Searching ...";
            }

            String statusMessage = isIndeterminate ? currentProgressMessage :
                    String.format("%1.0f%% %s", currentProgress * 100, currentProgressMessage);
            setStatusMessage(statusMessage);
        }
    };

    /**
     * Used only while the dialog is visible; each setter stores its value and schedules a repaint,
     * and isCanceled exposes the flag set by the cancel, Close and window-closing paths.
     */
    private final ProgressListener progressListener = new ProgressListener() {
        protected void _setProgress(double fractionCompleted) {
            isIndeterminate = false;
            currentProgress = fractionCompleted;
            updateProgressSoon();
        }

        protected void _setIndeterminateProgress() {
            isIndeterminate = true;
            updateProgressSoon();
        }

        protected void _setMessage(String message) {
            currentProgressMessage = message;
            updateProgressSoon();
        }

        @Override
        public boolean isCanceled() {
            return cancelSearch;
        }
    };

    private void updateProgressSoon() {
        // Progress callbacks schedule the update through CallSoon with a 100 delay, so the bar is
        // not repainted directly from the worker thread.
        CallSoon.add(updateProgressNow, 100, false);
    }

    /**
     * Only written on the event thread by setFindingNow, and read there by updateProgressNow.
     */
    private boolean isFindingNow = false;

    /**
     * Must run on the event thread. While a search runs it disables the owner window, the
     * Findable's options, the buttons, the label and the field; when the search stops it also
     * hides the progress controls.
     */
    private void setFindingNow(boolean findingNow) {
        Utils.assertIsEventThread();
        isFindingNow = findingNow;
        if (!findingNow) {
            cancelButton.setVisible(false);
            progressBar.setVisible(false);
        }
        boolean enabled = !findingNow;

        GuiUtilities.setWindowEnabled(getOwner(), enabled);
        if(findableAdditionalOptions != null){
            findableAdditionalOptions.setEnabled(enabled);
        }

        findNextBtn.setEnabled(enabled);
        findAllBtn.setEnabled(enabled);
        findPrevBtn.setEnabled(enabled);
        findLabel.setEnabled(enabled);
        findText.setEnabled(enabled);
    }

    /**
     * Stores the searched text in preferences only when it is 8192 characters or fewer, but always
     * adds it to the field's history. A miss is reported by mode: from the start gives "not
     * found", forwards gives "end of document", backwards gives "start of document".
     */
    private void findComplete(boolean isFromStart, boolean isForwards, boolean found, String searchedText) {
        Utils.assertIsEventThread();
        if(searchedText.length() <= 8192) {
            getPrefs().put(KEY_PREV_FIND_TEXT, searchedText);
        }
        findText.saveDictionaryWord(searchedText);
        if (found) {
            setStatusMessage("\"" + searchedText + "\" found");
        } else {
            if (isFromStart) {
                setStatusMessage("\"" + searchedText + "\" not found");
            } else if (isForwards) {
                setStatusMessage("end of document");
            } else {
                setStatusMessage("start of document");
            }
            getRootPane().setDefaultButton(findNextBtn);
        }
    }

    public Action getFindAction() {
        return findAction;
    }

    public GeneiousAction getFindNextAction() {
        return findNextAction;
    }

    public GeneiousAction getFindPrevAction() {
        return findPrevAction;
    }

    /**
     * Enables or disables the three public actions together, depending on whether any target can
     * be resolved right now.
     */
    public void checkActionEnabledStates() {
        if (getCurrentFindableComponent(null) == NO_FIND) {
            findAction.setEnabled(false);
            findNextAction.setEnabled(false);
            findPrevAction.setEnabled(false);
        } else {
            findAction.setEnabled(true);
            findNextAction.setEnabled(true);
            findPrevAction.setEnabled(true);
        }
    }

    /**
     * Returns the viewer's Findable or a new wrapper around the text component, but only when that
     * target is currently showing; otherwise it returns null.
     */
    public Findable getCurrentFindable(){
        int currentFindableComponent = getCurrentFindableComponent(null);

        if (currentFindableComponent == FINDABLE_FIND &&
                findableComponent != null && findableComponent.isShowing()){

            Findable findable = findableComponent.getFindable();
            if(findable != null){
                return findable;
            }
        }

        if(currentFindableComponent == TEXT_COMPONENT_FIND && textComponent != null && textComponent.isShowing()){

            return new FindableForTextComponent(textComponent);
        }

        return null;
    }

    @Override
    public void requestFocus(){
        super.requestFocus();
        findText.grabFocus();
    }
}
