/*
 * Builds and runs the undecorated startup window: a randomly chosen background image, a progress
 * bar, delayed status text, rotating tips, version and beta labels, and an optional custom or
 * downloaded picture in the middle. The constructor gives every component absolute bounds. When
 * per-pixel translucency is available, those bounds are offset by the background image's
 * transparent fringe, and explicit z-order places the background beneath everything else. Startup
 * code drives the bar and status text through the StartupProgress returned by getStartupProgress,
 * and non-release builds can add slowness warnings. Background threads feed the window: tip
 * loading, which waits on LICENSE_BARRIER before possibly showing an expiry warning; the web image
 * download; the rotating faces; and a sleeping splash thread that stop() interrupts before
 * disposing the window on the event thread.
 */
package com.nordedex.security.gui;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.properties.ApplicationProperties;
import com.nordedex.geneious.laf.FontFactory;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.plugins.stylizedDnaHelix.TeamMembers;
import com.nordedex.utilities.DataLocation;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.Utils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileFilter;

import jebl.util.ProgressListener;

import org.virion.jam.framework.JeblFrame;

/**
 * The splash window that is shown on startup.
 */
@SuppressWarnings({"ResultOfMethodCallIgnored"})
public final class SplashWindow extends JeblFrame {
    private static final Color WHITE_COLOR = Color.white;

    // Count of one, so a single countDown releases the tips thread, which blocks here before
    // deciding whether to show the subscription expiry warning; an interrupt while waiting ends
    // that thread without the warning.
    public static final CountDownLatch LICENSE_BARRIER = new CountDownLatch(1);

    private JLabel statusLabel;

    private JLabel versionLabel;

    private JLabel warningsLabel;

    private JLabel betaLabel;

    private JProgressBar progressBar;

    // Offset of the pointer from the window's top-left corner, set on mouse press and cleared on
    // release; while it is non-null, drags move the window so the grabbed point stays under the
    // pointer.
    private Point relativeMouseLocation;
    // Started at the end of the constructor and interrupted by stop().
    private Thread splashThread;

    // customSplash is true while a user-chosen image file from preferences is shown;
    // overrideSplash becomes true once an image downloaded from the web has loaded, and that also
    // blocks Ctrl-click from picking a new image. Either flag makes the custom image label paint.
    private boolean customSplash = false;
    private boolean overrideSplash = false;

    // Wraps a listener that maps fractions onto progressBar and messages onto statusLabel; handed
    // out by getStartupProgress.
    private StartupProgress startupProgress;

    /**
     * This is the amount (in points) of padding from the left and right.
     */
    private final int SIDE_INSET = 12;

    // Captured when the class is initialised and shown in the development title prefix, so windows
    // started at different times can be told apart.
    private static final Date startupTime = new Date();
    // Returns a space plus the version only when the caller allows preference access and the build
    // is either not from a distribution or is internal; otherwise it returns empty. The
    // constructor passes false, so the splash title never gets this suffix.
    public static String getMainFrameTitleSuffix(boolean mayAccessPreferences) {
        if(mayAccessPreferences && (!PrivateApiUtilities.isRunningFromADistribution() || ProductName.isInternalBuild())) {
            return " " + Geneious.getVersion();
        }
        return "";
    }

   /**
     * Gets the text to place at the beginning of the main frame title
     *
     * @return the text to place at the beginning of the main frame title. Normally empty but when not running from a distribution
     *         it will aim for some useful information about which version is running and when it started up. This is so the user can
     *         rapidly differentiate the close to identical title bars of the main frame when running from different terminal
     *         windows
     */
   public static synchronized String getMainFrameTitlePrefix() {
       // Distributions use the build label; labels not starting with "testing-" get a fixed
       // timestamp suffix appended, and an empty label gives an empty prefix.
       if(PrivateApiUtilities.isRunningFromADistribution()) {
           String label = Utils.getBuildLabel();
           if(!label.isEmpty()) {
               if(!label.startsWith("testing-")) {
                   label += " 2026-09-04 13:55";
               }
               return label + " ";
           }
           return "";
       }

    // The branch name is read once and cached; because the method is synchronized, concurrent
    // callers cannot both see null and read it twice.
    if(cachedGitBranchName == null) {
        cachedGitBranchName = Utils.readGitBranchName();
    }
    // Yields start time, branch name, then weekday, day, month and year, each followed by a space;
    // the time pattern "h:mm aa" gives text such as "3:05 PM".
    return new SimpleDateFormat("h:mm aa").format(startupTime) + " " + cachedGitBranchName + " " +
            new SimpleDateFormat("EEEEEE d MMM yyyy").format(startupTime) + " ";
}
    private static String cachedGitBranchName = null;

