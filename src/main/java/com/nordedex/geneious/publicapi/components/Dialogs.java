package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.laf.LookAndFeelUtilities;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.prefs.Preferences;

/**
 * Message, question, option and input dialogs. Each dialog is described by {@link DialogOptions} (its buttons,
 * title, owner and icon) and returns the option the user chose. In a headless or command line run the dialogs
 * print their message instead of showing and answer with their default option.
 */
public class Dialogs {

    /** The OK option: closes the dialog. */
    public static final DialogAction OK = new DialogAction("OK");
    /** The Cancel option: closes the dialog. */
    public static final DialogAction CANCEL = new DialogAction("Cancel");
    /** The Continue option: closes the dialog. */
    public static final DialogAction CONTINUE = new DialogAction("Continue");
    private static final DialogAction YES = new DialogAction("Yes");
    /** The No option: closes the dialog. */
    public static final DialogAction NO = new DialogAction("No");

    /** A single OK button. */
    public static final DialogAction[] OK_ONLY = {OK};
    /** OK and Cancel buttons. */
    public static final DialogAction[] OK_CANCEL = {OK, CANCEL};
    /** Yes, No and Cancel buttons. */
    public static final DialogAction[] YES_NO_CANCEL = {YES, NO, CANCEL};

    /** Node (below this class's package node) holding the answers remembered by "Don't show again" boxes. */
    private static final String PREFERENCES_NODE = "Dialogs";
    private static final String DEFAULT_TITLE = "Message";
    /** Width of a message, in multiples of the default font's size, before it wraps. */
    private static final int MAXIMUM_MESSAGE_WIDTH_IN_FONT_SIZES = 40;

    /** Modal dialogs shown by this class that are still open, the newest last. */
    private static final Deque<Dialog> openModalDialogs = new ArrayDeque<>();
    private static volatile Component defaultDialogOwner;

    private Dialogs() {
    }

    /**
     * The icon shown beside a dialog's message.
     */
    public enum DialogIcon {
        INFORMATION("OptionPane.informationIcon"),
        WARNING("OptionPane.warningIcon"),
        ERROR("OptionPane.errorIcon"),
        QUESTION("OptionPane.questionIcon"),
        NO_ICON(null);

        private final String lookAndFeelKey;

        DialogIcon(String lookAndFeelKey) {
            this.lookAndFeelKey = lookAndFeelKey;
        }

        public Icon getIcon() {
            return lookAndFeelKey == null ? null : UIManager.getIcon(lookAndFeelKey);
        }
    }

    /**
     * The answer to {@link #showSaveChangesDialog(String, Component)}.
     */
    public enum SaveChanges {
        SAVE, DONT_SAVE, CANCEL
    }

    /**
     * A button of a dialog. When pressed it calls {@link #performed(GDialog)}; the dialog closes, answering this
     * action, if that returns true. Enabling, disabling and tool tips show on the button at once.
     */
    public static class DialogAction extends AbstractAction {

        public DialogAction(String name) {
            super(name);
        }

        /**
         * Called when the button is pressed.
         *
         * @param dialog the dialog the button is on
         * @return true to close the dialog with this action as the answer, false to keep it open
         */
        public boolean performed(GDialog dialog) {
            return true;
        }

        /**
         * @param tooltip tool tip of the button
         */
        public void setTooltip(String tooltip) {
            putValue(Action.SHORT_DESCRIPTION, tooltip);
        }

        public String getName() {
            return (String) getValue(Action.NAME);
        }

        @Override
        public final void actionPerformed(ActionEvent e) {
            Window window = e.getSource() instanceof Component ? SwingUtilities.getWindowAncestor((Component) e.getSource()) : null;
            GDialog dialog = window instanceof GDialog ? (GDialog) window : null;
            if (performed(dialog) && dialog instanceof OptionDialog) {
                ((OptionDialog) dialog).close(this);
            }
        }

