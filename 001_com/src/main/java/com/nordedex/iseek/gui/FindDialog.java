/*
 * Runs a non-modal "Find in Document" dialog that searches whichever document view the user was
 * last working in. Each search first resolves a target through getCurrentFindableComponent. The
 * target is either a viewer that supplies its own Findable, which brings its own options panel and
 * runs on a background thread, or a single large text component, which is searched at once on the
 * event thread through FindableForTextComponent. Progress from a background search reaches the
 * volatile progress fields through progressListener and is drawn on the event thread by
 * updateProgressNow. setFindingNow and findComplete bracket each search, locking and unlocking the
 * controls and reporting the outcome.
 */
package com.nordedex.iseek.gui;

import com.nordedex.components.CloseButton;
import com.nordedex.components.HistorySearchField;
import com.nordedex.components.StatusBar;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.Findable;
import com.nordedex.geneious.publicapi.plugin.Findable.FindOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.application.MainMenuManager;
import com.nordedex.iseek.application.globalSearch.NonInstantiable;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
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
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.JTextComponent;

import jebl.util.ProgressListener;

import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.framework.JeblDialog;

/**
 * Non-modal find window tied to one owner frame. Its fields hold the resolved search target, and
 * they are overwritten each time getCurrentFindableComponent runs.
 */
public class FindDialog extends JeblDialog {
    /**
     * History field whose last search text is restored from preferences in the constructor and
     * saved again by findComplete.
     */
    private HistorySearchField findText = new HistorySearchField("findDialog", "Enter text to find in document");
    private JCheckBox caseSensitiveChkbx = new JCheckBox("Case Sensitive");
    /**
     * Target text component, set only when the resolver picks the plain-text path and cleared at
     * the start of every resolution.
     */
    private JTextComponent textComponent = null;
    /**
     * Findable of the chosen viewer; the resolver compares it by identity to decide whether to
     * rebuild the additional options.
     */
    Findable findable = null;
    private final StatusBar statusBar = new StatusBar();
    private final CloseButton cancelButton;
    private final JProgressBar progressBar;

    /**
     * Preference key under which the last search text is kept between sessions.
     */
    private static final String KEY_PREV_FIND_TEXT = "previousFindText";

    JButton findNextBtn;
    JButton findPrevBtn;
    JButton findAllBtn;
    private MainMenuManager menuHelper;

    /**
     * User-level preference node for this class's package, used to read and write
     * KEY_PREV_FIND_TEXT.
     */
    private Preferences getPrefs() {
        return Preferences.userNodeForPackage(FindDialog.class);

    }

    /**
     * Viewer wrapper that owns the current Findable, used for focusing before a search and by
     * getCurrentFindable.
     */
    private DocumentViewerWrapper findableComponent = null;
    private ViewersPanel findableViewersPanel = null;
    /**
     * Viewer the resolver wants brought to the front before searching, together with the panel
     * that can select it.
     */
    private DocumentViewerWrapper findableDocumentViewerWrapperToSelect = null;
    private Options findableAdditionalOptions;
    private final JPanel optionsComponent = new JPanel();
    private JLabel findLabel;