    /**
     * Creates the SplashWindow.
     */
    public SplashWindow(boolean showSplash) {
        // Set frame title
        super(getMainFrameTitlePrefix() + "Geneious" + getMainFrameTitleSuffix(false));

        // Widths of the transparent fringe on each side of the background image; positions below
        // are shifted by these so components land on the visible part. They are zeroed when
        // translucency is unavailable.
        int backgroundLeftTransparent = 75;
        int backgroundRightTransparent = 50;
        int backgroundTopTransparent = 25;
        int backgroundBottomTransparent = 63;

        // The first node holds the custom image path; the second supplies the main frame's saved
        // bounds and state, used to place the splash.
        Preferences prefs = FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(getClass());
        Preferences geneiousPrefs = ISeekFrame.getPrefs();

        setUndecorated(true);
        //turn off the window shadow
        getRootPane().putClientProperty("Window.shadow", Boolean.FALSE);

        GuiUtilities.setGeneiousWindowIcon(this);

        JComponent background;
        // High-DPI screens (scale above 1) use the background variant whose file name ends in
        // "_retina".
        if(SystemUtilities.getHighDPIScale(getGraphicsConfiguration().getDevice()) > 1) {  //retina
            Icon backgroundIcon = new Icons(getSplashBackgroundImage(true)).getOriginalIconForRetina();
            background = new JLabel(backgroundIcon);
        } else {
            background = new JLabel(getSplashBackgroundImage(false));
        }

        // With per-pixel translucency, the frame and root pane get a fully transparent colour so
        // the image's transparent fringe lets the desktop show through.
        if (isWindowTranslucencySupported()) {
            setBackground(new Color(0,0,0,0));
            getRootPane().setBackground(new Color(0,0,0,0));
        } else {
            // Without translucency, the image goes inside a bordered panel that is smaller by the
            // fringe widths plus 2 for the border, and is shifted by negative offsets so only the
            // opaque middle shows. For example, a 700-pixel-wide image gives a 700 - 75 - 50 + 2 =
            // 577-pixel panel, with the image starting at x = -75.
            JComponent backgroundImage = background;
            background = new JPanel(null);
            background.setBorder(new LineBorder(UI.General.getBorderDarkColor()));
            background.add(backgroundImage);
            background.setPreferredSize(new Dimension(backgroundImage.getPreferredSize().width - backgroundLeftTransparent - backgroundRightTransparent + 2,
                    backgroundImage.getPreferredSize().height - backgroundTopTransparent - backgroundBottomTransparent + 2));
            backgroundImage.setBounds(-backgroundLeftTransparent, -backgroundTopTransparent + 1, backgroundImage.getPreferredSize().width, backgroundImage.getPreferredSize().height);

            // Set all our translucency offsets to 0
            backgroundTopTransparent = 0;
            backgroundRightTransparent = 0;
            backgroundLeftTransparent = 0;
            backgroundBottomTransparent = 0;
        }
        // The frame's preferred size follows the background, and the null layout means every child
        // below needs explicit bounds.
        getContentPane().add(background);
        setPreferredSize(background.getPreferredSize());
        // Set null layout manager
        getContentPane().setLayout(null);
        background.setBounds(0, 0, background.getPreferredSize().width, background.getPreferredSize().height);

        // Set while the pointer is over the custom image label with Ctrl held, so that only then
        // is the placeholder image drawn, unless a custom or downloaded image is in use.
        final AtomicBoolean drawMe = new AtomicBoolean(false);

        //get the user defined splash screen
        String splashPath = prefs.get("splashScreenImage", "");
        // A stored path counts only when it is non-empty and the file still exists; otherwise the
        // bundled placeholder resource is loaded.
        customSplash = splashPath.length() > 0 && FileUtilities.exists(splashPath);
        Icon customSplashIcon = IconUtilities.getIcons(customSplash ? splashPath : "splashole.png").getOriginalIcon();

        // Paints nothing unless one of the three conditions holds, so the placeholder stays
        // invisible by default.
        customIconLabel = new JLabel() {
            @Override
            protected void paintComponent(Graphics g) {
                if (drawMe.get() || customSplash || overrideSplash) {
                    super.paintComponent(g);
                }
            }
        };
        customIconLabel.setOpaque(false);
        getContentPane().add(customIconLabel);
        setCustomImage(customSplashIcon);

        customIconLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only Ctrl-clicks act, and none act once a web image has overridden the splash.
                if (overrideSplash || !e.isControlDown()) {
                    return;
                }

                JFileChooser jfc = new JFileChooser(System.getProperty("user.dir"));
                // Accepts directories so the user can navigate, plus files whose lower-cased name
                // ends in a listed extension; for example "Photo.JPG" passes.
                jfc.setFileFilter(new FileFilter() {
                    String[] extensions = new String[]{".gif", ".jpg", ".jpeg", ".png"};

                    @Override
                    public boolean accept(File f) {
                        for (String s : extensions) {
                            if (f.getName().toLowerCase().endsWith(s)) {
                                return true;
                            }
                        }
                        return f.isDirectory();
                    }

                    @Override
                    public String getDescription() {
                        return "Image files (.png, .gif, .jpg)";
                    }
                });

                jfc.setDialogTitle("Choose a custom image");
                int returnVal = jfc.showOpenDialog(statusLabel);
                // Approving stores the absolute path so later startups show the same image.
                // Cancelling clears the preference and returns to the placeholder, which then
                // stops painting because customSplash is false.
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    customSplash = true;
                    prefs.put("splashScreenImage", jfc.getSelectedFile().getAbsolutePath());
                    Icon icon = new Icons(new ImageIcon(jfc.getSelectedFile().getAbsolutePath())).getOriginalIcon();
                    setCustomImage(icon);
                    repaint();
                } else {
                    customSplash = false;
                    prefs.remove("splashScreenImage");
                    setCustomImage(IconUtilities.getIcons("splashole.png").getOriginalIcon());
                    repaint();
                }
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                // Ctrl must already be held when the pointer enters; leaving the label always
                // hides the placeholder again.
                if (e.isControlDown()) {
                    drawMe.set(true);
                    repaint();
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                drawMe.set(false);
                repaint();
            }
        });

        //Status label contains any informative messages
        statusLabel = new JLabel(" ");
        // Hidden at first; the single-shot Swing timer shows it after
        // MAX_STARTUP_TIME_BEFORE_MESSAGES (30 s), so startups faster than that never show status
        // text.
        statusLabel.setVisible(false);
        //if startup takes too long then show the status
        Timer timer = new Timer((int) MAX_STARTUP_TIME_BEFORE_MESSAGES.toMillis(), e -> statusLabel.setVisible(true));
        timer.setRepeats(false);
        timer.start();

        //Warnings label contains any informative messages we want the user to see while the app is loading
        warningsLabel = new JLabel(" ");

        // The range 0..PROGRESS_STEPS lets fractional progress show at 0.1% resolution.
        progressBar = new JProgressBar(0, PROGRESS_STEPS);

        startupProgress = new StartupProgress(new ProgressListener() {
            // Double.MIN_VALUE is the smallest positive double, not a negative one, so a first
            // report of 0.0 still differs and is applied; repeated identical fractions are
            // skipped. For example, 0.375 sets the bar to 375.
            double lastProgress = Double.MIN_VALUE;
            @Override
            protected void _setProgress(double fractionCompleted) {
                if(lastProgress != fractionCompleted) {
                    lastProgress = fractionCompleted;
                    progressBar.setValue((int)(fractionCompleted*PROGRESS_STEPS));
                }
            }

            @Override
            protected void _setIndeterminateProgress() {
                //indeterminate progress is not shown
            }

            @Override
            protected void _setMessage(String message) {
                // Blank messages are replaced by a loading message containing the product name.
                if(message.isBlank()) {
                    message = "Loading " + ProductName.getProductName() + "...";
                }
                statusLabel.setText(message);
            }

            @Override
            public boolean isCanceled() {
                // Always false, so startup cannot be cancelled through this listener.
                return false;
            }
        });

        // " Dev" marks runs that are not from a distribution.
        versionLabel = new JLabel("Version " + Geneious.getVersion() + (PrivateApiUtilities.isRunningFromADistribution() ? "" : " Dev"));
        versionLabel.setFont(FontFactory.getFont(12));

        // Beta builds show a white warning label with an icon in the top-right corner; other
        // builds add an empty label so the layout code below treats both alike.
        if (ProductName.isBeta()) {
            betaLabel = new JLabel("<html><b>Beta version for pre-release testing.<br>Please provide feedback and beware<br>the bugs.</b></html>");
            betaLabel.setIcon(StandardIcons.warning.getIcons().getIcon32());
            betaLabel.setForeground(WHITE_COLOR);
            betaLabel.setFont(FontFactory.getFont(12));
        } else {
            betaLabel = new JLabel();
        }

        // These copies are taken after the translucency branch, so they are zero when the
        // background was cropped.
        int margin = SIDE_INSET;
        int splashLeftTransparent = backgroundLeftTransparent;
        int splashRightTransparent = backgroundRightTransparent;
        int splashTopTransparent = backgroundTopTransparent;
        int splashBottomTransparent = backgroundBottomTransparent;

        statusLabel.setForeground(WHITE_COLOR);
        versionLabel.setForeground(WHITE_COLOR);

        // The button only iconifies the frame; startup carries on.
        final GButton closeButton = new GButton(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Minimise the splash window.
                setState(Frame.ICONIFIED);
            }
        });
        closeButton.setBorderPainted(false);
        closeButton.setContentAreaFilled(false);
        closeButton.setFocusPainted(false);
        // On Mac the button sits at the left inner edge, e.g. x = 12 + 75 = 87 with translucency.
        // Elsewhere its right edge is one margin plus the right fringe in from the frame's right
        // edge. In both cases y is one pixel below the top fringe.
        Icon closeIcon = new CloseIcon(false);
        closeButton.setIcon(closeIcon);
        closeButton.setRolloverEnabled(true);
        closeButton.setRolloverIcon(new CloseIcon(true));
        // Either jam the close button to the top left (OSX) or the top right (Windows).
        closeButton.setBounds(SystemUtilities.isMac() ?
                margin + splashLeftTransparent :
                getPreferredSize().width - margin - closeIcon.getIconWidth() - splashRightTransparent, splashTopTransparent + 1, closeIcon.getIconWidth(), closeIcon.getIconHeight());

        // Each ++zOrder places the next component lower in the stack. Swing paints the highest
        // index first, so index 0 appears on top and the background, given the highest index, is
        // painted under everything.
        int zOrder = -1;
        JTextPane tipsTextArea = GTextPane.createHtmlPane("");
        // The tips pane starts 250 pixels below the visible top and is indented three margins (36
        // px) from the left fringe. Its width is trimmed by six margins plus both fringes, and its
        // height is fixed at 90 pixels.
        int tipsTopMargin = 250 + splashTopTransparent;

        tipsTextArea.setBounds(splashLeftTransparent + 3 * margin, tipsTopMargin, getPreferredSize().width - 6 * margin - splashLeftTransparent - splashRightTransparent, 90);
        tipsTextArea.setBorder(new EmptyBorder(0, 0, 0, 0));
        tipsTextArea.setFont(FontFactory.getFont(12));
        getContentPane().add(tipsTextArea);
        getContentPane().setComponentZOrder(tipsTextArea, ++zOrder);

        JButton nextTipButton = new GButton("Next Tip", IconUtilities.getIconsFromPrefix("splashReload").getIcon16());
        nextTipButton.setBorder(null);
        nextTipButton.setFocusPainted(false);
        nextTipButton.setForeground(WHITE_COLOR);
        nextTipButton.setContentAreaFilled(false);
        nextTipButton.setBorderPainted(false);
        nextTipButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        nextTipButton.setFont(FontFactory.getFont(12));
        // The button sits 24 pixels above the tips pane, aligned with its left edge, with a few
        // extra pixels of width so its text is not clipped at high DPI.
        nextTipButton.setBounds(tipsTextArea.getBounds().x, tipsTopMargin - 24,
                nextTipButton.getPreferredSize().width + EXTRA_TIP_BUTTON_WIDTH_TO_PREVENT_HIDPI_TRUNCATION, nextTipButton.getPreferredSize().height);
        getContentPane().add(nextTipButton);
        getContentPane().setComponentZOrder(nextTipButton, ++zOrder);
        // Both stay hidden until tips have loaded on the background thread.
        tipsTextArea.setVisible(false);
        nextTipButton.setVisible(false);

        // When tips are disabled, the pane and button are never shown; the license expiry warning,
        // which reuses them, is not shown either.
        if (!DataLocation.areTipsDisabled()) {
            loadTips(tipsTextArea, nextTipButton);
        }

        getContentPane().add(closeButton);
        getContentPane().add(statusLabel);
        getContentPane().add(progressBar);
        getContentPane().add(versionLabel);
        getContentPane().add(warningsLabel);
        getContentPane().add(betaLabel);
        getContentPane().setComponentZOrder(statusLabel, ++zOrder);
        getContentPane().setComponentZOrder(progressBar, ++zOrder);
        getContentPane().setComponentZOrder(versionLabel, ++zOrder);
        getContentPane().setComponentZOrder(closeButton, ++zOrder);
        getContentPane().setComponentZOrder(customIconLabel, ++zOrder);
        getContentPane().setComponentZOrder(warningsLabel, ++zOrder);
        getContentPane().setComponentZOrder(betaLabel, ++zOrder);
        getContentPane().setComponentZOrder(background, ++zOrder);
        // The version label sits in the bottom-right corner, one margin in from the visible edges.
        versionLabel.setBounds(getPreferredSize().width - versionLabel.getPreferredSize().width - margin - splashRightTransparent, getPreferredSize().height - margin - versionLabel.getPreferredSize().height - splashBottomTransparent, versionLabel.getPreferredSize().width, versionLabel.getPreferredSize().height);

        // The bar runs along the bottom edge, spanning the visible width minus 6 pixels, below the
        // status and version labels.
        progressBar.setBounds(splashLeftTransparent + 4, getPreferredSize().height - progressBar.getPreferredSize().height - splashBottomTransparent,
                getPreferredSize().width - splashLeftTransparent - splashRightTransparent - 6,
                progressBar.getPreferredSize().height);
        progressBar.setOpaque(false);

        // Status text shares the bottom row with the version label, so its width subtracts the
        // version label's width and three margins.
        statusLabel.setBounds(splashLeftTransparent + margin, getPreferredSize().height - margin - statusLabel.getPreferredSize().height - splashBottomTransparent, getPreferredSize().width - 3 * margin - versionLabel.getPreferredSize().width - splashLeftTransparent, statusLabel.getPreferredSize().height);
        statusLabel.setOpaque(false);

        // Warnings are placed one and a half status-line heights above the status row.
        warningsLabel.setBounds(
                splashLeftTransparent + margin,
                getPreferredSize().height - margin - statusLabel.getPreferredSize().height * 3 / 2 - splashBottomTransparent - statusLabel.getPreferredSize().height,
                getPreferredSize().width - margin * 2 - splashRightTransparent - splashLeftTransparent,
                warningsLabel.getPreferredSize().height
        );
        warningsLabel.setOpaque(false);

        betaLabel.setBounds(getPreferredSize().width - betaLabel.getPreferredSize().width - margin - splashRightTransparent,
                SIDE_INSET + splashTopTransparent, betaLabel.getPreferredSize().width, betaLabel.getPreferredSize().height);
        betaLabel.setOpaque(false);

        versionLabel.setOpaque(false);

        // Faces are added after the z-order is fixed and at index 0, so they sit above every other
        // component.
        if(isShowFacesOnSplashScreen()) {
            showSplashFace(splashLeftTransparent, splashTopTransparent);
        }

        // Centring subtracts the left fringe from x. For example, a saved maximized frame at x = 0
        // on a 1920-pixel-wide screen with a 700-pixel background gives x = (1920 - 700) / 2 - 75
        // = 535.
        pack();
        Dimension preferredSize = background.getPreferredSize();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // If the main window was last maximized, the splash is centred on its saved maximized
        // bounds; missing values default to the origin and the primary screen size.
        if(geneiousPrefs.getInt("extendedState", Frame.NORMAL) == Frame.MAXIMIZED_BOTH) {
            //check if we were previously maximized if so make splash in middle of previous screen
            int x = geneiousPrefs.getInt("maximizedX", 0);
            int y = geneiousPrefs.getInt("maximizedY", 0);
            int w = geneiousPrefs.getInt("maximizedWidth", screenSize.width);
            int h = geneiousPrefs.getInt("maximizedHeight", screenSize.height);
            setLocation(x+(w-preferredSize.width)/2-splashLeftTransparent, y+(h-preferredSize.height)/2);
        }else {
            //otherwise centre it on the monitor that the previous frame bounds were mostly in
            int x = geneiousPrefs.getInt("x", 0);
            int y = geneiousPrefs.getInt("y", 0);
            int w = geneiousPrefs.getInt("width", screenSize.width);
            int h = geneiousPrefs.getInt("height", screenSize.height);
            // Otherwise the splash is centred on the monitor that holds most of the main frame's
            // last saved bounds.
            Rectangle monitorBounds = GuiUtilities.getBoundsOfMonitorThatRectangleIsMostlyIn(new Rectangle(x, y, w, h));
            setLocation(monitorBounds.x+(monitorBounds.width-preferredSize.width)/2-splashLeftTransparent, monitorBounds.y+(monitorBounds.height-preferredSize.height)/2);
        }

        // People can move this window around the screen by dragging it.
        Runnable runnable = () -> {
            // Sleeps 1,000,000 ms (about 16.7 minutes) and then ends on its own if stop() has not
            // interrupted it; any exception, including the interrupt, simply ends it.
            try {
                //keep the splash thread alive until stop() interrupts it
                Thread.sleep(1000000);
            } catch (Exception ignored) {
            }
        };

        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Presses are ignored before the window is showing, since getLocationOnScreen
                // needs a component on screen, and also when the absolute pointer position is
                // unavailable.
                if (!isShowing()) return;
                Point absolutePoint = GuiUtilities.getAbsoluteMouseLocation();
                if (absolutePoint == null) return;
                relativeMouseLocation = new Point(absolutePoint.x - getLocationOnScreen().x, absolutePoint.y - getLocationOnScreen().y);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                relativeMouseLocation = null;
            }
        });

        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                // Moving to the pointer position minus the stored offset keeps the grabbed point
                // under the pointer.
                if (relativeMouseLocation != null) {
                    Point absolutePoint = GuiUtilities.getAbsoluteMouseLocation();
                    if (absolutePoint == null) return;
                    setLocation(
                            new Point(
                                    absolutePoint.x - relativeMouseLocation.x,
                                    absolutePoint.y - relativeMouseLocation.y
                            )
                    );
                }
            }
        });

        // The window is built even when it is not shown, so getStartupProgress and warnings still
        // work; the splash thread and web download start either way.
        if (showSplash) {
            setVisible(true);
        }

        splashThread = new Thread(runnable, "SplashThread");
        splashThread.start();

        // Runs asynchronously and replaces the custom image only if the download succeeds.
        loadCustomImageFromWeb();
    }

    /**
     * Whether or not the splash screen should show icons of the team members.
     */
    public static boolean isShowFacesOnSplashScreen() {
        // True only when faces are enabled, the build is beta, and no test is running.
        return ProductName.areFacesEnabled() && ProductName.isBeta() && !TestGeneious.isRunningTest();
    }

    // Per-pixel translucency on the default screen device decides whether the transparent-fringe
    // layout is used.
    private boolean isWindowTranslucencySupported() {
        // Translucency is not used under Wayland on Linux.
        if (SystemUtilities.isLinux() && System.getenv("WAYLAND_DISPLAY") != null) {
            return false;
        }
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT);
    }

    private void showSplashFace(int x, int y) {
        // Members are loaded before the first one (index 0) is shown at 44 pixels, offset 300
        // right and 113 down from the visible top-left.
        TeamMembers.load();
        TeamMembers.Member firstMember = TeamMembers.getMember(0);
        final int size = 44;

        final JLabel icon = new JLabel(getDisplayedIconForTeamMember(firstMember, size));
        final JLabel name = new JLabel(getDisplayedNameForTeamMember(firstMember));

        icon.setBounds(x + 300, y + 113, size, size);

        // The 200-pixel-wide, centred name label sits just above the icon with its middle over the
        // icon's middle: x = icon x + 22 - 100.
        name.setLocation(icon.getX() + size/2 - 100, icon.getY() - name.getPreferredSize().height);
        name.setForeground(WHITE_COLOR);
        name.setSize(200, name.getPreferredSize().height);
        name.setHorizontalAlignment(SwingConstants.CENTER);

        name.setVisible(false);
        icon.setVisible(false);

        name.setFont(FontFactory.getFont(12));

        getContentPane().add(icon);
        getContentPane().setComponentZOrder(icon, 0);
        getContentPane().add(name);
        getContentPane().setComponentZOrder(name, 0);

        Runnable runnable = () -> {
            // Polls every 100 ms until the window appears, waits 2 s, then shows the first face on
            // the event thread.
            while (!isShowing()) {
                ThreadUtilities.sleep(100);
            }

            ThreadUtilities.sleep(2000);

            ThreadUtilities.invokeLater(() -> {
                icon.setVisible(true);
                name.setVisible(true);
            });

            int i = 0;
            // Every 4 s while the window is showing, the index advances cyclically, wrapping to 0
            // at the member count and skipping excluded members, and the icon and name are swapped
            // on the event thread. The loop ends once the window stops showing, e.g. after stop()
            // disposes it.
            while (isShowing()) {
                ThreadUtilities.sleep(4000);
                TeamMembers.Member candidate;
                do {
                    i++;
                    if (i >= TeamMembers.getMemberCount()) {
                        i = 0;
                    }
                    candidate = TeamMembers.getMember(i);
                } while (candidate.excluded);
                final TeamMembers.Member nextMember = candidate;
                ThreadUtilities.invokeLater(() -> {
                    icon.setIcon(getDisplayedIconForTeamMember(nextMember, size));
                    name.setText(getDisplayedNameForTeamMember(nextMember));
                });
            }
        };
        Thread t = new Thread(runnable);
        t.start();
    }

    private static String getDisplayedNameForTeamMember(TeamMembers.Member member) {
        // Drops the first character and prefixes "Gen-" when the lower-cased second character is a
        // vowel, otherwise "Geni-"; for example "Rover" becomes "Gen-over" and "Stone" becomes
        // "Geni-tone".
        if (Arrays.asList('a', 'e', 'i', 'o', 'u').contains(member.name.toLowerCase().charAt(1))) {
            return "Gen-" + member.name.substring(1);
        } else {
            return "Geni-" + member.name.substring(1);
        }
    }

    private static Icon getDisplayedIconForTeamMember(TeamMembers.Member member, int size) {
        BufferedImage icon = member.image;
        // The member's image is scaled to the requested size through the Icons helper.
        return new Icons(new ImageIcon(icon)).getIcon(size);
    }

    private void loadTips(final JTextPane tipsTextArea, final JButton nextTipsButton) {
        // Hex form of the text colour for the HTML, "#FFFFFF" for white.
        String hexColor = String.format("#%02X%02X%02X", WHITE_COLOR.getRed(), WHITE_COLOR.getGreen(), WHITE_COLOR.getBlue());

        Thread thread = new Thread("loadTips") {
            @Override
            public void run() {
                // Tips load off the event thread. The first tip is then shown and the button wired
                // up on the event thread, and each click replaces the pane's HTML with the next
                // tip.
                Tips.loadTips();

                final ActionListener nextTipsListener = e -> tipsTextArea.setText("<html>"+ GuiUtilities.getDialogHtmlHead()+
                        "<span style=\"color: "+hexColor+"; font-size: 12pt\">" + Tips.nextTip() + "</span></html>");

                SwingUtilities.invokeLater(() -> {
                    // Passing null works because the listener never reads its event.
                    nextTipsListener.actionPerformed(null);
                    nextTipsButton.addActionListener(nextTipsListener);

                    tipsTextArea.setVisible(true);
                    nextTipsButton.setVisible(true);

                });

                // Wait for the license check.
                try {
                    //noinspection AwaitNotInLoop
                    LICENSE_BARRIER.await();
                } catch (InterruptedException e1) {
                    return;
                }


                SwingUtilities.invokeLater(() -> {
                    // The warning appears only for 0 to 14 remaining days and when the license
                    // says it should. The days text is chosen by count: 0 gives "less than 1
                    // day.", 1 gives "1 day." and 7 gives "7 days.".
                    long remainDays = GeneiousLicenseImplementation.getLicenseRemainDays();
                    if (remainDays >= 0 && remainDays <= 14 && GeneiousLicenseImplementation.shouldDisplayExpiringSoonWarning()) {
                        String link = "<html><span>        </span><a style=\"font-weight: bolder;color: " + hexColor + "\" href=\"" + ApplicationProperties.getInstance().getProperty("STORE") + "\">Renew online.</a></html>";
                        String daysText;
                        if (remainDays < 1) {
                            daysText = "less than 1 day.";
                        } else if (remainDays == 1) {
                            daysText = "1 day.";
                        } else {
                            daysText = remainDays + " days.";
                        }

                        // The pane now holds only the renew link, nudged 27 right and 5 down and
                        // sized to its content. The button becomes the expiry notice and loses the
                        // tip listener, so clicking it no longer cycles tips.
                        tipsTextArea.setText(link);
                        tipsTextArea.setBounds(
                                tipsTextArea.getX() + 27,
                                tipsTextArea.getY() + 5,
                                tipsTextArea.getPreferredSize().width,
                                tipsTextArea.getPreferredSize().height
                        );
                        nextTipsButton.setFont(tipsTextArea.getFont());
                        nextTipsButton.setText("Your subscription will expire in " + daysText);
                        nextTipsButton.setIcon(StandardIcons.warning.getIcons().getIcon16());
                        nextTipsButton.removeActionListener(nextTipsListener);
                        nextTipsButton.setBounds(nextTipsButton.getX(), nextTipsButton.getY(), nextTipsButton.getPreferredSize().width + EXTRA_TIP_BUTTON_WIDTH_TO_PREVENT_HIDPI_TRUNCATION, nextTipsButton.getPreferredSize().height);
                    }

                });
            }
        };
        // Minimum priority lets other startup threads take precedence.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.setDaemon(true); // daemon so the application can close without having to wait for this thread.
        thread.start();
    }

    // Shows the custom, downloaded or placeholder image; it is created in the constructor before
    // the first setCustomImage call.
    private JLabel customIconLabel;

    private Icon getSplashBackgroundImage(boolean forHighdpi) {
        // Looks in resources/images under the working directory for names such as
        // "splash_release.png" or "splash_release2.png", with "_retina" before ".png" for
        // high-DPI, and picks one at random.
        File resourceDir = new File(System.getProperty("user.dir") + File.separator + "resources" + File.separator + "images");
        File[] images = resourceDir.listFiles(new FilenameFilter() {
            String baseName = "splash_release";
            @Override
            public boolean accept(File dir, String name) {
                return name.matches(baseName + "\\d*" + (forHighdpi ? "_retina" : "") + ".png");
            }
        });
        // listFiles returns null when the directory cannot be listed.
        if (images == null) {
            throw new IllegalStateException("Should not fail to list contents of application folder: " + resourceDir);
        }

        return IconUtilities.getIcons(images[(int)(Math.random()*images.length)].getName()).getOriginalIcon();
    }

    private void setCustomImage(Icon icon) {
        // Runs on the event thread because it is also called from the download thread. It centres
        // the label on (310, 190), so a 100 by 80 icon gets bounds (260, 150, 100, 80).
        ThreadUtilities.invokeNowOrLater(() -> {
            customIconLabel.setIcon(icon);

            customIconLabel.setBounds(310 - customIconLabel.getPreferredSize().width / 2, 190 - customIconLabel.getPreferredSize().height / 2, customIconLabel.getPreferredSize().width, customIconLabel.getPreferredSize().height);
        });
    }

    private void loadCustomImageFromWeb() {
        Thread thread = new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                String splashImages = ApplicationProperties.getInstance().getProperty("SPLASH_IMAGES");
                // Without the property there is no download; non-release builds fetch the "dev_"
                // variant.
                if(splashImages == null || splashImages.isEmpty()) {
                    return;
                }
                URL url = new URL(splashImages + (ProductName.isReleaseBuild() ? "" : "dev_") + "splash.png");
                connection = ((HttpURLConnection)url.openConnection());
                // A HEAD request with redirects off checks that the image exists first; any status
                // other than 200, a redirect included, ends the thread.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("HEAD");
                if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return;
                }

                // MediaTracker waits up to 10 s for the full load. On success the image replaces
                // the current one, and overrideSplash makes it paint and disables Ctrl-click; a
                // timeout, interrupt or I/O error leaves the current image in place.
                Image image = Toolkit.getDefaultToolkit().createImage(url);
                MediaTracker mediaTracker = new MediaTracker(customIconLabel);

                mediaTracker.addImage(image, 0);
                try {
                    if (mediaTracker.waitForAll(10000)) {
                        Icon icon = new Icons(new ImageIcon(image)).getOriginalIcon();
                        setCustomImage(icon);
                        overrideSplash = true;
                        repaint();
                    }
                } catch (InterruptedException e) {
                    //ignore
                }
            } catch (NoSuchElementException | IOException e) {
                //ignore
            } finally {
                // Closes the connection in every path that opened one.
                if(connection != null) {
                    connection.disconnect();
                }
            }
        });
        thread.start();
    }

    // Set by stop() so that later slowness warnings are dropped.
    private boolean stopCalled = false;
    /**
     * Hides and disposes of the splash window.
     */
    public void stop() {
        stopCalled = true;
        // The interrupt ends the sleeping splash thread; hiding and disposing happen on the event
        // thread.
        splashThread.interrupt();
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                setVisible(false);
                dispose();
            }
        });
    }

    private static final int EXTRA_TIP_BUTTON_WIDTH_TO_PREVENT_HIDPI_TRUNCATION = 5;
    private static final Duration MAX_STARTUP_TIME_BEFORE_MESSAGES = Duration.ofSeconds(30);
    private static final int PROGRESS_STEPS  = 1000;

    public StartupProgress getStartupProgress() {
        return startupProgress;
    }

    // Message and priority pair, kept so warnings can be sorted.
    private static class WarningMessage {
        String message;
        int priority;

        public WarningMessage(String message, int priority) {
            this.message = message;
            this.priority = priority;
        }
    }
    private List<WarningMessage> warningMessages = new ArrayList<>();

    /**
     * Add a warning message to the splash screen if we are not using a release build
     * @param message The message to display
     * @param priority The priority of the message.  Higher priority messages show first
     */
    public void addDeveloperTooSlowWarningToSplashScreen(String message, int priority) {
        // Release builds and stopped windows ignore warnings.
        if(ProductName.isReleaseBuild() || stopCalled) {
            return;
        }
        WarningMessage warning = new WarningMessage(message, priority);
        warningMessages.add(warning);
        // Sorts by descending priority: after adding ("A", 1) and then ("B", 5), the label reads
        // "Too slow, please fix: B; A". The whole list is re-sorted and re-joined on each call,
        // and repeated messages are kept as separate entries.
        warningMessages.sort((o1, o2) -> -(o1.priority-o2.priority));
        String warningText = "Too slow, please fix: " + StringUtilities.join("; ", warningMessages.stream().map(w -> w.message).collect(Collectors.toList()));
        warningsLabel.setIcon(StandardIcons.warning.getIcons().getIcon16());
        warningsLabel.setText(warningText);
    }
}
