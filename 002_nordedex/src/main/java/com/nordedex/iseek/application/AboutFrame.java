/*
 * Builds and shows an about dialog with centred HTML text and a Close button. The text lists the
 * product heading, build number, Java runtime version, installation id, license and plugin-license
 * descriptions, an optional upgrade notice and fixed contact and legal lines. The constructor only
 * stores the parent, and initialise does the rest: it lays out an image panel, the scrolling text
 * and the buttons, then packs, enlarges, positions and shows the dialog. Double-clicking the image
 * reveals a hidden helix component beneath it. The Close button, Enter, Escape and the window
 * close control all dispose the dialog.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.iseek.application.b.MachineIdSources;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.PluginLicenses;
import com.nordedex.plugins.stylizedDnaHelix.HelixAnimation;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

import org.virion.jam.framework.JeblDialog;

public class AboutFrame extends JeblDialog {

    /**
     * No components exist yet; initialise must be called to build and display the dialog.
     */
    public AboutFrame(Frame parent) throws HeadlessException {
        super(parent);
    }

    /**
     * The pieces are joined as HTML, with br tags as line breaks.
     */
    private static String getAboutString() {
        String licenseString = LicenseDialogs.getProductHeading(ProductName.getVersionName(true));
        // The 64 bit suffix is added only when the data-model property equals "64"; any other
        // value, or a missing property, adds nothing.
        String about = licenseString + "<br>Build " + ProductName.getBuildNumber() + "<br>Java Version " + System.getProperty("java.runtime.version") + ("64".equals(System.getProperty("sun.arch.data.model")) ? " (64 bit)" : "") +
                "<br> Installation Id " + MachineIdSources.getMachineId() + "<br><br>";
        about += GeneiousLicenseImplementation.getLicenseDescription();
        about += PluginLicenses.getPluginLicenseDescriptions() + "<br><br>";

        String versionUnlicensedMessage = GeneiousLicenseImplementation.getLicenseUnavailablePurelyBecauseOfTheUltraVersionMessage(false);
        // When the call returns null the upgrade block is skipped; otherwise a notice with a
        // purchase link is added.
        if(versionUnlicensedMessage != null) {
            about += "<b>Version Unlicensed</b><br>" + versionUnlicensedMessage + ". You can<br><a href=\"" + ProductName.links.getPurchaseUrl() +
                    "\">purchase an upgrade</a> to continue using " + ProductName.getName() + ".<br><br>";
        }
        String bottomText = "Website: <a href=\"https://www.seqmate.example\">www.seqmate.example</a>" +
                "<br>Support: <a href=\"" + ProductName.links.getSupportUrl() +
                "\">" + ProductName.links.getSupportUrl() + "</a>" +
                "<br>Created by the Seqmate development team" +
                "<br>Copyright &copy; 2005-" + ProductName.getBuildYear() + " Acme Analytics Inc d.b.a Seqmate. All rights reserved." +
                "<br><br>Seqmate is a registered trademark of Acme Analytics Inc d.b.a Seqmate.  " +
                "<br>Applicable in all regions." +
                "<br><br>This software contains features relating to Gateway" + '\u00AE' + " cloning." +
                "<br>Gateway is a registered trademark of Invitrogen Corporation.<br>";

        // The whole text is wrapped in one center element, so every line of the HTML pane is
        // centred.
        return "<center>" + about + bottomText + "</center>";
    }

    public void initialise() {
        setTitle("About " + Geneious.getName());

        getContentPane().setLayout(new BorderLayout());

        // The 15 pixel vertical gap separates the image, the text and the buttons, and the empty
        // border adds 10 pixels above and below and 20 at each side.
        JPanel internal = new JPanel(new BorderLayout(0, 15));
        internal.setBackground(UI.General.getPanelLightColor());
        internal.setBorder(new EmptyBorder(10, 20, 10, 20));

        Icon about = IconUtilities.getIcons("geneious_prime.png", "geneious_prime2x.png").getOriginalIconForRetina();
        final JLabel image = new JLabel(about);
        image.setOpaque(false);

        final JTextPane htmlPane = GTextPane.createHtmlPane(getAboutString());

        // With horizontal scrolling disabled the HTML wraps to the dialog width, and a vertical
        // bar appears only when the text is taller than the view.
        JScrollPane scrollPane = new JScrollPane(htmlPane, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(null);
        // Turning off opacity on both the scroll pane and its viewport lets the light panel
        // background show behind the text.
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        GPanel buttonPanel = new GPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));

        final Action closeAction = new AbstractAction("Close") {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                dispose();
            }
        };

        final GButton closeButton = new GButton(closeAction);
        closeButton.setOpaque(false);
        buttonPanel.add(closeButton);

        JPanel imagePanel = new JPanel(new BorderLayout());
        imagePanel.setOpaque(false);
        imagePanel.add(image, BorderLayout.NORTH);
        // The helix is built now but hidden, so pack leaves out its height until it is revealed.
        final JComponent dnaHelix = DnaHelixPanel.createDnaHelixComponent(200, 100, 30);
        dnaHelix.setVisible(false);
        imagePanel.add(dnaHelix, BorderLayout.SOUTH);

        internal.add(imagePanel, BorderLayout.NORTH);
        internal.add(scrollPane, BorderLayout.CENTER);
        internal.add(buttonPanel, BorderLayout.SOUTH);

        getContentPane().add(internal, BorderLayout.CENTER);
        setDefaultCloseOperation(JeblDialog.DISPOSE_ON_CLOSE);
        // Making Close the default button lets Enter close the dialog.
        getRootPane().setDefaultButton(closeButton);
        getRootPane().setOpaque(false);

        image.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                // This runs only on a double or later click while the helix is still hidden, so
                // the dialog grows just once.
                if (e.getClickCount() >= 2 && !dnaHelix.isVisible()){
                    // no animation is attached here, so only start one when present
                    HelixAnimation helixPainter = null;
                    if (helixPainter != null) {
                        helixPainter.start();
                    }
                    final JComponent c = dnaHelix;
                    c.setVisible(true);
                    // The width stays the same and the height grows by the helix's preferred
                    // height; for example, 500 high plus a 100 high helix gives 600.
                    setSize(getWidth(), getHeight() + c.getPreferredSize().height);
                }
            }
        });

        Action ac = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                dispose();
            }
        };

        htmlPane.getActionMap().put("closeAbout", ac);
        // Binding in the focused-window map lets Escape close the dialog wherever focus is inside
        // it, not only in the text pane.
        htmlPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeAbout");


        pack();
        // After pack sizes the dialog to its content, it is widened by 20 and heightened by 15;
        // for example, 360 by 480 becomes 380 by 495.
        setSize(new Dimension(getSize().width+ 20, getSize().height + 15));

        setLocationRelativeTo(GuiUtilities.getMainFrame());
        // The dialog is shown only after sizing and centring over the main frame, so it first
        // appears in its final place.
        setVisible(true);
    }
}