        @Override
        public String toString() {
            return getName();
        }
    }

    /**
     * What a dialog looks like: its options (buttons), title, owner and icon, and the largest size its message may
     * take before it scrolls.
     */
    public static class DialogOptions {
        private final Object[] options;
        private final String title;
        private final Component parent;
        private final DialogIcon icon;
        /** Largest size of the message; 0 where the caller has not set it. */
        private int maxWidth = 0;
        private int maxHeight = 0;
        private boolean modal = true;
        private Object defaultButton;
        private String cancelButton;
        private String moreOptionsButtonText = "More Options";
        private String lessOptionsButtonText = "Fewer Options";

        /**
         * @param options the buttons: {@link DialogAction}s or labels (the chosen label is the answer)
         * @param title   title of the dialog
         */
        public DialogOptions(Object[] options, String title) {
            this(options, title, null);
        }

        public DialogOptions(Object[] options, String title, Component parent) {
            this(options, title, parent, DialogIcon.NO_ICON);
        }

        /**
         * @param options the buttons: {@link DialogAction}s or labels (the chosen label is the answer)
         * @param title   title of the dialog
         * @param parent  component over which the dialog shows; null for the current modal dialog or main window
         * @param icon    icon beside the message
         */
        public DialogOptions(Object[] options, String title, Component parent, DialogIcon icon) {
            this.options = options.clone();
            this.title = title;
            this.parent = parent;
            this.icon = icon == null ? DialogIcon.NO_ICON : icon;
        }

        /**
         * @return the size of the screen, or a typical screen's size where there is none
         */
        private static Dimension screenSize() {
            return GraphicsEnvironment.isHeadless() ? new Dimension(1280, 800) : Toolkit.getDefaultToolkit().getScreenSize();
        }

        /**
         * @param maxWidth width beyond which the message wraps or scrolls
         */
        public void setMaxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
        }

        /**
         * @param maxHeight height beyond which the message scrolls
         */
        public void setMaxHeight(int maxHeight) {
            this.maxHeight = maxHeight;
        }

        /**
         * @return the largest size a text message may take before it wraps or scrolls: unless set, a line of
         * readable length and two thirds of the screen's height
         */
        public Dimension getMaxDimensions() {
            return new Dimension(maxWidth > 0 ? maxWidth : MAXIMUM_MESSAGE_WIDTH_IN_FONT_SIZES * LookAndFeelUtilities.getDefaultFont().getSize(),
                    maxHeight > 0 ? maxHeight : screenSize().height * 2 / 3);
        }

        /**
         * @return the largest size a component message may take before it scrolls: unless set, most of the screen
         */
        Dimension getMaxComponentDimensions() {
            Dimension screen = screenSize();
            return new Dimension(maxWidth > 0 ? maxWidth : screen.width * 4 / 5, maxHeight > 0 ? maxHeight : screen.height * 4 / 5);
        }

        /**
         * @param modal false to show the dialog without waiting for the user: it then answers null at once and its
         *              {@link DialogAction}s do the work
         */
        public void setModal(boolean modal) {
            this.modal = modal;
        }

        /**
         * @param defaultButton the label of the option that Enter presses (the first option otherwise)
         */
        public void setDefaultButton(String defaultButton) {
            this.defaultButton = defaultButton;
        }

        /**
         * @param defaultButton the action that Enter presses (the first option otherwise)
         */
        public void setDefaultButton(DialogAction defaultButton) {
            this.defaultButton = defaultButton;
        }

        /**
         * @param cancelButton the label of the option that Escape or closing the window chooses (an option named
         *                     Cancel or else the last option otherwise)
         */
        public void setCancelButton(String cancelButton) {
            this.cancelButton = cancelButton;
        }