    public FindDialog(Frame owner, MainMenuManager menuHelper) {
        super(owner);
        this.menuHelper = menuHelper;

        findText.setColumns(20);
        // Starts with the previous session's search text, which is empty if none was stored, and
        // selects it so typing replaces it.
        findText.setText(getPrefs().get(KEY_PREV_FIND_TEXT, ""));
        findText.selectAll();

        optionsComponent.setBorder(new EmptyBorder(10, 10, 10, 10));

        setModal(false);
        setTitle("Find in Document");

        // The small cancel control only raises cancelSearch; the running search sees it through
        // progressListener.isCanceled.
        cancelButton = new CloseButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                cancelSearch = true;
            }
        });
        cancelButton.setIcon(new ImageIcon(IconUtilities.getImage("cancel11.gif")));
        cancelButton.setRolloverIcon(new ImageIcon(IconUtilities.getImage("cancel11_roll.png")));

        // Range of 0 to 10000 gives 0.01% steps, matching the fraction times 10000 used in
        // updateProgressNow.
        progressBar = new JProgressBar(0, 10000);
        initDialog();
        pack();
        setLocationRelativeTo(owner);
        setResizable(false);
        // When the dialog gains focus, the opposite window is the one that just lost it, normally
        // the document window, so the target is resolved from that window rather than from the
        // dialog itself.
        addWindowFocusListener(new WindowFocusListener() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
                getCurrentFindableComponent(e.getOppositeWindow());
            }

            @Override
            public void windowLostFocus(WindowEvent e) {
            }
        });

        // Closing with the window control stops the search and unlocks the owner window so it is
        // not left disabled.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancelSearch = true;
                setFindingNow(false);
            }
        });
    }

    /**
     * Builds the buttons, key bindings and layout. It must run after the actions are created and
     * before pack in the constructor.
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

        // Close cancels any running search and restores the controls before hiding, the same
        // cleanup as windowClosing.
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelSearch = true;
                setFindingNow(false);
                closeDialog();
            }
        });
        // WHEN_IN_FOCUSED_WINDOW makes Escape work from any control in the dialog; the binding
        // clicks the Close button so the same cleanup runs.
        findText.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeFindDialog");
        findText.getActionMap().put("closeFindDialog", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                closeButton.doClick();
            }
        });
        // F3 and menu-key G run Find Next, and the Shift versions run Find Previous, matching the
        // menu shortcuts set on the actions.
        findText.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), "findNext");
        findText.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_G, GuiUtilities.MENU_MASK), "findNext");
        findText.getActionMap().put("findNext", findNextAction);
        findText.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.SHIFT_MASK), "findPrevious");
        findText.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_G, GuiUtilities.MENU_MASK | InputEvent.SHIFT_MASK), "findPrevious");
        findText.getActionMap().put("findPrevious", findPrevAction);

        // With no restored text the find buttons start disabled, and the caret listener enables
        // them once text is typed.
        if (getTextToFind().length() < 1) {
            findBtnAction.setEnabled(false);
            findNextBtn.setEnabled(false);
            findPrevBtn.setEnabled(false);
        }

        // Enter triggers Find Next. This is set again after other interactions so Enter keeps that
        // meaning.
        getRootPane().setDefaultButton(findNextBtn);


        caseSensitiveChkbx.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                getRootPane().setDefaultButton(findNextBtn);
            }
        });

        getContentPane().setLayout(new BorderLayout());

        JPanel topPanel = new JPanel();
        topPanel.setLayout(new GridBagLayout());
        topPanel.setBorder(new EmptyBorder(8, 0, 0, 0));

        // One shared constraint puts each added component on its own full-width row with 15-pixel
        // side margins.
        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(0, 15, 0, 15);

        Box findPanel = Box.createHorizontalBox();
        findLabel = new JLabel("Find");
        findPanel.add(findLabel);
        findPanel.add(Box.createHorizontalStrut(5));
        findPanel.add(findText);
        topPanel.add(findPanel, c);

        // Holds either the case-sensitivity checkbox or the Findable's own options panel, swapped
        // in by checkOptionsPanelContainsCorrectComponent.
        topPanel.add(optionsComponent, c);

        JPanel westPanel = new JPanel();
        westPanel.setLayout(new BorderLayout());
        westPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
        JPanel westPanelButtons = new JPanel(new BorderLayout(8, 8));
        westPanelButtons.add(findNextBtn, BorderLayout.NORTH);
        westPanelButtons.add(findPrevBtn, BorderLayout.CENTER);
        westPanelButtons.add(findAllBtn, BorderLayout.SOUTH);
        westPanel.add(westPanelButtons, BorderLayout.NORTH);
        westPanel.add(new JPanel(), BorderLayout.CENTER);
        westPanel.add(closeButton, BorderLayout.SOUTH);

        getRootPane().setDefaultButton(findNextBtn);

        getContentPane().add(topPanel, BorderLayout.CENTER);
        getContentPane().add(westPanel, BorderLayout.EAST);

        // Bottom row with cancel control, progress bar and status text; the first two are shown
        // only while a slow search runs.
        JPanel bottomPanel = new JPanel(new BorderLayout());
        JPanel bottomWestPanel = new JPanel(new BorderLayout());
        bottomWestPanel.add(cancelButton, BorderLayout.WEST);
        bottomWestPanel.add(progressBar, BorderLayout.CENTER);
        bottomPanel.add(bottomWestPanel, BorderLayout.WEST);
        bottomPanel.add(statusBar, BorderLayout.CENTER);
        getContentPane().add(bottomPanel, BorderLayout.SOUTH);
    }

    /**
     * Attached only while the dialog is shown, so editing the text enables or disables every find
     * button according to whether the trimmed text is non-empty.
     */
    CaretListener caretListener = new CaretListener() {
        @Override
        public void caretUpdate(CaretEvent e) {
            // True when the trimmed text has at least one character; "   " counts as empty and
            // disables the buttons.
            final boolean dontExecute = getTextToFind().length() > 0;
            findBtnAction.setEnabled(dontExecute);
            findNextBtn.setEnabled(dontExecute);
            findAllBtn.setEnabled(dontExecute);
            findPrevBtn.setEnabled(dontExecute);
            getRootPane().setDefaultButton(findNextBtn);
        }
    };

    /**
     * Target kinds returned by getCurrentFindableComponent: plain text component, viewer-supplied
     * Findable, or nothing.
     */
    private static final int TEXT_COMPONENT_FIND = 1;
    private static final int FINDABLE_FIND = 2;
    private static final int NO_FIND = 0;

    public void showDialog() {
        showDialog(null);
    }

    /**
     * Resolves the target first and stays hidden if there is nothing to search. A non-null
     * argument replaces the field text.
     */
    public void showDialog(String searchText) {
        // Removing first keeps only one registration across repeated calls, and stops setText and
        // selectAll below from toggling the buttons.
        findText.removeCaretListener(caretListener);
        if (getCurrentFindableComponent(null) == NO_FIND) {
            return;  // Nothing to find
        }
        if (searchText != null) {
            findText.setText(searchText);
        }
        findText.selectAll();

        // Brings the chosen viewer forward and focuses the target before the dialog takes focus
        // back for typing.
        selectDocumentViewerToFindWithin();

        if (textComponent != null) {
            textComponent.requestFocusInWindow();
        }

        if (findableComponent != null) {
            findableComponent.requestFocusInWindow();
        }

        requestFocus();

        // Progress widgets stay hidden until a search outlasts the 100 ms delay in doFind.
        cancelButton.setVisible(false);
        progressBar.setVisible(false);

        setVisible(true);
        findText.requestFocusInWindow();
        findText.addCaretListener(caretListener);

    }

    public void closeDialog() {
        setVisible(false);
    }

    /**
     * Cached result of the last resolution. It is returned as is while the dialog itself holds
     * focus.
     */
    private int lastComponentType = NO_FIND;

    /**
     * Decides what a search acts on. The window examined is the given one, or else the currently
     * focused one. If that window is not an AbstractFrame, the main frame is used instead. When
     * the frame's exportable component is a DocumentViewerWrapper, its sibling viewers are tried
     * in order with the selected one first. If that finds nothing, a JTextPane menu target or
     * exportable component is used. Each return also updates lastComponentType.
     */
    private int getCurrentFindableComponent(Window focusWindow) {
        // When called without a window while the dialog is focused, the focused window would be
        // this dialog, so the earlier answer is reused.
        if (focusWindow == null && isFocused()) {
            return lastComponentType;
        }

        Window focusedWindow;
        if (focusWindow == null) {
            focusedWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
        } else {
            focusedWindow = focusWindow;
        }

        AbstractFrame frame;
        if (focusedWindow instanceof AbstractFrame) {
            frame = (AbstractFrame) focusedWindow;
        } else {
            frame = GuiUtilities.getMainFrame();
        }

        JComponent menuTargetComponent = menuHelper.getMenuTargetComponent();

        // Clears the previous text and selection target so a stale one cannot survive a resolution
        // that finds nothing.
        textComponent = null;
        JComponent component = (frame == null ? null : frame.getExportableComponent());
        findableViewersPanel = null;
        findableDocumentViewerWrapperToSelect = null;

        if (component instanceof DocumentViewerWrapper) {
            DocumentViewerWrapper viewerWrapper = (DocumentViewerWrapper) component;
            ViewersPanel parentWindowComponent = viewerWrapper.getParentWindowComponent();

            // The first viewer that yields either a Findable or exactly one qualifying text
            // component wins. A viewer with neither is skipped.
            for (DocumentViewerWrapper wrapper : parentWindowComponent.getViewerWrappersWithSelectedFirst()) {
                Findable findable = wrapper.getFindable();
                // A viewer without a Findable drops the Findable state and falls back to looking
                // for a single large text component inside it.
                if (findable == null) {
                    this.findable = null;
                    findableComponent = null;
                    findableAdditionalOptions = null;

                    JTextComponent jTextComponentChild = getJTextComponentChild(wrapper.getComponent());
                    if (jTextComponentChild != null) {

                        findableViewersPanel = parentWindowComponent;
                        findableDocumentViewerWrapperToSelect = wrapper;
                        textComponent = jTextComponentChild;
                        checkOptionsPanelContainsCorrectComponent();
                        lastComponentType = TEXT_COMPONENT_FIND;
                        return TEXT_COMPONENT_FIND;
                    }
                } else if (findable != this.findable) {
                    // new findable component
                    this.findable = findable;
                    // Lets the Findable read the current trimmed search text on demand when
                    // building its options.
                    Callable<String> searchTextSupplier = new Callable<String>() {
                        public String getSearchText() throws Exception {
                            return getTextToFind();
                        }

                        @Override
                        public String call() throws Exception {
                            return getSearchText();
                        }
                    };
                    findableAdditionalOptions = this.findable.getAdditionalOptions(searchTextSupplier);
                    findableAdditionalOptions.restorePreferences();
                    findableComponent = wrapper;
                    findableViewersPanel = parentWindowComponent;
                    findableDocumentViewerWrapperToSelect = wrapper;
                    checkOptionsPanelContainsCorrectComponent();

                }
                if (findable != null) {
                    lastComponentType = FINDABLE_FIND;
                    return FINDABLE_FIND;
                }
            }
        } else {
            this.findable = null;
            findableComponent = null;
            findableAdditionalOptions = null;
        }

        // Reached when no viewer matched, or the frame held no viewer wrapper. The options area is
        // re-synced before trying the JTextPane fallbacks.
        checkOptionsPanelContainsCorrectComponent();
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
     * Starts as a fresh Options instance so the first check always differs, even when the current
     * options are null, and the panel gets built once.
     */
    private Options findableAdditionalOptionsWhenLastChecked = new Options(FindDialog.class);

    /**
     * Rebuilds the options area only when the options object has changed by identity. A Findable's
     * options get its own panel, while anything else gets the case-sensitivity checkbox. Find All
     * is shown only if the Findable supports it, and the dialog is repacked to fit.
     */
    private void checkOptionsPanelContainsCorrectComponent() {
        if (findableAdditionalOptions == findableAdditionalOptionsWhenLastChecked) {
            return;
        }
        findableAdditionalOptionsWhenLastChecked = findableAdditionalOptions;
        optionsComponent.removeAll();

        if (findableAdditionalOptions != null) {
            optionsComponent.setLayout(new BorderLayout());
            optionsComponent.add((findableAdditionalOptions.getPanel()), BorderLayout.CENTER);
        } else {
            optionsComponent.setLayout(new FlowLayout());
            optionsComponent.add(caseSensitiveChkbx);
        }
        findAllBtn.setVisible(findable != null && findable.canFindAll());
        pack();
    }

    /**
     * Returns the single qualifying text component under a container, or null when there is none
     * or more than one. A scroll pane is searched through its viewport view only. For example, a
     * panel holding two tall text areas gives null, because the target would be ambiguous.
     */
    private static JTextComponent getJTextComponentChild(Container cont) {
        Component[] components = cont.getComponents();
        if (cont instanceof JScrollPane) {
            return getTextComponentOrChildTextComponent(((JScrollPane) cont).getViewport().getView());
        } else {
            if (components.length == 0) {
                return null;
            } else if (components.length == 1) {
                return getTextComponentOrChildTextComponent(components[0]);
            } else {
                Component[] comList = components;
                JTextComponent firstHit = null;
                for (Component com : comList) {
                    JTextComponent textComponentOrChildTextComponent = getTextComponentOrChildTextComponent(com);
                    if (textComponentOrChildTextComponent != null) {
                        // A second hit makes the result ambiguous, so the whole search gives up.
                        if (firstHit != null) {
                            return null;
                        }
                        firstHit = textComponentOrChildTextComponent;
                    }
                }

                return firstHit;
            }
        }
    }

    /**
     * Accepts a text component only if it is not a single-line JTextField and is taller than 30
     * pixels. Otherwise it recurses into containers, so small fields and labels of forms are never
     * chosen as the target.
     */
    private static JTextComponent getTextComponentOrChildTextComponent(Component component) {
        if (component instanceof JTextComponent && !(component instanceof JTextField) && component.getHeight() > 30) {
            return (JTextComponent) component;
        } else if (component instanceof java.awt.Container) {
            return getJTextComponentChild((java.awt.Container) component);
        } else {
            return null;
        }
    }

    /**
     * Forward search from the start of the document.
     */
    private Action findBtnAction = new AbstractAction("Find") {
        public void actionPerformed(ActionEvent e) {
            doFind(true, true, false);
        }
    };

    /**
     * Menu entry that opens the dialog. A NonInstantiable source supplies the search text as the
     * action command. Any other source passes an empty string, which clears the field.
     */
    private Action findAction = new AbstractAction("Find in Document...") {
        public void actionPerformed(ActionEvent e) {
            String s = "";
            if (e != null) {
                if (e.getSource() instanceof NonInstantiable) {
                    s = e.getActionCommand();
                }
            }
            showDialog(s);
        }
    };

    private final GeneiousActionOptions findAllOptions = new GeneiousActionOptions("Find All");
    /**
     * Forward search from the start that collects every match.
     */
    private GeneiousAction findAllAction = new GeneiousAction(findAllOptions) {
        public void actionPerformed(ActionEvent e) {
            doFind(true, true, true);
        }
    };

    private final GeneiousActionOptions findNextOptions = new GeneiousActionOptions("Find Next").setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_G, GuiUtilities.MENU_MASK));
    /**
     * Forward search continuing from the current position, also bound to F3 and menu-key G.
     */
    private GeneiousAction findNextAction = new GeneiousAction(findNextOptions) {
        public void actionPerformed(ActionEvent e) {
            doFind(false, true, false);
        }
    };

    private final GeneiousActionOptions findPrevOptions = new GeneiousActionOptions("Find Previous").setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_G, GuiUtilities.MENU_MASK | InputEvent.SHIFT_MASK));
    /**
     * Backward search from the current position, also bound to Shift-F3 and Shift-menu-key G.
     */
    private GeneiousAction findPrevAction = new GeneiousAction(findPrevOptions) {
        public void actionPerformed(ActionEvent e) {
            doFind(false, false, false);
        }
    };

    private void setStatusMessage(String message) {
        statusBar.setExtraMessage(message);
    }

    /**
     * Packs the trimmed text, the checkbox state, the direction flags and the Findable's extra
     * options, which are null on the text-component path.
     */
    private FindOptions getCurrentFindOptions(boolean isFromStart, boolean isForward) {
        return new FindOptions(getTextToFind(), caseSensitiveChkbx.isSelected(), isFromStart, isForward, findableAdditionalOptions);
    }

    /**
     * Trims whitespace, so "  abc " searches for "abc".
     */
    private String getTextToFind() {
        return findText.getText().trim();
    }

    /**
     * Re-resolves the target, then searches. A text component is searched synchronously and
     * finished at once. A Findable is searched on a new "Find Dialog" thread, and the controls are
     * locked only if that thread is still running after about 100 ms.
     */
    private void doFind(boolean isFromStart, boolean isForwards, boolean isFindAll) {
        int currentFindableComponent = getCurrentFindableComponent(null);
        String textToFind = getTextToFind();
        selectDocumentViewerToFindWithin();
        if (currentFindableComponent == TEXT_COMPONENT_FIND) {
            textComponent.requestFocusInWindow();
            // Synchronous path: the result goes straight to setFindingNow(false) and findComplete
            // on this thread.
            FindableForTextComponent finder = new FindableForTextComponent(textComponent);
            FindOptions options = getCurrentFindOptions(isFromStart, isForwards);
            options.setFindAll(isFindAll);
            boolean result = finder.find(options);
            setFindingNow(false);
            findComplete(isFromStart, isForwards, result, textToFind);
        } else if (currentFindableComponent == FINDABLE_FIND) {
            if (findableComponent != null) {
                findableComponent.requestFocusInWindow();
            }

            if (findableAdditionalOptions != null) {
                // Stores the Findable's option values before searching so they are restored the
                // next time it is resolved.
                findableAdditionalOptions.savePreferences();
            }

            final FindOptions findOptions = getCurrentFindOptions(isFromStart, isForwards);
            findOptions.setFindAll(isFindAll);

            final String textToFindFinal = textToFind;
            // With the dialog hidden, for example Find Next from the menu, progress goes to a
            // separate ProgressFrame over the owner. Otherwise the dialog's own progress bar is
            // used.
            final boolean createProgressFrame = !isVisible();
            final ProgressListener progress = createProgressFrame ? new ProgressFrame("Searching", "Searching...", getOwner()) : progressListener;

            // Re-enables the owner window. It is scheduled after 600 ms in the progress-frame case
            // and is also handed to the task.
            final Runnable unfreezeWindow = new Runnable() {
                public void run() {
                    Window owner = getOwner();
                    if (owner != null) {
                        GuiUtilities.setWindowEnabled(owner, true);
                    }
                }
            };
            if (createProgressFrame) {
                CallSoon.add(unfreezeWindow, 600, false);
            }

            // Shared with the task so this thread can see completion, and the task can see whether
            // the dialog entered the locked finding state.
            final AtomicBoolean finished = new AtomicBoolean(false);
            final AtomicBoolean timedOut = new AtomicBoolean(false);

            Runnable findTask = new FindInDocumentTask(this, findOptions, progress, isFromStart, isForwards, textToFindFinal, finished, timedOut, unfreezeWindow);
            Thread findThread = new Thread(findTask, "Find Dialog");
            findThread.start();

            // only show progress and disable the dialog if the search takes longer than 100ms
            long startTime = SystemUtilities.milliTime();
            // Polls every 30 ms, about four checks, and returns early if the search already
            // finished, so fast searches never flash the progress UI.
            while (SystemUtilities.milliTime() - startTime < 100) {
                if (finished.get()) {
                    return;
                }

                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                }
            }
            // The completion check and marking as timed out happen under the finished monitor, so
            // they form one step for any code that locks the same object.
            synchronized (finished) {
                if (!finished.get()) {
                    timedOut.set(true);
                    setFindingNow(true);
                }
            }
        }
    }

    /**
     * Brings the viewer chosen by the resolver to the front. It does nothing when the resolver
     * recorded none.
     */
    private void selectDocumentViewerToFindWithin() {
        if (findableDocumentViewerWrapperToSelect != null) {
            findableViewersPanel.setSelectedViewer(findableDocumentViewerWrapperToSelect);
        }
    }

    /**
     * Written on the event thread by cancel and close, and read by progressListener.isCanceled
     * from the search thread, hence volatile.
     */
    volatile boolean cancelSearch = false;

    /**
     * Progress state written through progressListener and read by updateProgressNow on a later
     * call.
     */
    volatile double currentProgress = 0;
    volatile String currentProgressMessage = "";
    volatile boolean isIndeterminate = true;

    /**
     * Draws the latest progress. It returns at once if no search is marked as running, so a late
     * update cannot reshow the bar. For example, a fraction of 0.4237 sets the bar to 4237 of
     * 10000 and the status to "42% message".
     */
    private Runnable updateProgressNow = new Runnable() {
        public void run() {
            if (!isFindingNow) {
                return;
            }

            if (!progressBar.isVisible()) {
                progressBar.setVisible(true);
                cancelButton.setVisible(true);
            }

            int progressValue = ((int) (currentProgress * 10000));
            progressBar.setIndeterminate(isIndeterminate);
            if (!isIndeterminate) {
                progressBar.setValue(progressValue);
            }
            String currentProgressMessage = FindDialog.this.currentProgressMessage;
            // An empty message falls back to a generic one.
            if (currentProgressMessage.length() == 0) {
                currentProgressMessage = "Searching ...";
            }
            String statusText = isIndeterminate ? currentProgressMessage : String.format("%1.0f%% %s", (currentProgress *
                    100), currentProgressMessage);
            setStatusMessage(statusText);
        }
    };

    /**
     * Listener used when the dialog is visible. Each callback only records state and schedules a
     * redraw through CallSoon, so callers on the search thread never touch Swing directly.
     */
    private ProgressListener progressListener = new ProgressListener() {
        @Override
        protected void _setProgress(double fractionCompleted) {
            isIndeterminate = false;
            currentProgress = fractionCompleted;
            updateProgressSoon();
        }

        @Override
        protected void _setIndeterminateProgress() {
            isIndeterminate = true;
            updateProgressSoon();
        }

        @Override
        protected void _setMessage(String message) {
            currentProgressMessage = message;
            updateProgressSoon();
        }

        @Override
        public boolean isCanceled() {
            return cancelSearch;
        }
    };

    /**
     * Schedules updateProgressNow through CallSoon with a 100 value, rather than redrawing on
     * every progress call.
     */
    final void updateProgressSoon() {
        CallSoon.add(updateProgressNow, 100, false);
    }

    /**
     * True while a slow Findable search holds the controls locked.
     */
    private boolean isFindingNow = false;

    /**
     * Must run on the event thread. It locks or unlocks the owner window, the Findable options and
     * the find controls. The cancel control stays enabled so a running search can still be
     * stopped.
     */
    final void setFindingNow(boolean findingNow) {
        Utils.assertEventDispatchThread();
        isFindingNow = findingNow;
        if (!isFindingNow) {
            cancelButton.setVisible(false);
            progressBar.setVisible(false);
        }
        boolean enableButtons = !isFindingNow;
        GuiUtilities.setWindowEnabled(this.getOwner(), enableButtons);
        if (findableAdditionalOptions != null) {
            findableAdditionalOptions.setEnabled(enableButtons);
        }
        findNextBtn.setEnabled(enableButtons);
        findAllBtn.setEnabled(enableButtons);
        findPrevBtn.setEnabled(enableButtons);
        findLabel.setEnabled(enableButtons);
        findText.setEnabled(enableButtons);
    }

    /**
     * Must run on the event thread. It remembers the text in preferences and history, then reports
     * the outcome. A miss is reported as "not found" for a search from the start, otherwise as the
     * end or start of the document depending on direction.
     */
    final void findComplete(boolean isFromStart, boolean isForwards, boolean found, String searchText) {
        Utils.assertEventDispatchThread();
        int maxTextSize = 8192; // longest value Preferences can store (Preferences.MAX_VALUE_LENGTH)
        if (searchText.length() <= maxTextSize) {
            getPrefs().put(KEY_PREV_FIND_TEXT, searchText);
        }
        // Adds the text to the field's history.
        findText.saveDictionaryWord(searchText);
        if (found) {
            setStatusMessage("\"" + searchText + "\" found");
        } else {
            if (isFromStart) {
                setStatusMessage("\"" + searchText + "\" not found");
            } else if (isForwards) {
                setStatusMessage("end of document");
            } else {
                setStatusMessage("start of document");
            }
            getRootPane().setDefaultButton(findNextBtn);
        }
    }

    /**
     * Accessors for the main-menu actions, which checkActionEnabledStates enables or disables.
     */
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
     * Enables the menu actions only when some search target can currently be resolved.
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
     * Returns the target's Findable when that viewer is showing. Otherwise it wraps a showing text
     * component in a new FindableForTextComponent on each call, or returns null.
     */
    public Findable getCurrentFindable() {
        int currentFindableComponent = getCurrentFindableComponent(null);
        if (currentFindableComponent == FINDABLE_FIND && findableComponent != null && findableComponent.isShowing()) {
            Findable findable = findableComponent.getFindable();
            if (findable != null) {
                return findable;
            }
        }
        if (currentFindableComponent == TEXT_COMPONENT_FIND && textComponent != null && textComponent.isShowing()) {
            return new FindableForTextComponent(textComponent);
        }
        return null;
    }

    /**
     * After the dialog takes focus, the search field grabs it so typing goes straight into it.
     */
    @Override
    public void requestFocus() {
        super.requestFocus();
        findText.grabFocus();
    }
}
