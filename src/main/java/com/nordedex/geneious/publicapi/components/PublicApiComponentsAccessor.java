package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.laf.LookAndFeelUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.utilities.DataLocation;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import java.awt.FlowLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The options dialog of operations and annotation generators, with options profiles: named sets of option values
 * that the user saves from the dialog (or imports from a file) and applies again later. A profile is an XML file
 * in the data directory: {@code <OptionsWrapper>} holding the profile's {@code <Name>}, the {@code <OperationId>}
 * of the operation it is for, and the values as {@code <Options>}; the command line reads the same files.
 */
public final class PublicApiComponentsAccessor {

    private static final String PROFILES_FOLDER = "optionsProfiles";
    private static final String EXTENSION = "optionsprofile";
    private static final String ROOT_ELEMENT = "OptionsWrapper";
    private static final String NAME_ELEMENT = "Name";
    private static final String OPERATION_ID_ELEMENT = "OperationId";
    private static final String OPTIONS_ELEMENT = "Options";
    private static final String NO_PROFILE = "Choose a profile...";

    /** Profiles by operation id, each by name. */
    private static final Map<String, Map<String, Element>> profiles = new TreeMap<>();

    private PublicApiComponentsAccessor() {
    }

    /**
     * @return the file name extension (without the dot) of options profile files
     */
    public static String getOptionsProfileExtension() {
        return EXTENSION;
    }

    /**
     * Reads the saved options profiles; called once the data directory is known.
     */
    public static void initializeOptionsProfiles() {
        File[] files = getProfilesFolder().listFiles((directory, name) -> name.endsWith("." + EXTENSION));
        synchronized (profiles) {
            profiles.clear();
            if (files == null) {
                return;
            }
            for (File file : files) {
                try {
                    addProfile(readProfile(file), FileUtilities.getFileNameWithoutExtension(file));
                } catch (IOException e) {
                    Logs.warning("Ignoring options profile " + file + ": " + e.getMessage());
                }
            }
        }
    }

    /**
     * Saves a copy of an options profile file among the user's profiles, so it can be chosen in its operation's
     * options, and tells the user.
     *
     * @throws IOException if the file can't be read, is not an options profile, or can't be saved
     */
    public static void importOptionsProfile(File file) throws IOException {
        Element root = readProfile(file);
        String name = addProfile(root, FileUtilities.getFileNameWithoutExtension(file));
        writeProfile(root);
        Dialogs.showMessageDialog("The options profile \"" + name + "\" was imported. Choose it in the options of the "
                + "operation it belongs to.", "Options Profile Imported");
    }

    /**
     * Shows the options of an operation in a dialog, with controls for applying and saving options profiles, and
     * waits until the user accepts valid values (which are then remembered for next time) or cancels.
     *
     * @param options        the options, or null for an operation without options (which then runs without a dialog)
     * @param title          the dialog's title
     * @param operation      the operation the options are for; its profiles are offered and its help is shown
     * @param documents      the documents the operation will run on
     * @param selection      the part of the sequences selected; may be null
     * @param extraComponent shown beside the profile controls; may be null
     * @param resizable      true to let the user resize the dialog
     * @param parent         component over which the dialog shows; may be null
     * @return true if the user accepted
     */
    public static boolean showOptionsDialog(Options options, String title, DocumentOperation operation,
                                            List<AnnotatedPluginDocument> documents, SequenceSelection selection,
                                            JComponent extraComponent, boolean resizable, JComponent parent) {
        return showOptionsDialog(options, title, operation.getUniqueId(), operation.getHelp(), extraComponent, resizable, parent);
    }

    /**
     * As {@link #showOptionsDialog(Options, String, DocumentOperation, List, SequenceSelection, JComponent, boolean, JComponent)},
     * for an annotation generator.
     */
    public static boolean showOptionsDialog(Options options, String title, SequenceAnnotationGenerator generator,
                                            List<AnnotatedPluginDocument> documents, SequenceSelection selection,
                                            JComponent extraComponent, boolean resizable, JComponent parent) {
        return showOptionsDialog(options, title, generator.getUniqueId(), generator.getHelp(), extraComponent, resizable, parent);
    }