        /**
         * @param moreOptionsText label of the button that shows the extra part of a
         *                        {@link #showMoreOptionsDialog more options dialog}
         * @param lessOptionsText its label while the extra part shows
         */
        public void setMoreOptionsButtonText(String moreOptionsText, String lessOptionsText) {
            this.moreOptionsButtonText = moreOptionsText;
            this.lessOptionsButtonText = lessOptionsText;
        }

        Object[] getOptions() {
            return options.clone();
        }

        String getTitle() {
            return title == null ? DEFAULT_TITLE : title;
        }

        Component getParent() {
            return parent;
        }

        DialogIcon getIcon() {
            return icon;
        }

        boolean isModal() {
            return modal;
        }

        /**
         * @return the option that Enter chooses
         */
        Object getDefaultOption() {
            if (defaultButton != null) {
                for (Object option : options) {
                    if (option == defaultButton || labelOf(option).equals(labelOf(defaultButton))) {
                        return option;
                    }
                }
            }
            return options.length > 0 ? options[0] : null;
        }

        /**
         * @return the option that Escape and closing the window choose
         */
        Object getCancelOption() {
            if (cancelButton != null) {
                Object option = findOption(cancelButton);
                if (option != null) {
                    return option;
                }
            }
            for (Object option : options) {
                if (option == CANCEL || "Cancel".equals(labelOf(option))) {
                    return option;
                }
            }
            return options.length > 0 ? options[options.length - 1] : null;
        }

