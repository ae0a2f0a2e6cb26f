/*
 * Builds and shows an About dialog whose text is HTML assembled from build, runtime, installation
 * and license details. The constructor only sets the owner, so initialise must be called before
 * anything is displayed. initialise lays out a logo, a scrolling HTML text pane and a Close
 * button. It wires the Close button and Escape to hide and dispose the dialog, then packs, pads,
 * positions and shows it. Double-clicking the logo reveals an extra indicator component below it
 * and grows the window to fit.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.common.DeveloperTools;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.iseek.application.installation.InstallationId;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.PluginLicenses;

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
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import org.virion.jam.framework.JeblDialog;

import com.nordedex.plugins.stylizedDnaHelix.DnaHelixAnimator;

public class AboutFrame extends JeblDialog {
    public AboutFrame(Frame owner) throws HeadlessException {
        super(owner);
    }

    private static String getAboutString() {
        // The 64 bit suffix is added only when the JVM's data model property reads exactly "64";
        // any other value, or a missing property, adds nothing.
        String plainAboutText = LicenseDialogs.labelQueuedLicense(DeveloperTools.productVersion(true)) + "<br>Build "
                + DeveloperTools.buildNumber() + "<br>Java Version "
                + System.getProperty("java.runtime.version") + ("64".equals(System.getProperty("sun.arch.data.model")) ? " (64 bit)" : "")
                +"<br> Installation Id " +  InstallationId.getInstallationId()+
                "<br><br>" + GeneiousLicenseImplementation.getLicenseDescription()
                + PluginLicenses.getPluginLicenseDescription() +"<br><br>";

        // A null result means there is no version-specific license problem, so the unlicensed
        // block and its upgrade link are added only when a message comes back.
        String shouldntBeUsingThisVersionMsg = GeneiousLicenseImplementation.getLicenseUnavailablePurelyBecauseOfTheUltraVersionMessage(false);
        if(shouldntBeUsingThisVersionMsg != null){
            plainAboutText = plainAboutText +
                    "<b>Version Unlicensed</b><br>" + shouldntBeUsingThisVersionMsg + ". You can<br>" +
                    "<a href=\"" + DeveloperTools.Links.upgradeUrl() + "\">purchase an upgrade</a> to continue using " +
                    DeveloperTools.productName() + ".<br><br>";
        }

        plainAboutText = plainAboutText + "Website: <a href=\"https://www.acme.example\">www.acme.example</a><br>" +
                "Support: <a href=\"" + DeveloperTools.Links.supportUrl() + "\">" + DeveloperTools.Links.supportUrl() + "</a><br>" +
                "Created by the Acme development team<br>" +
                "Copyright &copy; 2005-" + BuildInfo.copyrightEndYear() + " Acme Corp. All rights reserved.<br><br>" +
                "Acme is a registered trademark of Acme Corp.  " + "<br>" + "Applicable in all regions." + "<br><br>";
        plainAboutText = plainAboutText +
                "This software contains features relating to Gateway\u00ae cloning.<br>" +
                "Gateway is a registered trademark of Invitrogen Corporation.<br>";

        // Wrapping the whole text in center tags centres every line in the HTML pane; line breaks
        // come only from the br tags inside it.
        return "<center>" + plainAboutText + "</center>";
    }

    public void initialise() {
        setTitle("About " + Geneious.getName());

        getContentPane().setLayout(new BorderLayout());

        JPanel mainPanel = new JPanel(new BorderLayout(0, 15));

        mainPanel.setBackground(UI.General.getPanelLightColor());
        mainPanel.setBorder(new EmptyBorder(10, 20, 10, 20));

        Icon icon = IconUtilities.getIcons("geneious_prime.png","geneious_prime2x.png").getOriginalIconForRetina();

        final JLabel iconLabel = new JLabel(icon);
        iconLabel.setOpaque(false);

        final JTextPane textPane = GTextPane.createHtmlPane(getAboutString());

        // Horizontal scrolling is disabled so the HTML wraps to the pane's width; a vertical bar
        // appears only when the text is taller than the pane.
        final JScrollPane textScrollPane = new JScrollPane(textPane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Clearing the border and the opacity of both the scroll pane and its viewport lets the
        // light panel background show behind the text.
        textScrollPane.setBorder(null);
        textScrollPane.setOpaque(false);
        textScrollPane.getViewport().setOpaque(false);

        GPanel buttonsPanel = new GPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));

        // Hiding and then disposing releases the window's resources; DISPOSE_ON_CLOSE below gives
        // the title-bar close the same outcome.
        GButton closeButton = new GButton(new AbstractAction("Close") {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                dispose();
            }
        });
        closeButton.setOpaque(false);

        buttonsPanel.add(closeButton);

        final JPanel iconPanel = new JPanel(new BorderLayout());
        iconPanel.setOpaque(false);
        iconPanel.add(iconLabel, BorderLayout.NORTH);
        final DnaHelixAnimator animator = null;
        // The indicator starts hidden in the south slot under the logo, so the later pack sizes
        // the dialog without it.
        final JComponent progressIndicator = ProgressIndicators.createIndicator(200, 100, 30);
        progressIndicator.setVisible(false);
        iconPanel.add(progressIndicator, BorderLayout.SOUTH);

        mainPanel.add(iconPanel, BorderLayout.NORTH);
        mainPanel.add(textScrollPane, BorderLayout.CENTER);
        mainPanel.add(buttonsPanel, BorderLayout.SOUTH);

        getContentPane().add(mainPanel, BorderLayout.CENTER);

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // Making Close the default button lets Enter dismiss the dialog.
        getRootPane().setDefaultButton(closeButton);

        getRootPane().setOpaque(false);

        // Double-clicking the logo reveals the hidden animation panel
        iconLabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // The visibility check makes the reveal happen once, so repeated double-clicks
                // never grow the window again.
                if(e.getClickCount() >= 2) {
                    if(!progressIndicator.isVisible()) {
                        if (animator != null) {
                            animator.animate();
                        }
                        progressIndicator.setVisible(true);
                        // The dialog was packed without the indicator, so its preferred height is
                        // added now; a 500 px tall dialog with a 40 px indicator becomes 540 px.
                        setSize(getWidth(), getHeight() + progressIndicator.getPreferredSize().height);
                    }
                }
            }
        });

        AbstractAction closeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                dispose();
            }

        };

        // Binding Escape in the WHEN_IN_FOCUSED_WINDOW scope closes the dialog whichever component
        // inside it has focus.
        textPane.getActionMap().put("closeAbout", closeAction);
        textPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke
                .getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeAbout");

        pack();

        // Padding after pack adds 20 px of width and 15 px of height, so a packed 360x500 dialog
        // becomes 380x515.
        setSize(new Dimension(getSize().width + 20, getSize().height + 15));
        setLocationRelativeTo(GuiUtilities.getMainFrame());

        // The dialog is shown only after layout, sizing and positioning, so it first appears at
        // its final size and place.
        setVisible(true);
    }

}
