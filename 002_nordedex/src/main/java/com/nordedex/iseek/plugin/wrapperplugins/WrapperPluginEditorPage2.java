/*
 * Builds the second page of a wrapper-plugin editor as one root Options holding four child
 * sections: input, command line, output and environment variables. Each section reads its starting
 * values from the shared WrapperPluginData and registers change listeners that write edits back
 * into that same object. Each section also pushes its values into the data once during
 * construction, so the data matches the page before the user touches anything. On the input side,
 * the chosen alphabet and document type become selection signatures, and those signatures filter
 * which exporters are offered as input formats. Any change on the page is forwarded through
 * fireChangeEvent.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.Utils;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.JComponent;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.virion.jam.util.SimpleListener;

public class WrapperPluginEditorPage2 extends ChangeNotifyingComponent {
    /**
     * Every default result name starts with this token, which isDefaultResultName uses to spot a
     * name that was never edited.
     */
    public static final String INPUT_NAMES_PLACEHOLDER = "[inputNames]";
    /**
     * Public label text for the checkbox that splits the input into one file per sequence.
     */
    public static final String SEPARATE_FILE_OPTION_LABEL = "Write each input sequence to a separate file";

    /**
     * Root of the page; every section is added as child options, and createComponent returns this
     * object's panel.
     */
    private Options pageOptions;
    /**
     * Shared target of every listener on the page; getDescription and updateVisibility also read
     * it back.
     */
    private WrapperPluginData pluginData;
    /**
     * Its possible values are recomputed by updateVisibility from the current selection
     * signatures, so the list follows alphabet and document-type changes.
     */
    private Options.ComboBoxOption<ExporterOptionValue> inputFormatOption;
    private Options.ButtonOption editOptionsButton;
    /**
     * Stays null for TreeBuilder plugins because the option is never added for them, so every use
     * of this field is null-guarded.
     */
    private Options.BooleanOption separateFilesOption;
    private Options.BooleanOption saveStandardOutOption;
    private Options.ComboBoxOption<AlphabetOptionValue> alphabetOption;
    private Options.ComboBoxOption<SequenceDocumentType> documentTypeOption;

    /**
     * Shown only for read-based plugins, the opposite of the format, alphabet and document-type
     * controls.
     */
    private Options.Option<String, ? extends JComponent> readMapperNotice;
    private Options.BooleanOption combineReadsOption;
    private Options.BooleanOption replaceSpacesOption;

    private Options.BooleanOption attachMetaDataOption;
    private Options.StringOption metaDataNameOption;

    /**
     * Each add call both builds its controls and immediately stores their current values in
     * pluginData. After construction the data reflects defaults such as the "output" file name,
     * even if the user changes nothing.
     */
    public WrapperPluginEditorPage2(WrapperPluginData pluginData) {
        this.pluginData = pluginData;
        pageOptions = new Options(this.getClass());

        addInputSection(pluginData);
        addCommandLineSection(pluginData);
        addOutputSection(pluginData);
        addEnvironmentVariablesSection(pluginData);
    }

    /**
     * Fills a repeatable row list with one row per stored variable. Row values are set by prefixed
     * keys such as "environmentVariable.1.name" for the second variable. The whole list is then
     * rebuilt from all rows whenever anything changes.
     */
    private void addEnvironmentVariablesSection(final WrapperPluginData pluginData) {
        Options environmentVariablesOptions = new Options(this.getClass());
        // Copies the stored list before filling rows, so the loop below iterates a snapshot while
        // listeners may replace the stored list.
        List<WrapperPluginData.EnvironmentVariable> environmentVariables = new ArrayList<WrapperPluginData.EnvironmentVariable>(pluginData.getEnvironmentVariables());

        // The prototype row has an empty name and the value "[pluginPath]". A row whose name stays
        // empty is dropped by collectEnvironmentVariables, so it is never stored.
        @SuppressWarnings("unchecked")
        final Options.MultipleOptions envVariableOptions = environmentVariablesOptions.addMultipleOptions(
                "environmentVariable",
                new SingleEnvironmentVariableOptions(new WrapperPluginData.EnvironmentVariable(
                        "", "[pluginPath]", WrapperPluginData.EnvironmentVariable.defaultPlatforms())),
                false
        );
        int index = 0;
        for(WrapperPluginData.EnvironmentVariable outputSpec : environmentVariables) {
            SingleEnvironmentVariableOptions.applyEnvironmentVariableValues(environmentVariablesOptions, "environmentVariable."+index+".", outputSpec);
            index++;
        }

        environmentVariablesOptions.addLabel("<html>For example if you need to set an environment variable to point to a folder of library " +
                "files called 'lib'<br>added in the additional files section of the previous step you could " +
                "set a variable to [pluginPath]/lib</html>").getComponent().setForeground(Color.GRAY);

        // Rebuilds the entire variable list from the rows on any change instead of patching single
        // entries, so deleted or reordered rows are reflected directly.
        environmentVariablesOptions.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                collectEnvironmentVariables(envVariableOptions.getValues(), pluginData);
            }
        });
        pageOptions.addChildOptions("variable", "Environment Variables (optional)", "", environmentVariablesOptions);
        // Initial collection, so stored variables are normalised (empty names removed) even if the
        // section is never edited.
        collectEnvironmentVariables(envVariableOptions.getValues(), pluginData);
        // Relays any change inside the page to listeners of this component.
        pageOptions.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                fireChangeEvent();
            }
        });
    }

    /**
     * Chooses the result-name template by plugin type. For example, TreeBuilder gives
     * "[inputNames] Tree", Aligner gives "[inputNames] Alignment", and every other type gives
     * "[inputNames] Result".
     */
    private String defaultResultName(WrapperPluginData.PluginType pluginType) {
        String defaultName;
        if(pluginType == WrapperPluginData.PluginType.TreeBuilder) {
            defaultName = INPUT_NAMES_PLACEHOLDER+" Tree";
        } else if(pluginType == WrapperPluginData.PluginType.Aligner) {
            defaultName = INPUT_NAMES_PLACEHOLDER+" Alignment";
        } else {
            defaultName = INPUT_NAMES_PLACEHOLDER + " Result";
        }
        return defaultName;
    }

    /**
     * True when the name equals the default of any plugin type, not just the current one, so a
     * name left over from another type still counts as untouched. The name must be non-null.
     */
    public boolean isDefaultResultName(String name) {
        for(WrapperPluginData.PluginType type : WrapperPluginData.PluginType.values()) {
            if(name.equals(defaultResultName(type))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the output section. With no stored outputs it starts from one "output" file using the
     * type's default result name. Aligners get a single fixed row, and other types get a
     * repeatable row list.
     */
    private void addOutputSection(final WrapperPluginData pluginData) {
        final Options outputOptions = new Options(this.getClass());

        List<WrapperPluginData.OutputSpec> outputs = new ArrayList<WrapperPluginData.OutputSpec>(pluginData.getOutputs());

        final String defaultResultName = defaultResultName(pluginData.getPluginType());
        if (outputs.isEmpty()) {
            outputs.add(new WrapperPluginData.OutputSpec(defaultOutputName(), defaultResultName, "", ""));
        }
        // A single output still using some plugin type's default result name gets the default for the current type
        if (outputs.size() == 1 && isDefaultResultName(outputs.get(0).resultName)) {
            WrapperPluginData.OutputSpec oldOutput = outputs.get(0);
            outputs = new ArrayList<WrapperPluginData.OutputSpec>(Collections.singletonList(new WrapperPluginData.OutputSpec(oldOutput.fileName,
                    defaultResultName, oldOutput.format,
                    oldOutput.importerOptions)));
        }

        // Only the Aligner type is limited to one output. For it, only the first stored output is
        // shown, and collectOutputs then stores just that one.
        boolean canHaveMultipleOutputs = pluginData.getPluginType() != WrapperPluginData.PluginType.Aligner;
        // Serves either as the prototype for new rows in the list or, for Aligners, as the one and
        // only row.
        final OutputOptionsForSingleFile singleFileOutputOptions = new OutputOptionsForSingleFile(new WrapperPluginData.OutputSpec("", defaultResultName, "", ""));

        final Options.MultipleOptions outputsOption;
        if(canHaveMultipleOutputs) {
            //noinspection unchecked
            outputsOption = outputOptions.addMultipleOptions("output", singleFileOutputOptions, false);
            int index = 0;
            for(WrapperPluginData.OutputSpec outputSpec : outputs) {
                // Row keys are prefixed "output.<index>.", matching the order of the stored
                // outputs.
                OutputOptionsForSingleFile.applyOutputValues(outputOptions, "output."+index+".", outputSpec);
                index++;
            }

            outputOptions.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    // Rebuilds the full output list from every row on each change.
                    collectOutputs(outputsOption.getValues(), pluginData);
                }
            });
            // These checkboxes are added into the same Options as the rows. They write to
            // pluginData through their own listeners, while collectOutputs reads only the four row
            // keys.
            addSaveStandardOutOption(outputOptions, pluginData);
            addMetaDataOptions(outputOptions, pluginData);
            pageOptions.addChildOptions("output", "Output", "", outputOptions);
            // Initial collection, so a freshly created default output is stored without any user
            // edit.
            collectOutputs(outputsOption.getValues(), pluginData);
        } else {
            // An empty prefix because the single row's keys are not nested under a list.
            OutputOptionsForSingleFile.applyOutputValues(singleFileOutputOptions, "", outputs.get(0));
            singleFileOutputOptions.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    collectOutputs(Collections.singletonList(singleFileOutputOptions), pluginData);
                }
            });
            addSaveStandardOutOption(singleFileOutputOptions, pluginData);
            addMetaDataOptions(singleFileOutputOptions, pluginData);
            pageOptions.addChildOptions("output", "Output", "", singleFileOutputOptions);
            // Wraps the single row in a one-element list so collectOutputs treats both layouts the
            // same way.
            collectOutputs(Collections.singletonList(singleFileOutputOptions), pluginData);
        }
        pageOptions.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                fireChangeEvent();
            }
        });

    }

    /**
     * Mirrors the checkbox straight into pluginData on each change.
     */
    private void addSaveStandardOutOption(Options outputOptions, final WrapperPluginData pluginData) {
        saveStandardOutOption = outputOptions.addBooleanOption("saveStandardOut",
                "Save 'Standard Out' as a note on the first output document",
                pluginData.isSaveStandardOut());
        saveStandardOutOption.setSpanningComponent(true);
        saveStandardOutOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                pluginData.setSaveStandardOut(saveStandardOutOption.getValue());
            }
        });
    }

    /**
     * Adds a checkbox plus a file-name field for a meta data file. The stored name doubles as the
     * on/off state: an empty name means unchecked.
     */
    private void addMetaDataOptions(Options outputOptions, final WrapperPluginData pluginData) {
        outputOptions.beginAlignHorizontally();
        // The checkbox starts ticked only when a non-empty meta data file name is stored.
        attachMetaDataOption = outputOptions.addBooleanOption("attachMetaData", "Attach meta data to imported sequences from file name:", !pluginData.getMetaDataName().isEmpty());
        attachMetaDataOption.setSpanningComponent(true);
        metaDataNameOption = outputOptions.addStringOption("metaDataName", "", pluginData.getMetaDataName());
        // The name field depends on the checkbox, so it is tied to whether the box is ticked.
        attachMetaDataOption.addDependent(metaDataNameOption, true);
        metaDataNameOption.setHelp("Optionally specifying an output file name which contains TSV or CSV formatted meta data" +
                " to attach to each sequence imported from the above output files. " +
                "The first column for each row must be the name of the output sequence which the row is associated with.");
        outputOptions.endAlignHorizontally();
        // One listener for both controls. Unticking stores "" even if text remains in the field,
        // and ticking again restores the field's text. For example, ticked with "meta.csv" stores
        // "meta.csv", and unticked stores "".
        SimpleListener metaDataListener = new SimpleListener() {
            public void objectChanged() {
                pluginData.setMetaDataNameValue(attachMetaDataOption.getValue() ? metaDataNameOption.getValue() : "");
            }
        };
        attachMetaDataOption.addChangeListener(metaDataListener);
        metaDataNameOption.addChangeListener(metaDataListener);

    }

    /**
     * Replaces the stored outputs with one OutputSpec per row, read in row order. "format" holds
     * the selected importer value as text, which is later matched against importer unique ids or
     * "autoDetect".
     */
    private void collectOutputs(List<Options> valuesList, WrapperPluginData pluginData) {
        List<WrapperPluginData.OutputSpec> outputs = new ArrayList<WrapperPluginData.OutputSpec>();

        for (Options valueOptions : valuesList) {
            String fileName = valueOptions.getValueAsString("fileName");
            String resultName = valueOptions.getValueAsString("resultName");
            String format = valueOptions.getValueAsString("format");
            String importerOptions = valueOptions.getValueAsString("importerOptions");

            outputs.add(new WrapperPluginData.OutputSpec(fileName, resultName, format, importerOptions));
        }

        pluginData.setOutputs(outputs);
    }

    /**
     * Builds a fresh list of variables and skips rows with an empty name. The platform combo value
     * is cast to PlatformOptionValue, whose platforms are stored with the variable.
     */
    private void collectEnvironmentVariables(List<Options> valuesList, WrapperPluginData pluginData) {
        List<WrapperPluginData.EnvironmentVariable> environmentVariables = new ArrayList<WrapperPluginData.EnvironmentVariable>();

        for (Options valueOptions : valuesList) {
            String name = valueOptions.getValueAsString("name");
            String value = valueOptions.getValueAsString("value");
            PlatformOptionValue platformValue = (PlatformOptionValue)valueOptions.getValue("platform");

            if (!name.isEmpty()) {
                environmentVariables.add(new WrapperPluginData.EnvironmentVariable(name, value, platformValue.getPlatforms()));
            }
        }
        pluginData.setEnvironmentVariables(environmentVariables);
    }

    /**
     * One output-file row: file name, importer format, a hidden field holding importer options as
     * XML, an options button and the result name. The Element constructor rebuilds a row from
     * saved XML.
     */
    private static class OutputOptionsForSingleFile extends Options {

        public OutputOptionsForSingleFile(Element dataElement) throws XMLSerializationException {
            super(dataElement);
        }

        private OutputOptionsForSingleFile(WrapperPluginData.OutputSpec spec) {
            super();
            beginAlignHorizontally(null, false);
            addStringOption("fileName", "File Name:", spec.fileName).setNumberOfColumns(10);
            // The first entry is always the "Auto-detect" value, so it is the selection whenever
            // the stored format matches no importer id.
            List<ImporterOptionValue> importerOptions = listImporterOptionValues();
            ImporterOptionValue selectedImporter = importerOptions.get(0);
            String specImporterName = spec.format;
            for(ImporterOptionValue option : importerOptions) {
                // Auto-detect has no importer, so the null check keeps it out of the id
                // comparison.
                if(option.importer != null && option.importer.getUniqueId().equals(specImporterName)) {
                    selectedImporter = option;
                }
            }
            ComboBoxOption<ImporterOptionValue> importerOption = addComboBoxOption("format", "Format:",
                    importerOptions, selectedImporter);
            importerOption.setPreferredWidth(120);

            // Stores importer options as XML text inside the row, so they are saved with the row
            // and picked up by collectOutputs like the other fields.
            final Options.StringOption optionsOption = addStringOption("importerOptions", "", "");
            optionsOption.setVisible(false);
            addButtonOption("button", "", "Options...")
                    .addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Finds the row the clicked button belongs to through the "AssociatedOption"
                    // client property. In a repeatable list, each button then reads and writes its
                    // own row's format and options.
                    Options.Option<?, ?> option = (Options.Option<?, ?>) ((JComponent) e.getSource()).getClientProperty("AssociatedOption");
                    Options options = option.getParentOptions();
                    String importerId = options.getValueAsString("format");

                    String importerOptionsXml = options.getValueAsString("importerOptions");
                    Element element = null;
                    // If the stored XML cannot be parsed, the element stays null and the dialog
                    // opens with the importer's own defaults.
                    try {
                        element = StringUtilities.parseElement(importerOptionsXml);
                    } catch (JDOMException e1) {
                        // unparseable stored options are ignored
                    }
                    
                    // Auto-detect has no importer to ask for options, so the user must pick a
                    // concrete format first.
                    if("autoDetect".equals(importerId)) {
                        Dialogs.showMessageDialog("You need to select a specific format to choose options.");
                        return;
                    }

                    DocumentFileImporter importer = PluginUtilities.getDocumentFileImporter(importerId);
                    if(importer == null) {
                        Dialogs.showMessageDialog("Can't find importer for "+ importerId);
                        return;
                    }
                    try {
                        // Options are requested with an empty document list and a no-op progress
                        // listener, since no actual files exist while editing.
                        Options importOptions = importer.getOptions(Collections.emptyList(), ProgressListener.EMPTY);

                        if(importOptions != null) {
                            if(element != null) {
                                // Previously saved values are loaded before the dialog is shown,
                                // so the user edits from the last choice.
                                importOptions.valuesFromXML(element);
                            }
                            // Only a confirmed dialog writes back, saving the values as XML under
                            // a "values" root element; cancelling leaves the hidden field
                            // unchanged.
                            if (Dialogs.showOptionsDialog(importOptions, importer.getFileTypeDescription() + " Options", false)) {
                                options.setStringValue("importerOptions", StringUtilities.formatElement(importOptions.valuesToXML("values")));
                            }
                        } else {
                            Dialogs.showMessageDialog("The '"+importer.getFileTypeDescription()+"' importer has no options.");
                        }
                    } catch (DocumentImportException e1) {
                        ErrorUtilities.handleException(e1);
                    }
                    
                }
            });
            // The text may contain "[inputNames]", as the description below states, and it seeds
            // the result name in each OutputSpec.
            StringOption resultNameOption = addStringOption("resultName", "Name in Geneious:", spec.resultName);
            resultNameOption.setNumberOfColumns(15);
            resultNameOption.setDescription("<html>Geneious will set the name of the output document to be this,<br>replacing [inputNames] with an appropriate value</html>");
            endAlignHorizontally();
        }

        /**
         * Copies one OutputSpec into the four row keys under the given prefix, for example
         * "output.0.fileName" or plain "fileName" for the single-row layout.
         */
        public static void applyOutputValues(Options options, String prefix, WrapperPluginData.OutputSpec outputSpec) {
            options.setValue(prefix+"fileName", outputSpec.fileName);
            options.setValue(prefix + "resultName", outputSpec.resultName);
            options.setValue(prefix + "format", outputSpec.format);
            options.setValue(prefix + "importerOptions", outputSpec.importerOptions);
        }
    }

    /**
     * One environment-variable row: name, value and a platform combo built from the variable's
     * platforms.
     */
    private static class SingleEnvironmentVariableOptions extends Options {
        public SingleEnvironmentVariableOptions(Element dataElement) throws XMLSerializationException {
            super(dataElement);
        }
        
        private SingleEnvironmentVariableOptions(WrapperPluginData.EnvironmentVariable spec) {
            super();
            beginAlignHorizontally(null, false);

            addStringOption("name", "Name:", spec.name).setNumberOfColumns(20);

            StringOption valueField = addStringOption("value", "Value:", spec.value);
            valueField.setNumberOfColumns(20);
            valueField.setDescription("<html>The value may contain " +
                    "[pluginPath] which will<br>be replaced at runtime by a path without a trailing slash</html>");
            addComboBoxOption("platform", "",
                    PlatformOptionValue.ALL_VALUES, PlatformOptionValue.forPlatforms(spec.platforms)
            );
            endAlignHorizontally();
        }

        /**
         * Writes one variable into a row's keys under the given prefix, converting its platforms
         * to the matching combo value.
         */
        public static void applyEnvironmentVariableValues(Options environmentVariableOptions, String prefix, WrapperPluginData.EnvironmentVariable spec) {
            environmentVariableOptions.setValue(prefix+"name", spec.name);
            environmentVariableOptions.setValue(prefix+"value", spec.value);
            environmentVariableOptions.setValue(prefix + "platform", PlatformOptionValue.forPlatforms(spec.platforms));
        }
    }


    /**
     * Combo value for an output format. Its name is the importer's unique id, or "autoDetect" for
     * the entry with no importer.
     */
    private static class ImporterOptionValue extends Options.OptionValue {
        DocumentFileImporter importer;

        /**
         * The importer is not part of the XML, so it is looked up again by name. It stays null for
         * "autoDetect" or any id that no longer resolves.
         */
        public ImporterOptionValue(Element xml) throws XMLSerializationException {
            super(xml);
            importer = PluginUtilities.getDocumentFileImporter(getName());
        }

        private ImporterOptionValue(String name, String label, String description) {
            super(name, label, description);
        }

        /**
         * The description lists the importer's extensions joined by "; " in parentheses, trimmed
         * to 80 characters.
         */
        private ImporterOptionValue(final DocumentFileImporter importer) {
            this(importer.getUniqueId(), importer.getFileTypeDescription(),
                    StringUtilities.trimToLength("("+ StringUtilities.join("; ", Arrays.asList(importer.getPermissibleExtensions()))+")", 80, true));
            this.importer = importer;
        }
    }

    /**
     * Returns "Auto-detect" first, then every registered importer ordered by file-type
     * description, ignoring case.
     */
    private static List<ImporterOptionValue> listImporterOptionValues() {
        List<ImporterOptionValue> importerOptions = new ArrayList<ImporterOptionValue>();

        importerOptions.add(new ImporterOptionValue("autoDetect", "Auto-detect", ""));

        List<DocumentFileImporter> importers = PluginUtilities.getDocumentFileImporters();

        // A raw Comparator, so compare casts each element to DocumentFileImporter before comparing
        // descriptions.
        Collections.sort(importers, new Comparator() {
            public int compareImporters(DocumentFileImporter o1, DocumentFileImporter o2) {
                return o1.getFileTypeDescription().compareToIgnoreCase(o2.getFileTypeDescription());
            }

            public int compare(Object o1, Object o2) {
                return compareImporters((DocumentFileImporter) o1, (DocumentFileImporter) o2);
            }
        });

        for(DocumentFileImporter importer : importers) {
            importerOptions.add(new ImporterOptionValue(importer));
        }

        return importerOptions;
    }

    /**
     * Shared by the default command line and the default output spec, so the "-out output"
     * argument and the expected output file name match.
     */
    private String defaultOutputName() {
        return "output";
    }

    /**
     * Builds the single-line command editor. A stored template is shown with its standard-out file
     * re-attached as " > name". Each edit is parsed back into a command plus an optional
     * standard-out file.
     */
    private void addCommandLineSection(final WrapperPluginData pluginData) {
        final Options commandLineEditorOptions = new Options(this.getClass());

        String defaultCommandLine = "-in [inputFileNames] -out "+defaultOutputName()+" [otherOptions]";
        CommandTemplate commandTemplate = pluginData.getCommandLine();
        final String templateOrDefault;
        // For example, a template whose command is "-in [inputFileNames]" and whose description is
        // "out.txt" is displayed as "-in [inputFileNames] > out.txt".
        if(commandTemplate != null) {
            String templateString = commandTemplate.getCommandLine();
            String standardOut = commandTemplate.getDescription();
            if(standardOut != null) {
                templateString += " "+REDIRECT_OPERATOR+" "+standardOut;
            }
            templateOrDefault = templateString;
        } else {
            // Used when no template is stored yet; it writes to the file named by
            // defaultOutputName.
            templateOrDefault = defaultCommandLine;
        }
        commandLineEditorOptions.beginAlignHorizontally(null, false);
        final Options.StringOption option = commandLineEditorOptions.addStringOption("commandLine", "", templateOrDefault);
        option.setFillHorizontalSpace(true);
        commandLineEditorOptions.addHelpButton("Command Line Options", "<html>Specifies the most basic command line options needed to run the program. There are a few special properties defined here which get substituted later for appropriate text:" +
                "<br><br>" +
                "* <b>[inputFileNames]</b>: This gets replaced with the name(s) of the input file to the " +
                "program. For a single file this will always be called " +
                "input.EXTENSION (e.g. input.fasta if you selected fasta format above). For multiple input files (when using the 'Write each input sequence to a separate file' setting)" +
                " the files will be named input[NUMBER].[EXTENSION]. For example input1.fasta, input2.fasta. " +
                "A plugin may need to refer to these names directly instead of using this variable.<br><br>" +
                "* <b>[inputRefSeqFileName]</b>: For read mappers, this gets replaced with the name of the fasta file which contains the reference sequences<br><br>"+
                "* <b>[inputFolderName]</b>: This gets replaced with the temporary folder of the input file(s) " +
                "to the program. <br><br>" +
                "* <b>[option.optionName]</b>: This gets replaced with the specified option name and value<br>" +
                "(specified in the next step)<br><br>" +
                "* <b>[otherOptions]</b>: This gets replaced with all the other options provided to the program<br>" +
                "(specified in the next step), excluding those specified by [option.optionName]<br><br>" +
                "* <b>[pluginPath]</b>: This gets replaced with the path that all files bundled with the plugin" +
                " are installed to<br><br>" +
                "* <b>java </b>: If the command line starts with this, then it will be replaced with the full path to the version of Java used by Geneious" +
                " and the user won't be prompted to choose a location for a bundled executable<br><br>" +
                "* <b>[numberOfCpus]</b>: Replaced with the number of CPUs present on the machine this is running on<br><br>"+
                "Some examples of things you might need to change here include:<br><br>" +
                "* Most programs use something other than '-in' and '-out'. Some use nothing at all.<br><br>" +
                "* Some programs can generate multiple output files. You can use " +
                "whatever you want instead of 'output' but " +
                "it will need to match up with the file name(s) listed below.<br><br>" +
                "* Some may require the other options to appear before the input and output file names.<br><br>" +
                "If the output of your operation comes to stdout, use the right angle bracket ("+ StringUtilities.escapeHtmlCharacters(REDIRECT_OPERATOR)+") followed by the output filename as you would on the command line.</html>");
        commandLineEditorOptions.endAlignHorizontally();
        pageOptions.addChildOptions("commandLine", "Command Line", "", commandLineEditorOptions);

        // Re-parses the whole line on every change to this section.
        commandLineEditorOptions.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                updateCommandLine(option, pluginData);
            }
        });
        // Initial parse, so pluginData gets a CommandTemplate even if the default text is never
        // edited.
        updateCommandLine(option, pluginData);
    }

    // A trailing "> file" (or ">file") is split off the command line and stored as the standard out file
    private void updateCommandLine(Options.StringOption option, WrapperPluginData pluginData) {
        // Trace: "prog -in a >out.txt" splits on whitespace into tokens ending "a", ">out.txt".
        // The last token becomes ">" and "out.txt", the redirect sits second to last, and the
        // result is command "prog -in a" with standard out "out.txt".
        String commandLine = option.getValue();
        List<String> split = Utils.split(Pattern.compile("\\s+"), commandLine);
        // More than one token is required, so a line consisting only of ">x" is never treated as a
        // redirect.
        if(split.size() > 1 && split.get(split.size()-1).startsWith(REDIRECT_OPERATOR)) {
            String standardOutStart = split.get(split.size() - 1);
            split = new ArrayList<String>(split.subList(0, split.size()-1));
            split.add(REDIRECT_OPERATOR);
            split.add(standardOutStart.substring(REDIRECT_OPERATOR.length()));
        }
        String standardOut = null;
        int redirectIndex = split.indexOf(REDIRECT_OPERATOR);
        // Only a redirect at the second-to-last position counts. indexOf returns the first ">", so
        // a line with an earlier ">" token keeps its full text and gets no standard-out file.
        if(redirectIndex != -1 && redirectIndex == split.size()-2) {
            String filename = split.get(split.size()-1);
            // Surrounding double quotes are removed only when at least one character lies between
            // them; for example, "\"out.txt\"" becomes out.txt, while a bare "\"\"" is kept as is.
            if(filename.startsWith("\"") && filename.length() >= 3 && filename.endsWith("\"")) {
                filename = filename.substring(1, filename.length()-1);
            }
            standardOut = filename;
            // Only the redirect case rejoins the tokens with single spaces. Otherwise the command
            // text is stored exactly as typed.
            commandLine = StringUtilities.join(" ", split.subList(0, redirectIndex));
        }
        pluginData.setCommandLine(new CommandTemplate(commandLine, standardOut));
    }

    /**
     * Builds the input section: read-mapper controls, alphabet and document type, an optional
     * separate-files checkbox, and the exporter format with its options button. A page-wide
     * listener keeps signatures, format list, visibility and enabled state in step.
     */
    private void addInputSection(final WrapperPluginData pluginData) {

        final Options inputOptions = new Options(this.getClass());

        inputOptions.beginAlignHorizontally();
        readMapperNotice = inputOptions.addLabel("Read mapper and assembler wrapper plugins must accept fasta and fastq (Sanger format encoding) input formats");
        inputOptions.endAlignHorizontally();

        inputOptions.beginAlignHorizontally();
        combineReadsOption = inputOptions.addBooleanOption("combineAllReads", "Combine all input reads into a single fasta or fastq file", pluginData.isCombineAllInputReads());
        inputOptions.endAlignHorizontally();
        combineReadsOption.setHelp("If this option is not checked, then each input sequence list will be split into " +
                "1 fasta/fastq file if all sequences are unpaired, 2 fasta/fastq files if the sequences are paired, " +
                "or 3 fasta/fastq files if the list contains a mixture of paired and unpaired sequences. All stand-alone " +
                "sequences of the same data type will be grouped into a single fasta/fastq file for that data type.");

        inputOptions.beginAlignHorizontally();
        replaceSpacesOption = inputOptions.addBooleanOption("replaceSpacesWithUnderscoresInAssemblerReadNames", "Replace spaces with underscores in sequence names", pluginData.isReplaceSpacesWithUnderscores());
        inputOptions.endAlignHorizontally();

        final List<DocumentSelectionSignature> existingSignatures = pluginData.getSelectionSignatures();
        final List<SequenceDocumentType> documentTypeOptionValues = new ArrayList<SequenceDocumentType>();
        final SequenceDocumentType defaultDocumentType;
        // Picks the document types offered and the default one for each plugin type; any type not
        // named here gets the aligner-style unaligned choices.
        switch (pluginData.getPluginType()) {
            case Aligner:
                documentTypeOptionValues.add(UNALIGNED_SEQUENCES_2);
                documentTypeOptionValues.add(UNALIGNED_SEQUENCES_2_PLUS);
                documentTypeOptionValues.add(UNALIGNED_SEQUENCES_3_PLUS);
                documentTypeOptionValues.add(UNALIGNED_SEQUENCES_4_PLUS);
                defaultDocumentType = UNALIGNED_SEQUENCES_2_PLUS;
                break;
            case TreeBuilder:
                documentTypeOptionValues.add(MULTIPLE_ALIGNMENT_3_PLUS);
                documentTypeOptionValues.add(MULTIPLE_ALIGNMENT_4_PLUS);
                defaultDocumentType = MULTIPLE_ALIGNMENT_3_PLUS;
                break;
            case GeneralOperation:
                documentTypeOptionValues.add(PAIRWISE_ALIGNMENT);
                documentTypeOptionValues.add(MULTIPLE_ALIGNMENT_3_PLUS);
                documentTypeOptionValues.add(MULTIPLE_ALIGNMENT_4_PLUS);
                documentTypeOptionValues.add(SINGLE_SEQUENCE);
                documentTypeOptionValues.add(UNALIGNED_SEQUENCES_1_PLUS);
                documentTypeOptionValues.add(UNALIGNED_SEQUENCES_2);
                documentTypeOptionValues.add(UNALIGNED_SEQUENCES_2_PLUS);
                documentTypeOptionValues.add(UNALIGNED_SEQUENCES_3_PLUS);
                documentTypeOptionValues.add(UNALIGNED_SEQUENCES_4_PLUS);
                defaultDocumentType = UNALIGNED_SEQUENCES_1_PLUS;
                break;
            case SequenceAnnotator:
                documentTypeOptionValues.add(PAIRWISE_ALIGNMENT);
                documentTypeOptionValues.add(MULTIPLE_ALIGNMENT_3_PLUS);
                documentTypeOptionValues.add(MULTIPLE_ALIGNMENT_4_PLUS);
                documentTypeOptionValues.add(SINGLE_SEQUENCE);
                defaultDocumentType = SINGLE_SEQUENCE;
                break;
            default:
                documentTypeOptionValues.add(UNALIGNED_SEQUENCES_2);
                documentTypeOptionValues.add(UNALIGNED_SEQUENCES_2_PLUS);
                documentTypeOptionValues.add(UNALIGNED_SEQUENCES_3_PLUS);
                documentTypeOptionValues.add(UNALIGNED_SEQUENCES_4_PLUS);
                defaultDocumentType = UNALIGNED_SEQUENCES_2_PLUS;
                break;
        }

        // Both alphabets are allowed unless stored signatures say otherwise.
        List<SequenceDocument.Alphabet> allowedAlphabets = Arrays.asList(SequenceDocument.Alphabet.NUCLEOTIDE, SequenceDocument.Alphabet.PROTEIN);
        SequenceDocumentType defaultDocumentType2 = defaultDocumentType;

        // Stored signatures take precedence over the type's default. documentTypeFor maps their
        // sequence-count range back to a constant, and alphabetsFor derives the alphabets.
        if (!existingSignatures.isEmpty()) {
            defaultDocumentType2 = documentTypeFor(existingSignatures);
            allowedAlphabets = alphabetsFor(existingSignatures);
        }
        alphabetOption = AlphabetOptionValue.addSequenceTypeOption("Sequence Type: ", inputOptions, AlphabetOptionValue.forAlphabets(allowedAlphabets));
        documentTypeOption = inputOptions.addComboBoxOption("documentType", "Document Type:",
                documentTypeOptionValues, defaultDocumentType2);

        // Signatures must be stored before exporters are listed, because listExporterOptionValues
        // filters on pluginData's current signatures.
        applyAlphabetAndDocumentType(pluginData, alphabetOption, documentTypeOption);

        List<ExporterOptionValue> exporterOptionValues = listExporterOptionValues(pluginData.getSelectionSignatures());

        // Without a stored exporter, "fasta" is preferred. If no listed exporter has the wanted
        // id, the first one in sorted order is selected.
        String exporterIdString = pluginData.getDocumentFileExporter() != null ? pluginData.getDocumentFileExporter().getUniqueId() : null;
        if(exporterIdString == null || exporterIdString.isEmpty()) {
            exporterIdString = "fasta";
        }
        // Page construction fails outright when no exporter accepts the current signatures.
        if (exporterOptionValues.isEmpty()) {
            throw new IllegalStateException("There should be at least 1 exporter for each signature type for " + pluginData.getSelectionSignatures());
        }
        ExporterOptionValue selectedImporterOptionValue = exporterOptionValues.get(0);
        for(ExporterOptionValue exporterOptionValue : exporterOptionValues) {
            if(exporterOptionValue.exporter.getUniqueId().equals(exporterIdString)) {
                selectedImporterOptionValue = exporterOptionValue;
            }
        }
        // TreeBuilder plugins get no separate-files checkbox, which leaves separateFilesOption
        // null.
        if(pluginData.getPluginType() != WrapperPluginData.PluginType.TreeBuilder) {
            inputOptions.beginAlignHorizontally(null, false);
            separateFilesOption = inputOptions.addBooleanOption("separateFilesForEachSequence", SEPARATE_FILE_OPTION_LABEL, pluginData.isSeparateFileForEachInput());
            // Sets the value reported while the option is disabled to false; updateEnabledState
            // disables it for alignment document types.
            separateFilesOption.setDisabledValue(false);
            separateFilesOption.setDescription("<html>Writes each sequence to a separate file which will be named<br>input[NUMBER].[EXTENSION]. For example input1.fasta, input2.fasta</html>");
            inputOptions.endAlignHorizontally();
        }

        inputOptions.beginAlignHorizontally(null, false);
        inputFormatOption = inputOptions.addComboBoxOption("inputFormat", "Format:", exporterOptionValues, selectedImporterOptionValue);
        editOptionsButton = inputOptions.addButtonOption("editOptions", "", "Input Format Options...");
        // Edits the exporter options held by pluginData; they are stored only when the dialog is
        // confirmed.
        editOptionsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Options options = pluginData.getExporterOptions();
                if (Dialogs.showOptionsDialog(options, pluginData.getDocumentFileExporter().getFileTypeDescription() + " Options", false)) {
                    pluginData.setInputOptionsValues(options);
                }
            }
        });

        inputOptions.endAlignHorizontally();

        // Initial sync: stores format, read flags and control visibility before any listener
        // fires.
        updateVisibility();
        updateEnabledState(documentTypeOption);

        pageOptions.addChildOptions("input", "Input", "", inputOptions);

        // Order matters here. Signatures are recomputed first, so updateVisibility lists exporters
        // for the new alphabet and document type. The separate-files flag is stored as false when
        // the checkbox does not exist.
        pageOptions.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                applyAlphabetAndDocumentType(pluginData, alphabetOption, documentTypeOption);
                updateVisibility();
                updateEnabledState(documentTypeOption);
                pluginData.setSeparateFileForEachInput(separateFilesOption != null && separateFilesOption.getValue());
            }
        });
    }

    /**
     * Refreshes the exporter list and stores the selected format, combine-reads and replace-spaces
     * values in pluginData. Read-based plugins see only the notice and read options; all other
     * plugins see only format, alphabet, document type, separate-files and options controls.
     */
    private void updateVisibility() {
        inputFormatOption.setPossibleValues(listExporterOptionValues(pluginData.getSelectionSignatures()));
        pluginData.setFormat(inputFormatOption.getValue().toString());
        pluginData.setCombineAllInputReads(combineReadsOption.getValue());
        pluginData.setReplaceSpacesWithUnderscores(replaceSpacesOption.getValue());

        inputFormatOption.setVisible(!pluginData.isReadBased());
        alphabetOption.setVisible(!pluginData.isReadBased());
        documentTypeOption.setVisible(!pluginData.isReadBased());
        if(separateFilesOption != null) {
            separateFilesOption.setVisible(!pluginData.isReadBased());
        }
        editOptionsButton.setVisible(!pluginData.isReadBased());
        readMapperNotice.setVisible(pluginData.isReadBased());
        combineReadsOption.setVisible(pluginData.isReadBased());
        replaceSpacesOption.setVisible(pluginData.isReadBased());
    }

    /**
     * The options button is enabled only when the current exporter has options. Separate files are
     * disabled for alignment document types, where the disabled value of false applies.
     */
    private void updateEnabledState(Options.ComboBoxOption<SequenceDocumentType> selectedInputType) {
        editOptionsButton.setEnabled(pluginData.getExporterOptions() != null);
        if(separateFilesOption!=null) {
            separateFilesOption.setEnabled(!selectedInputType.getValue().alignment);
        }
    }

    /**
     * Returns exporters ordered by file-type description, ignoring case, keeping each one whose
     * selection signatures are more general than the given signatures.
     */
    private List<ExporterOptionValue> listExporterOptionValues(List<DocumentSelectionSignature> signatures) {
        List<ExporterOptionValue> exporterOptions = new ArrayList<ExporterOptionValue>();
        DocumentSelectionSignature[] signatureArray = new DocumentSelectionSignature[signatures.size()];
        signatureArray = signatures.toArray(signatureArray);

        List<DocumentFileExporter> exporters = PluginUtilities.getDocumentFileExporters();

        // A raw Comparator, so compare casts each element to DocumentFileExporter before comparing
        // descriptions.
        Collections.sort(exporters, new Comparator() {
            public int compareExporters(DocumentFileExporter o1, DocumentFileExporter o2) {
                return o1.getFileTypeDescription().compareToIgnoreCase(o2.getFileTypeDescription());
            }

            public int compare(Object o1, Object o2) {
                return compareExporters((DocumentFileExporter) o1, (DocumentFileExporter) o2);
            }
        });

        for(DocumentFileExporter exporter : exporters) {
            if(DocumentSelectionSignature.isMoreGeneral(exporter.getSelectionSignatures(), signatureArray)) {
                exporterOptions.add(new ExporterOptionValue(exporter));
            }
        }
        return exporterOptions;
    }

    /**
     * Combo value for an input format. Its name is the exporter's unique id, and its description
     * is the default extension in parentheses, e.g. "(fasta)" for an exporter whose default
     * extension is fasta.
     */
    private static class ExporterOptionValue extends Options.OptionValue {

        private DocumentFileExporter exporter;

        private ExporterOptionValue(DocumentFileExporter exporter) {
            super(exporter.getUniqueId(), exporter.getFileTypeDescription(), "(" + exporter.getDefaultExtension() + ")");
            this.exporter = exporter;
        }
    }

    /**
     * Stores the chosen alphabets and the signatures built from the alphabet and document-type
     * selections.
     */
    private void applyAlphabetAndDocumentType(WrapperPluginData pluginData, Options.ComboBoxOption<AlphabetOptionValue> alphabetOption, Options.ComboBoxOption<SequenceDocumentType> documentTypeOptions) {
        pluginData.setAlphabets(alphabetOption.getValue().getAlphabets());
        pluginData.setSelectionSignatures(signaturesFor(alphabetOption.getValue(), documentTypeOptions.getValue()));

    }

    /**
     * Document-type constants: alignment flag, minimum and maximum sequence counts, and a label.
     * Integer.MAX_VALUE stands for no upper limit, so UNALIGNED_SEQUENCES_2_PLUS has the name
     * "sequence_2_2147483647".
     */
    private static final SequenceDocumentType PAIRWISE_ALIGNMENT = new SequenceDocumentType(true, 2, 2, "Pairwise Alignment");
    private static final SequenceDocumentType MULTIPLE_ALIGNMENT_3_PLUS = new SequenceDocumentType(true, 3, Integer.MAX_VALUE, "Multiple Alignment (3+ sequences)");
    private static final SequenceDocumentType MULTIPLE_ALIGNMENT_4_PLUS = new SequenceDocumentType(true, 4, Integer.MAX_VALUE, "Multiple Alignment (4+ sequences)");

    private static final SequenceDocumentType SINGLE_SEQUENCE = new SequenceDocumentType(false, 1, 1, "Single Sequence");
    private static final SequenceDocumentType UNALIGNED_SEQUENCES_1_PLUS = new SequenceDocumentType(false, 1, Integer.MAX_VALUE, "Unaligned Sequences (1+)");
    private static final SequenceDocumentType UNALIGNED_SEQUENCES_2 = new SequenceDocumentType(false, 2, 2, "Unaligned Sequences (2)");
    private static final SequenceDocumentType UNALIGNED_SEQUENCES_2_PLUS = new SequenceDocumentType(false, 2, Integer.MAX_VALUE, "Unaligned Sequences (2+)");
    private static final SequenceDocumentType UNALIGNED_SEQUENCES_3_PLUS = new SequenceDocumentType(false, 3, Integer.MAX_VALUE, "Unaligned Sequences (3+)");
    private static final SequenceDocumentType UNALIGNED_SEQUENCES_4_PLUS = new SequenceDocumentType(false, 4, Integer.MAX_VALUE, "Unaligned Sequences (4+)");

    /**
     * Builds an alignment or sequence signature for each alphabet with the type's count range,
     * then keeps those for the chosen alphabets in the alphabet option's order. For example,
     * nucleotide only with MULTIPLE_ALIGNMENT_3_PLUS gives one nucleotide alignment signature for
     * 3 to Integer.MAX_VALUE sequences.
     */
    private static List<DocumentSelectionSignature> signaturesFor(AlphabetOptionValue alphabets, SequenceDocumentType documentType) {
        final Map<SequenceDocument.Alphabet, DocumentSelectionSignature> signaturesByAlphabet = new HashMap<SequenceDocument.Alphabet, DocumentSelectionSignature>();
        if (documentType.alignment) {
            signaturesByAlphabet.put(SequenceDocument.Alphabet.NUCLEOTIDE, DocumentSelectionSignature.forNucleotideAlignment(documentType.minimumSequenceCount, documentType.maximumSequenceCount));
            signaturesByAlphabet.put(SequenceDocument.Alphabet.PROTEIN, DocumentSelectionSignature.forProteinAlignment(documentType.minimumSequenceCount, documentType.maximumSequenceCount));
        } else {
            signaturesByAlphabet.put(SequenceDocument.Alphabet.NUCLEOTIDE, DocumentSelectionSignature.forNucleotideSequences(documentType.minimumSequenceCount, documentType.maximumSequenceCount));
            signaturesByAlphabet.put(SequenceDocument.Alphabet.PROTEIN, DocumentSelectionSignature.forProteinSequences(documentType.minimumSequenceCount, documentType.maximumSequenceCount));
        }

        List<DocumentSelectionSignature> signatures = new ArrayList<DocumentSelectionSignature>();
        for (SequenceDocument.Alphabet alphabet : alphabets.getAlphabets()) {
            signatures.add(signaturesByAlphabet.get(alphabet));
        }
        return signatures;
    }

    /**
     * More than one signature means both alphabets. A single signature yields nucleotide or
     * protein from its alignment type, or else from its sequence type. The list must not be empty;
     * the only caller checks this.
     */
    private static List<SequenceDocument.Alphabet> alphabetsFor(List<DocumentSelectionSignature> selectionSignatures) {
        if (selectionSignatures.size() > 1) {
            return Arrays.asList(SequenceDocument.Alphabet.NUCLEOTIDE, SequenceDocument.Alphabet.PROTEIN);
        } else {
            DocumentSelectionSignature selectionSignature = selectionSignatures.get(0);
            boolean nucleotide;
            if (selectionSignature.getAlignmentSequenceType() != null) {
                nucleotide = selectionSignature.getAlignmentSequenceType() == SequenceType.NUCLEOTIDE;
            } else {
                nucleotide = selectionSignature.isNucleotideSequenceSignature();
            }
            return Collections.singletonList(nucleotide ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN);
        }
    }

    /**
     * Maps the first signature's count range back to a constant; signaturesFor gives all
     * signatures the same range. Check order matters: unaligned min 1, max 1 hits SINGLE_SEQUENCE
     * before the 1+ test, and min 2, max 2 gives UNALIGNED_SEQUENCES_2. Any unmatched range falls
     * through to a 4+ constant.
     */
    public static SequenceDocumentType documentTypeFor(List<DocumentSelectionSignature> selectionSignatures) {
        DocumentSelectionSignature selectionSignature = selectionSignatures.get(0);
        int min;
        int max;
        boolean alignment;
        if (selectionSignature.getAlignmentSequenceType() != null) {
            min = selectionSignature.getSequencesInAlignmentMinimum();
            max = selectionSignature.getSequencesInAlignmentMaximum();
            alignment = true;
        } else if (selectionSignature.isNucleotideSequenceSignature()) {
            min = selectionSignature.getNucleotideSequenceMinimum();
            max = selectionSignature.getNucleotideSequenceMaximum();
            alignment = false;
        }
        else {
            min = selectionSignature.getProteinSequenceMinimum();
            max = selectionSignature.getProteinSequenceMaximum();
            alignment = false;
        }

        if (alignment) {
            // An alignment with a maximum of 2 is treated as pairwise whatever its minimum.
            if (max == 2) {
                return PAIRWISE_ALIGNMENT;
            }
            else if (min == 3) {
                return MULTIPLE_ALIGNMENT_3_PLUS;
            } else {
                return MULTIPLE_ALIGNMENT_4_PLUS;
            }
        } else {
            if (max == 1) {
                return SINGLE_SEQUENCE;
            } else if (min == 1) {
                return UNALIGNED_SEQUENCES_1_PLUS;
            } else if (max == 2) {
                return UNALIGNED_SEQUENCES_2;
            } else if (min == 2) {
                return UNALIGNED_SEQUENCES_2_PLUS;
            } else if (min == 3) {
                return UNALIGNED_SEQUENCES_3_PLUS;
            } else {
                return UNALIGNED_SEQUENCES_4_PLUS;
            }
        }
    }

    /**
     * Combo value for a document type. Its name is derived from the fields, for example
     * "alignment_2_2" for pairwise, and signaturesFor reads the count range from it.
     */
    public static class SequenceDocumentType extends Options.OptionValue {
        private boolean alignment;
        int minimumSequenceCount;
        int maximumSequenceCount;

        private SequenceDocumentType(boolean alignment, int minimumSequenceCount, int maximumSequenceCount, String label) {
            super((alignment ? "alignment" : "sequence") + "_" + minimumSequenceCount + "_" + maximumSequenceCount, label);
            this.alignment = alignment;
            this.minimumSequenceCount = minimumSequenceCount;
            this.maximumSequenceCount = maximumSequenceCount;
        }

        public boolean isAlignment() {
            return alignment;
        }
    }

    /**
     * Returns the root options panel that holds all four sections.
     */
    @Override
    public JComponent createComponent() {
        return pageOptions.getPanel();
    }

    /**
     * Used both to split a standard-out file off the command line and to re-attach it for display.
     */
    private static final String REDIRECT_OPERATOR = ">";

    /**
     * Returns the empty string when there is no output or the first output has an empty file name,
     * and null otherwise.
     */
    @Override
    public String getDescription() {
        if (pluginData.getOutputs().isEmpty() || pluginData.getOutputs().get(0).fileName.isEmpty()) {
            return "";
        } else {
            return null;
        }
    }
}
