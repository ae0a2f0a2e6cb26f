/*
 * Builds a form for a wrapper plugin's name, version, authors, description, plugin type, menu
 * label and position, per-platform bundled executables and extra bundled files or folders, seeding
 * each field from the WrapperPluginData it edits. The constructor lays out the Options tree and
 * registers two change listeners: one copies every form value back into the data object, the other
 * re-fires the change through ChangeNotifyingComponent. getDescription then checks the values held
 * in that data object and returns a message for the first problem found, or null when every check
 * passes. createComponent hands out the root form's panel.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.utilities.Utils;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JFileChooser;

import org.virion.jam.util.SimpleListener;

/**
 * Allows user to select name of their plugin and the program file to be run etc.
 */
public class WrapperPluginEditorPage1 extends ChangeNotifyingComponent {
    /**
     * Adapts a PluginType enum constant to a combo-box entry, using the constant's name as the
     * stored value and its nice name and description for display. It keeps the constant itself so
     * the change listener can read the type back without parsing.
     */
    private static class PluginTypeOption extends Options.OptionValue {
        private final WrapperPluginData.PluginType pluginType;

        private PluginTypeOption(WrapperPluginData.PluginType type) {
            super(type.name(), type.getNiceName(), type.getDescription());
            pluginType = type;
        }

    }

    private final Options.ComboBoxOption<PluginTypeOption> pluginTypeSelector;
    private final Options.FileSelectionOption windowsExecutable;
    private final Options.FileSelectionOption macExecutable;
    private final Options.DoubleOption menuPosition;
    private final Options.BooleanOption useLinuxSubsystem;
    private Options.FileSelectionOption linuxExecutable;
    /**
     * Root form that owns the executable and additional-file forms built in the constructor as
     * child options; its panel is what createComponent returns.
     */
    private Options options;
    private Options.StringOption nameOption;
    private final Options.StringOption menuLabelOption;
    private final WrapperPluginData data;
    private final WrapperPluginManager manager;
    private Options.StringOption versionOption;
    private Options.MultipleLineStringOption descriptionOption;
    private Options.StringOption authorsOption;
    /**
     * Name the plugin had when editing began; getDescription lets the data keep this name even
     * though the manager already knows a plugin by it.
     */
    private String originalName;