        Object findOption(String label) {
            for (Object option : options) {
                if (labelOf(option).equals(label)) {
                    return option;
                }
            }
            return null;
        }
    }

    static String labelOf(Object option) {
        if (option instanceof DialogAction) {
            return ((DialogAction) option).getName();
        }
        return String.valueOf(option);
    }

    /**
     * The window of a dialog shown by this class; remembers the option that closed it.
     */
    static final class OptionDialog extends GDialog {
        private Object answer;

        OptionDialog(Window owner, String title) {
            super(owner, title, null);
        }

        void close(Object option) {
            answer = option;
            dispose();
        }

        Object getAnswer() {
            return answer;
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    // Owners and the current modal dialog

    /**
     * @param owner the window over which dialogs without a parent show, such as the main window or the splash
     *              screen
     */
    public static void setDefaultDialogOwner(Component owner) {
        defaultDialogOwner = owner;
    }

    /**
     * @return the newest modal dialog that is showing, or null if none is
     */
    public static Dialog getCurrentModalDialog() {
        synchronized (openModalDialogs) {
            for (java.util.Iterator<Dialog> it = openModalDialogs.descendingIterator(); it.hasNext(); ) {
                Dialog dialog = it.next();
                if (dialog.isShowing()) {
                    return dialog;
                }
            }
        }
        Dialog newest = null;
        for (Window window : Window.getWindows()) {
            if (window instanceof Dialog && window.isShowing() && ((Dialog) window).isModal()) {
                newest = (Dialog) window;
            }
        }
        return newest;
    }

    private static Window findOwner(Component parent) {
        if (parent != null) {
            Window window = parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
            if (window != null && window.isShowing()) {
                return window;
            }
        }
        Dialog modal = getCurrentModalDialog();
        if (modal != null) {
            return modal;
        }
        Component owner = defaultDialogOwner;
        if (owner != null) {
            Window window = owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner);
            if (window != null && window.isShowing()) {
                return window;
            }
        }
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    }

    // ---------------------------------------------------------------------------------------------------------
    // Headless and command line runs

    /**
     * @return true if dialogs must not show: a headless or command line run
     */
    private static boolean cannotShow() {
        return Geneious.isHeadless() || Geneious.isCommandLine() || GraphicsEnvironment.isHeadless();
    }

    /**
     * Prints a dialog's title and message (html reduced to text), to standard error for warnings and errors.
     */
    private static void print(String title, Object message, DialogIcon icon) {
        PrintStream out = icon == DialogIcon.ERROR || icon == DialogIcon.WARNING ? System.err : System.out;
        String text = message instanceof String ? htmlToText((String) message) : String.valueOf(message);
        out.println(title == null || title.isEmpty() ? text : title + ": " + text);
    }

    static String htmlToText(String html) {
        String text = html.replaceAll("(?i)<br\\s*/?>|</p>|</div>|</h[1-6]>|</li>", "\n")
                .replaceAll("(?s)<[^>]*>", "");
        return text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&amp;", "&").trim();
    }

    // ---------------------------------------------------------------------------------------------------------
    // Messages

    /**
     * Creates the component that shows a text message in a dialog: the text (html or plain text with html tags,
     * where line breaks are kept) wrapped at the dialog's maximum width.
     *
     * @param message        the text
     * @param allowScrolling true to put the text in a scroll pane when it is taller than the dialog's maximum
     *                       height
     * @param options        the dialog the text is for
     */
    public static JComponent createTextComponentForDialog(String message, boolean allowScrolling, DialogOptions options) {
        String html = message == null ? "" : message;
        if (!html.trim().toLowerCase().startsWith("<html")) {
            html = "<html>" + html.replace("\n", "<br>") + "</html>";
        }
        JTextPane pane = new GTextPane();
        pane.setContentType("text/html");
        pane.setText(html);
        pane.setEditable(false);
        pane.setOpaque(false);
        pane.setBorder(null);
        pane.setFont(LookAndFeelUtilities.getDefaultFont());
        pane.addHyperlinkListener(new DefaultHyperlinkListener());
        pane.setCaretPosition(0);

        Dimension max = options.getMaxDimensions();
        int width = Math.min(pane.getPreferredSize().width, max.width);
        pane.setSize(new Dimension(width, Short.MAX_VALUE));
        int height = pane.getPreferredSize().height;
        pane.setPreferredSize(new Dimension(width, height));
        if (allowScrolling && height > max.height) {
            JScrollPane scrollPane = new JScrollPane(pane, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            int scrollBarWidth = scrollPane.getVerticalScrollBar().getPreferredSize().width;
            scrollPane.setPreferredSize(new Dimension(width + scrollBarWidth + 4, max.height));
            scrollPane.setBorder(null);
            scrollPane.setOpaque(false);
            scrollPane.getViewport().setOpaque(false);
            return scrollPane;
        }
        return pane;
    }

    private static JComponent createMessageComponent(Object message, DialogOptions options) {
        if (message instanceof Component) {
            Component component = (Component) message;
            Dimension preferred = component.getPreferredSize();
            Dimension max = options.getMaxComponentDimensions();
            if (preferred.width <= max.width && preferred.height <= max.height) {
                if (component instanceof JComponent) {
                    return (JComponent) component;
                }
                GPanel holder = new GPanel(new BorderLayout());
                holder.add(component, BorderLayout.CENTER);
                return holder;
            }
            JScrollPane scrollPane = new JScrollPane(component);
            scrollPane.setBorder(null);
            scrollPane.setPreferredSize(new Dimension(Math.min(preferred.width + 20, max.width), Math.min(preferred.height + 20, max.height)));
            return scrollPane;
        }
        return createTextComponentForDialog(message == null ? "" : String.valueOf(message), true, options);
    }

    // ---------------------------------------------------------------------------------------------------------
    // The general dialog

    /**
     * Shows a dialog and waits for the user to choose one of its options.
     *
     * @param options what the dialog looks like
     * @param message a text (html allowed) or a component
     * @return the chosen option (a label or a {@link DialogAction}); null if the dialog is not modal
     */
    public static <T> T showDialog(DialogOptions options, Object message) {
        return showDialog(options, message, null);
    }

    /**
     * Shows a dialog and waits for the user to choose one of its options.
     *
     * @param options        what the dialog looks like
     * @param message        a text (html allowed) or a component
     * @param extraComponent a component shown at the left of the buttons (a check box, say); may be null
     * @return the chosen option (a label or a {@link DialogAction}); null if the dialog is not modal
     */
    public static <T> T showDialog(DialogOptions options, Object message, JComponent extraComponent) {
        return show(options, message, extraComponent, null, null, true);
    }

    /**
     * Shows a dialog with a button that shows or hides more information below the message.
     *
     * @param options     what the dialog looks like; its more options button text labels the button
     * @param message     a text (html allowed) or a component
     * @param moreOptions a text or a component shown when the user asks for it
     * @return the chosen option; null if the dialog is not modal
     */
    public static <T> T showMoreOptionsDialog(DialogOptions options, Object message, Object moreOptions) {
        return show(options, message, null, moreOptions, null, true);
    }

    @SuppressWarnings("unchecked")
    private static <T> T show(DialogOptions options, Object message, JComponent extraComponent, Object moreOptions,
                              Component parent, boolean resizable) {
        if (cannotShow()) {
            print(options.getTitle(), message, options.getIcon());
            if (moreOptions instanceof String) {
                print(null, moreOptions, options.getIcon());
            }
            return (T) options.getDefaultOption();
        }
        return (T) ThreadUtilities.invokeNowOrWait(() -> showOnDispatchThread(options, message, extraComponent, moreOptions, parent, resizable));
    }

    /**
     * @param parent    the component to show over instead of the options' parent; null for the options' parent
     * @param resizable false to stop the user resizing the dialog
     */
    private static Object showOnDispatchThread(DialogOptions options, Object message, JComponent extraComponent, Object moreOptions,
                                               Component parent, boolean resizable) {
        Window owner = findOwner(parent != null ? parent : options.getParent());
        OptionDialog dialog = new OptionDialog(owner, options.getTitle());
        dialog.setResizable(resizable);
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        int gap = LookAndFeelUtilities.getPadding();

        GPanel content = new GPanel(new BorderLayout(2 * gap, gap));
        content.setBorder(BorderFactory.createEmptyBorder(2 * gap, 2 * gap, 2 * gap, 2 * gap));
        Icon icon = options.getIcon().getIcon();
        if (icon != null) {
            JLabel iconLabel = new JLabel(icon);
            iconLabel.setVerticalAlignment(JLabel.TOP);
            content.add(iconLabel, BorderLayout.WEST);
        }
        GPanel messagePanel = new GPanel(new BorderLayout(0, gap));
        messagePanel.add(createMessageComponent(message, options), BorderLayout.CENTER);
        content.add(messagePanel, BorderLayout.CENTER);

        GPanel buttonPanel = new GPanel(new FlowLayout(FlowLayout.RIGHT, gap, 0));
        JButton defaultButton = null;
        Object defaultOption = options.getDefaultOption();
        for (Object option : options.getOptions()) {
            JButton button = new GButton();
            if (option instanceof DialogAction) {
                button.setAction((DialogAction) option);
            } else {
                button.setText(labelOf(option));
                button.addActionListener(e -> dialog.close(option));
            }
            if (option == defaultOption) {
                defaultButton = button;
            }
            buttonPanel.add(button);
        }

        GPanel bottom = new GPanel(new BorderLayout(gap, 0));
        bottom.add(buttonPanel, BorderLayout.EAST);
        GPanel leftOfButtons = new GPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        if (moreOptions != null) {
            JComponent moreComponent = createMessageComponent(moreOptions, options);
            moreComponent.setVisible(false);
            messagePanel.add(moreComponent, BorderLayout.SOUTH);
            JButton moreButton = new GButton(options.moreOptionsButtonText);
            moreButton.addActionListener(e -> {
                boolean show = !moreComponent.isVisible();
                moreComponent.setVisible(show);
                moreButton.setText(show ? options.lessOptionsButtonText : options.moreOptionsButtonText);
                dialog.pack();
            });
            leftOfButtons.add(moreButton);
        }
        if (extraComponent != null) {
            leftOfButtons.add(extraComponent);
        }
        bottom.add(leftOfButtons, BorderLayout.WEST);
        content.add(bottom, BorderLayout.SOUTH);
        dialog.setContentPane(content);

        JRootPane rootPane = dialog.getRootPane();
        if (defaultButton != null) {
            rootPane.setDefaultButton(defaultButton);
        }
        Object cancelOption = options.getCancelOption();
        Runnable cancel = () -> {
            if (cancelOption instanceof DialogAction) {
                DialogAction action = (DialogAction) cancelOption;
                if (action.isEnabled() && action.performed(dialog)) {
                    dialog.close(action);
                }
            } else {
                dialog.close(cancelOption);
            }
        };
        rootPane.registerKeyboardAction(e -> cancel.run(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancel.run();
            }
        });

        dialog.setModal(options.isModal());
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        if (!options.isModal()) {
            dialog.setVisible(true);
            return null;
        }
        synchronized (openModalDialogs) {
            openModalDialogs.addLast(dialog);
        }
        try {
            dialog.setVisible(true);
        } finally {
            synchronized (openModalDialogs) {
                openModalDialogs.remove(dialog);
            }
        }
        return dialog.getAnswer();
    }

    // ---------------------------------------------------------------------------------------------------------
    // Options

    /**
     * Shows the panel of some options in a dialog (its advanced options behind a button) and waits until the user
     * accepts valid values or cancels. The dialog's buttons and title are the options' own
     * {@link Options#getDialogOptions() dialog options} if they have them, else OK and Cancel under the given title.
     *
     * @param resizable true to let the user resize the dialog
     * @return true if the user accepted (chose the first button) and the values are valid
     */
    public static boolean showOptionsDialog(Options options, String title, boolean resizable) {
        return showOptionsDialog(options, title, resizable, null);
    }

    /**
     * Shows the panel of some options in a dialog (its advanced options behind a button) and waits until the user
     * accepts valid values or cancels. The dialog's buttons and title are the options' own
     * {@link Options#getDialogOptions() dialog options} if they have them, else OK and Cancel under the given title.
     *
     * @param resizable true to let the user resize the dialog
     * @param parent    component over which the dialog shows; may be null
     * @return true if the user accepted (chose the first button) and the values are valid
     */
    public static boolean showOptionsDialog(Options options, String title, boolean resizable, JComponent parent) {
        return showOptionsDialog(options, title, resizable, parent, null);
    }

    /**
     * As {@link #showOptionsDialog(Options, String, boolean, JComponent)}, with a component (e.g. controls for
     * options profiles) at the left of the buttons.
     *
     * @param extraComponent shown at the left of the buttons; may be null
     */
    static boolean showOptionsDialog(Options options, String title, boolean resizable, JComponent parent, JComponent extraComponent) {
        if (cannotShow()) {
            String problem = options.verifyOptionsAreValid();
            if (problem != null) {
                print(title, problem, DialogIcon.ERROR);
                return false;
            }
            return true;
        }
        DialogOptions custom = options.getDialogOptions();
        DialogOptions dialogOptions = custom != null ? custom : new DialogOptions(OK_CANCEL, title, parent, DialogIcon.NO_ICON);
        Object[] buttons = dialogOptions.getOptions();
        if (buttons.length == 0) {
            throw new IllegalArgumentException("The dialog for " + title + " has no buttons");
        }
        Object accept = buttons[0];
        while (true) {
            Object answer = show(dialogOptions, options.getPanel(), extraComponent, options.getAdvancedPanel(), parent, resizable);
            if (answer == null || answer != accept) {
                return false;
            }
            String problem = options.verifyOptionsAreValid();
            if (problem == null) {
                return true;
            }
            showMessageDialog(problem, "Invalid Value", parent, DialogIcon.INFORMATION);
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    // Remembered answers

    private static Preferences getDialogPreferences() {
        return Preferences.userNodeForPackage(Dialogs.class).node(PREFERENCES_NODE);
    }

    /**
     * Shows a dialog with a "Don't show again" check box. Once the user ticks it, the dialog no longer shows and
     * answers what the user chose then.
     *
     * @param preferenceKey key under which the answer is remembered
     * @param checkboxText  text of the check box
     * @return the chosen or remembered option
     */
    public static <T> T showDialogWithDontShowAgain(DialogOptions options, Object message, String preferenceKey, String checkboxText) {
        return showRemembering(options, message, preferenceKey, checkboxText);
    }

    /**
     * Shows a dialog with a "Remember my preference" check box. Once the user ticks it, the dialog no longer shows
     * and answers what the user chose then.
     *
     * @param preferenceKey key under which the answer is remembered
     * @param checkboxText  text of the check box
     * @return the chosen or remembered option
     */
    public static <T> T showDialogWithRememberMyPreference(DialogOptions options, Object message, String preferenceKey, String checkboxText) {
        return showRemembering(options, message, preferenceKey, checkboxText);
    }

    @SuppressWarnings("unchecked")
    private static <T> T showRemembering(DialogOptions options, Object message, String preferenceKey, String checkboxText) {
        Preferences preferences = getDialogPreferences();
        String remembered = preferences.get(preferenceKey, null);
        if (remembered != null) {
            Object option = options.findOption(remembered);
            if (option != null) {
                return (T) option;
            }
        }
        if (cannotShow()) {
            return show(options, message, null, null, null, true);
        }
        JCheckBox checkBox = new GCheckBox(checkboxText, false);
        Object answer = show(options, message, checkBox, null, null, true);
        if (answer != null && checkBox.isSelected()) {
            preferences.put(preferenceKey, labelOf(answer));
        }
        return (T) answer;
    }

    /**
     * Forgets the answer remembered under a key, so that its dialog shows again.
     */
    public static void resetDialogPreference(String preferenceKey) {
        getDialogPreferences().remove(preferenceKey);
    }

    /**
     * Shows an OK message with a "Don't show again" check box.
     */
    public static void showOkDialogWithDontShowAgain(Component parent, String preferenceKey, String message, String title) {
        showDialogWithDontShowAgain(new DialogOptions(OK_ONLY, title, parent, DialogIcon.INFORMATION), message, preferenceKey, "Don't show again");
    }

    /**
     * Asks to continue or cancel, with a "Don't show again" check box.
     *
     * @return true if the user chose (or earlier chose and ticked the box for) Continue
     */
    public static boolean showContinueCancelDialogWithDontShowAgain(String message, String title, Component parent, DialogIcon icon, String preferenceKey) {
        Object answer = showDialogWithDontShowAgain(new DialogOptions(new DialogAction[]{CONTINUE, CANCEL}, title, parent, icon), message, preferenceKey, "Don't show again");
        return answer == CONTINUE;
    }

    // ---------------------------------------------------------------------------------------------------------
    // Common dialogs

    public static void showMessageDialog(String message) {
        showMessageDialog(message, DEFAULT_TITLE);
    }

    public static void showMessageDialog(String message, String title) {
        showMessageDialog(message, title, null, DialogIcon.INFORMATION);
    }

    /**
     * Shows a message with an OK button.
     *
     * @param parent component over which to show; null for the current modal dialog or main window
     */
    public static void showMessageDialog(String message, String title, Component parent, DialogIcon icon) {
        showDialog(new DialogOptions(OK_ONLY, title, parent, icon), message);
    }

    /**
     * @return true if the user chose Yes
     */
    public static boolean showYesNoDialog(String message, String title, Component parent, DialogIcon icon) {
        Object answer = showDialog(new DialogOptions(new DialogAction[]{YES, NO}, title, parent, icon), message);
        return answer == YES;
    }

    /**
     * @return true if the user chose Continue
     */
    public static boolean showContinueCancelDialog(String message, String title, Component parent, DialogIcon icon) {
        Object answer = showDialog(new DialogOptions(new DialogAction[]{CONTINUE, CANCEL}, title, parent, icon), message);
        return answer == CONTINUE;
    }

    /**
     * @return true if the user chose OK
     */
    public static boolean showOkCancelDialog(String message, String title, Component parent) {
        return showOkCancelDialog(message, title, parent, DialogIcon.QUESTION);
    }

    /**
     * @return true if the user chose OK
     */
    public static boolean showOkCancelDialog(String message, String title, Component parent, DialogIcon icon) {
        Object answer = showDialog(new DialogOptions(OK_CANCEL, title, parent, icon), message);
        return answer == OK;
    }

    /**
     * Asks whether to save changes before going on.
     *
     * @param message why saving matters now
     */
    public static SaveChanges showSaveChangesDialog(String message, Component parent) {
        String save = "Save";
        String dontSave = "Don't Save";
        String cancel = "Cancel";
        DialogOptions options = new DialogOptions(new String[]{save, dontSave, cancel}, "Save Changes?", parent, DialogIcon.QUESTION);
        Object answer = showDialog(options, message);
        if (save.equals(answer)) {
            return SaveChanges.SAVE;
        }
        return dontSave.equals(answer) ? SaveChanges.DONT_SAVE : SaveChanges.CANCEL;
    }

    /**
     * Asks for a line of text.
     *
     * @param label        label in front of the text field
     * @param initialValue text the field starts with
     * @return the text entered, or null if the user cancelled
     */
    public static String showTextFieldDialog(String label, String initialValue, String title, Component parent) {
        JTextField field = new GTextField(initialValue, 25);
        field.selectAll();
        GPanel panel = new GPanel(new BorderLayout(LookAndFeelUtilities.getStandardGap(), 0));
        panel.add(new GLabel(label), BorderLayout.WEST);
        panel.add(field, BorderLayout.CENTER);
        Object answer = showDialog(new DialogOptions(OK_CANCEL, title, parent, DialogIcon.NO_ICON), panel);
        return answer == OK ? field.getText() : null;
    }

    /**
     * Asks the user to choose one of several values.
     *
     * @param label        label in front of the combo box
     * @param values       the values to choose from
     * @param initialValue the value selected at first
     * @return the chosen value, or null if the user cancelled
     */
    @SuppressWarnings("unchecked")
    public static <T> T showComboBoxDialog(String label, T[] values, T initialValue, String title, Component parent) {
        JComboBox<T> comboBox = new GComboBox<>(values);
        comboBox.setSelectedItem(initialValue);
        GPanel panel = new GPanel(new BorderLayout(LookAndFeelUtilities.getStandardGap(), 0));
        panel.add(new GLabel(label), BorderLayout.WEST);
        panel.add(comboBox, BorderLayout.CENTER);
        Object answer = showDialog(new DialogOptions(OK_CANCEL, title, parent, DialogIcon.NO_ICON), panel);
        return answer == OK ? (T) comboBox.getSelectedItem() : null;
    }

    /**
     * Shows a message above some input components (check boxes, fields) with OK and Cancel.
     *
     * @return true if the user chose OK
     */
    public static boolean showInputDialog(String message, String title, Component parent, JComponent[] components) {
        GPanel panel = new GPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        constraints.insets = new Insets(0, 0, LookAndFeelUtilities.getStandardGap(), 0);
        if (message != null && !message.isEmpty()) {
            panel.add(new GLabel(message), constraints);
        }
        for (JComponent component : components) {
            panel.add(component, constraints);
        }
        Object answer = showDialog(new DialogOptions(OK_CANCEL, title, parent, DialogIcon.NO_ICON), panel);
        return answer == OK;
    }
}