    private static boolean showOptionsDialog(Options options, String title, String operationId, String help,
                                             JComponent extraComponent, boolean resizable, JComponent parent) {
        if (options == null) {
            return true;
        }
        GPanel controls = new GPanel(new FlowLayout(FlowLayout.LEFT, LookAndFeelUtilities.getStandardGap(), 0));
        if (help != null && !help.isEmpty()) {
            controls.add(GuiUtilities.createHelpButton(title + " Help", help));
        }
        DefaultComboBoxModel<String> profileNames = new DefaultComboBoxModel<>();
        JComboBox<String> profileCombo = new JComboBox<>(profileNames);
        fillProfileNames(profileNames, operationId);
        profileCombo.addActionListener(e -> {
            Object chosen = profileCombo.getSelectedItem();
            Element values = chosen == null || chosen.equals(NO_PROFILE) ? null : getProfileValues(operationId, chosen.toString());
            if (values != null) {
                options.valuesFromXML(values);
            }
        });
        JButton saveButton = new GButton("Save Profile...");
        saveButton.addActionListener(e -> {
            String name = Dialogs.showTextFieldDialog("Profile name:", "", "Save Options Profile", saveButton);
            if (name == null || name.trim().isEmpty()) {
                return;
            }
            try {
                saveProfile(operationId, name.trim(), options);
                fillProfileNames(profileNames, operationId);
                profileNames.setSelectedItem(name.trim());
            } catch (IOException ex) {
                Dialogs.showMessageDialog("The profile could not be saved: " + ex.getMessage(), "Save Options Profile",
                        saveButton, Dialogs.DialogIcon.ERROR);
            }
        });
        controls.add(profileCombo);
        controls.add(saveButton);
        if (extraComponent != null) {
            controls.add(extraComponent);
        }
        boolean accepted = Dialogs.showOptionsDialog(options, title, resizable, parent, controls);
        if (accepted) {
            options.savePreferences();
        }
        return accepted;
    }

    private static void fillProfileNames(DefaultComboBoxModel<String> model, String operationId) {
        model.removeAllElements();
        model.addElement(NO_PROFILE);
        synchronized (profiles) {
            Map<String, Element> forOperation = profiles.get(operationId);
            if (forOperation != null) {
                for (String name : forOperation.keySet()) {
                    model.addElement(name);
                }
            }
        }
        model.setSelectedItem(NO_PROFILE);
    }

    private static Element getProfileValues(String operationId, String name) {
        synchronized (profiles) {
            Map<String, Element> forOperation = profiles.get(operationId);
            Element root = forOperation == null ? null : forOperation.get(name);
            return root == null ? null : root.getChild(OPTIONS_ELEMENT);
        }
    }

    private static void saveProfile(String operationId, String name, Options options) throws IOException {
        Element root = new Element(ROOT_ELEMENT);
        root.addContent(new Element(NAME_ELEMENT).setText(name));
        root.addContent(new Element(OPERATION_ID_ELEMENT).setText(operationId));
        root.addContent(options.valuesToXML(OPTIONS_ELEMENT));
        writeProfile(root);
        addProfile(root, name);
    }

    /**
     * Adds a profile to those in memory.
     *
     * @param fallbackName its name if it has none of its own
     * @return its name
     */
    private static String addProfile(Element root, String fallbackName) {
        String name = root.getChildTextTrim(NAME_ELEMENT);
        if (name == null || name.isEmpty()) {
            name = fallbackName;
            root.addContent(new Element(NAME_ELEMENT).setText(name));
        }
        String operationId = root.getChildTextTrim(OPERATION_ID_ELEMENT);
        synchronized (profiles) {
            profiles.computeIfAbsent(operationId, id -> new TreeMap<>(Comparator.comparing(String::toLowerCase))).put(name, root);
        }
        return name;
    }

    /**
     * @return the root of an options profile file
     * @throws IOException if it can't be read or is not an options profile with an operation id
     */
    private static Element readProfile(File file) throws IOException {
        Document document;
        try {
            document = new FastSaxBuilder().build(file);
        } catch (JDOMException e) {
            throw new IOException(file.getName() + " is not valid XML: " + e.getMessage(), e);
        }
        Element root = document.getRootElement();
        if (!ROOT_ELEMENT.equals(root.getName()) || root.getChild(OPTIONS_ELEMENT) == null) {
            throw new IOException(file.getName() + " is not an options profile");
        }
        String operationId = root.getChildTextTrim(OPERATION_ID_ELEMENT);
        if (operationId == null || operationId.isEmpty()) {
            throw new IOException(file.getName() + " does not say which operation it is for");
        }
        return (Element) root.detach();
    }

    private static void writeProfile(Element root) throws IOException {
        File folder = getProfilesFolder();
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Could not create the folder " + folder);
        }
        String fileName = FileUtilities.getLegalFileName(root.getChildTextTrim(OPERATION_ID_ELEMENT) + "_"
                + root.getChildTextTrim(NAME_ELEMENT), "_") + "." + EXTENSION;
        Element copy = (Element) root.clone();
        try (OutputStream out = new FileOutputStream(new File(folder, fileName))) {
            new XMLOutputter(Format.getPrettyFormat()).output(new Document(copy), out);
        }
    }

    private static File getProfilesFolder() {
        return DataLocation.getFile(PROFILES_FOLDER);
    }
}