    /**
     * Builds the form from data's current values; manager is not used here, only later by
     * getDescription to check for name clashes.
     */
    public WrapperPluginEditorPage1(final WrapperPluginData data, String originalName, final WrapperPluginManager manager) {
        this.data = data;
        this.manager = manager;
        options = new Options(this.getClass());
        this.originalName = originalName;
        this.nameOption = options.addStringOption("name", "Plugin Name:", data.getName());

        this.versionOption = options.addStringOption("version", "Version:", data.getVersion());

        this.authorsOption = options.addStringOption("authors", "Authors:", data.getAuthors());

        this.descriptionOption = options.addMultipleLineStringOption("description", "Description:", data.getDescription2(), 3, true);
        descriptionOption.setFillHorizontalSpace(true);
        descriptionOption.setDescription("Some short text (as an html fragment without leading and trailing html tags) describing what this plugin does");
        PluginTypeOption treeBuilder = new PluginTypeOption(WrapperPluginData.PluginType.TreeBuilder);
        PluginTypeOption readMapper = new PluginTypeOption(WrapperPluginData.PluginType.ReadMapper);
        PluginTypeOption aligner = new PluginTypeOption(WrapperPluginData.PluginType.Aligner);
        PluginTypeOption deNovoAssembler = new PluginTypeOption(WrapperPluginData.PluginType.DeNovoAssembler);
        PluginTypeOption sequenceAnnotator = new PluginTypeOption(WrapperPluginData.PluginType.SequenceAnnotator);
        PluginTypeOption generalOperation = new PluginTypeOption(WrapperPluginData.PluginType.GeneralOperation);
        // The list order fixes the combo-box order, with the aligner entry first, independent of
        // the order in which the entries were created above.
        List<PluginTypeOption> typeOptions = Arrays.asList(aligner, treeBuilder, sequenceAnnotator, generalOperation, readMapper, deNovoAssembler);
        // Falls back to the aligner entry when data's type matches none of the six entries, a null
        // type included; otherwise the loop selects the entry wrapping the same constant.
        PluginTypeOption defaultOption = aligner;
        final WrapperPluginData.PluginType pluginType = data.getPluginType();
        for (PluginTypeOption option : typeOptions) {
            if (option.pluginType == pluginType) {
                defaultOption = option;
            }
        }
        pluginTypeSelector = options.addComboBoxOption("type", "Plugin Type:", typeOptions, defaultOption);
        pluginTypeSelector.setDescription("The type of plugin you select here will determine which options are available in the following steps");

        // Menu label and menu position share one row under a single caption, which is why the
        // label option itself is added with an empty label.
        options.beginAlignHorizontally("Menu/Button Text:", false);
        menuLabelOption = options.addStringOption("menuLabel", "", data.getMenuLabel());
        menuLabelOption.setFillHorizontalSpace(true);
        // The option's bounds limit the position to the range 0.0 to 1.0.
        menuPosition = options.addDoubleOption("menuPosition", "Menu Position:", data.getMenuPosition(), 0.0, 1.0);
        menuPosition.setPreferredWidth(60);
        menuPosition.setDescription("<html><p width=600>A value between 0 and 1 to indicate the position of this item in the menu (or alignment toolbar in the case of alignment operations) relative to other items</html>");
        options.endAlignHorizontally();

        Options executableOptions = new Options(this.getClass());
        // Each executable field is seeded from data's bundled-executable map by platform; the
        // Windows field and the Linux-subsystem checkbox share one row.
        executableOptions.beginAlignHorizontally("Windows:", false);
        windowsExecutable = executableOptions.addFileSelectionOption("windows", "", data.getBundledExecutables().get(Utils.Platform.Windows));
        windowsExecutable.setSelectionType(JFileChooser.FILES_ONLY);
        useLinuxSubsystem = executableOptions.addBooleanOption("useWindowsLinuxSubsystem", "Run using Windows Linux Subsystem", data.isUseWindowsLinuxSubsystem());
        useLinuxSubsystem.setDescription("Run this within a bash shell. The executable must be a Linux executable built under the Windows Linux Subsystem.");
        executableOptions.endAlignHorizontally();
        macExecutable = executableOptions.addFileSelectionOption("macosx", "Mac OSX:", data.getBundledExecutables().get(Utils.Platform.MacOS));
        macExecutable.setSelectionType(JFileChooser.FILES_ONLY);
        linuxExecutable = executableOptions.addFileSelectionOption("linux", "Linux:", data.getBundledExecutables().get(Utils.Platform.Linux));
        linuxExecutable.setSelectionType(JFileChooser.FILES_ONLY);
        executableOptions.addLabel("<html>While it is optional to bundle the program files with your wrapper it is a good idea to<br>bundle them for all platforms to make it easier for other people to use the plugin you create.<br>This value may refer to a file in a folder specified in additional files below. For example if<br>you added a folder called windows_files below, then the executable could be windows_files/go.exe</html>").getComponent().setForeground(Color.GRAY);
        options.addChildOptions("executableOptions", "Bundled Program Files (optional)", "", executableOptions);

        Options fileOptions = new Options(this.getClass());
        List<String> additionalFileList = data.getAdditionalFiles();
        // Template for the repeating additional-files list: each row of the MultipleOptions holds
        // one "fileName" field that accepts files or folders.
        final Options.FileSelectionOption extraFileOption = fileOptions.addFileSelectionOption("fileName", "File or Folder:", "");
        extraFileOption.setSelectionType(JFileChooser.FILES_AND_DIRECTORIES);
        Options additionalFilesOptions = new Options(this.getClass());
        final Options.MultipleOptions additionalFiles = additionalFilesOptions.addMultipleOptions("additionalFiles", fileOptions, false);
        for(int i = 0; i < additionalFileList.size(); i++) {
            // Adds a row only when row i does not exist yet, so rows already present are filled
            // before new ones are appended; with three stored paths, rows 0 to 2 end up holding
            // them in order.
            if(additionalFiles.getValues().size() <  (i + 1)) {
                additionalFiles.addValue(false);
            }
            additionalFiles.getValues().get(i).getOption("fileName").setValueFromString(additionalFileList.get(i));
        }
        additionalFilesOptions.addLabel("Geneious will make a copy of these files and folders and include them in the same folder as the bundled program file(s)").getComponent().setForeground(Color.GRAY);
        options.addChildOptions("additionalFilesOptions", "Additional Bundled Files (optional)", "", additionalFilesOptions);

        // After each change, every form value is written back into data, not just the one that
        // changed, so data matches the whole form.
        options.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                // The name is stored trimmed, so "  Foo " is saved and later checked as "Foo".
                data.setName2((nameOption.getValue()).trim());
                data.setVersion(versionOption.getValue());
                data.setAuthors(authorsOption.getValue());
                data.setDescription2(descriptionOption.getValue());
                data.setPluginType((pluginTypeSelector.getValue()).pluginType);
                data.setMenuLabel(menuLabelOption.getValue());
                data.setMenuPosition(menuPosition.getValue());
                // Executables are stored by putting into the map that data returns, rather than
                // through a setter.
                data.getBundledExecutables().put(Utils.Platform.Windows, windowsExecutable.getValue());
                data.setUseWindowsLinuxSubsystem(useLinuxSubsystem.getValue());
                data.getBundledExecutables().put(Utils.Platform.MacOS, macExecutable.getValue());
                data.getBundledExecutables().put(Utils.Platform.Linux, linuxExecutable.getValue());
                // The path list is rebuilt from scratch; a row whose field is empty is skipped, so
                // an added but unfilled row leaves no blank entry in data.
                List<String> additionalPaths = new ArrayList<String>();
                for (Options fileOption : additionalFiles.getValues()) {
                    String valueAsString = fileOption.getOption("fileName").getValueAsString();
                    if(!valueAsString.isEmpty()) {
                        additionalPaths.add(valueAsString);
                    }
                }
                data.setAdditionalFiles(additionalPaths);
            }
        });
        // Notifies the page's own listeners; it is kept apart from, and registered after, the
        // listener above that updates data.
        options.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                WrapperPluginEditorPage1.this.fireChangeEvent();
            }
        });
    }

    @Override
    public JComponent createComponent() {
        return options.getPanel();
    }

    @Override
    public String getDescription() {
        // Checks run in a fixed order and only the first failure is reported; a null result means
        // the data passed every check.
        if (data.getName().isEmpty()) {
            return "Choose a name for your plugin";
        }
        // Keeping the original name is allowed even though the manager lists it; any other name
        // must not already be taken.
        if(!data.getName().equals(originalName) && manager.isNameTaken(data.getName())) {
            return "Choose a new name (there is already a plugin with that name)";
        }
        // An empty entry means no program file for that platform and is skipped.
        for (String executable : data.getBundledExecutables().values()) {
            if("".equals(executable)) {
                continue;
            }
            // An executable path is first resolved against data's executable directory and then
            // tried as given, absolute or relative to the working directory.
            File executableFile = new File(data.getExecutableDirectory(), executable);
            if(executableFile.isDirectory()) {
                return "Executable " + executable + " must be a file, not a folder";
            }
            File relativeFile = new File(executable);
            if(!FileUtilities.exists(executableFile) && !FileUtilities.exists(relativeFile)) {
                // Failing both, the path may name a file inside a folder listed as an additional
                // file. Example: folder /home/u/windows_files and executable windows_files/go.exe;
                // the executable starts with the folder name windows_files, the remainder /go.exe
                // is appended to the folder path, giving /home/u/windows_files/go.exe, which must
                // exist and must not be a folder.
                boolean executableExistsInCopiedDirectory = false;
                for(String additionalPath : data.getAdditionalFiles()) {
                    if("".equals(additionalPath)) {
                        continue;
                    }
                    File directory = new File(additionalPath);
                    if(directory.isDirectory()) {
                        // The match is a plain string prefix test against the folder's last name
                        // component.
                        if(executable.startsWith(directory.getName())) {
                            File nestedFile = new File(additionalPath + executable.substring(directory.getName().length()));
                            if(nestedFile.isDirectory()) {
                                return "Executable " + executable + " must be a file, not a folder";
                            }
                            if(FileUtilities.exists(nestedFile)) {
                                executableExistsInCopiedDirectory = true;
                            }
                        }
                    }
                }
                if(!executableExistsInCopiedDirectory) {
                    return "Executable " + executable + " does not exist";
                }
            }
        }
        // Extra paths are keyed by their final name component in lower case, so a/Tools and
        // b/tools are reported as a clash even though their full paths differ.
        Set<String> names = new HashSet<String>();
        for(String extraPath : data.getAdditionalFiles()) {
            if("".equals(extraPath)) {
                continue;
            }
            File file = new File(data.getExecutableDirectory(), extraPath);
            File relativeFile = new File(extraPath);
            if(!names.add(relativeFile.getName().toLowerCase())) {
                return "Can't have 2 additional files or folders named " + relativeFile.getName();
            }

            // As with executables, an extra path counts as present if it exists under the
            // executable directory or as given.
            if(!FileUtilities.exists(file) && !FileUtilities.exists(relativeFile)  ) {
                return "Extra directory " + extraPath + " does not exist";
            }
        }
        return null;
    }
}
