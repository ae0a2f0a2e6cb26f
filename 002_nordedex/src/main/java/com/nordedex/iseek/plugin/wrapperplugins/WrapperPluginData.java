/*
 * Holds one wrapper plugin's definition: its metadata, bundled executable paths per platform,
 * input format and selection signatures, command template, outputs, environment variables and
 * option metadata. The definition is read from an XML root element, or filled in through the
 * no-argument constructor plus initialize and the setters, and toXml writes the same shape back.
 * The stored Options sit inside a WrapperPluginOptions. Each run gets a fresh copy of it from
 * createWrapperOptions, which buildOptions then trims by alphabet and platform. The inner options
 * class reads the outer fields directly, so name, commandLine and bundledExecutables must be set
 * before it is constructed.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.plugin.LoadPlugins;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.WindowsSubsystemUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jebl.util.ProgressListener;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Mutable and unsynchronized; most getters hand out the live collections, so callers that change
 * them change this definition.
 */
public class WrapperPluginData {

    /**
     * Returns the user-defined options nested under the "options" child. It needs options to have
     * been built by a constructor or by initialize.
     */
    public Options getOptions2() {
        return options.getInnerOptions();
    }

    /**
     * The list is stored as given, without a copy; toXml and toInputXml iterate it later, so it
     * must not be null when saving.
     */
    public void setAlphabets(List<SequenceDocument.Alphabet> alphabets) {
        this.alphabets = alphabets;
    }

    /**
     * Non-empty only when both nucleotide and protein alphabets are supported; otherwise the
     * constructor and initialize leave it empty.
     */
    public String getNucleotideOptions() {
        return nucleotideOptions;
    }

    public String getProteinOptions() {
        return proteinOptions;
    }

    public Map<String, List<SequenceDocument.Alphabet>> getOptionAlphabets() {
        return optionAlphabets;
    }

    public Map<String, List<Utils.Platform>> getOptionPlatforms() {
        return optionPlatforms;
    }

    public Map<String, String> getOptionSeparators() {
        return optionSeparators;
    }

    public Map<String, String> getOptionRowIds() {
        return optionRowIds;
    }

    public List<String> getOptionsOrder() {
        return optionsOrder;
    }

    /**
     * Rewrites relative paths against executableDirectory. A bundled path such as "bin/tool" that
     * does not exist as given becomes new File(executableDirectory, "bin/tool"). Empty entries,
     * which the no-argument constructor uses for unbundled platforms, are skipped. With a null
     * executableDirectory, java.io.File treats the child as a plain path.
     */
    public void resolvePaths() {
        for (Map.Entry<Utils.Platform, String> entry : getBundledExecutables().entrySet()) {
            String executablePath = entry.getValue();
            if(executablePath != null && !executablePath.isEmpty() && !FileUtilities.exists(executablePath)) {
                String correctedPath = new File(getExecutableDirectory(), executablePath).getPath();
                // The value is changed in place through the entry, which LinkedHashMap allows
                // without disturbing iteration.
                entry.setValue(correctedPath);
            }
        }
        // Additional files are rebuilt into a new list rather than edited, so a list handed to
        // setAdditionalFiles earlier is left unchanged.
        List<String> fixedFileNames = new ArrayList<String>();
        for (String file : getAdditionalFiles()) {
            File fileFile = new File(file);
            if(!FileUtilities.exists(fileFile)) {
                fileFile = new File(getExecutableDirectory(), file);
            }
            fixedFileNames.add(fileFile.getPath());
        }
        additionalFiles = fixedFileNames;
    }

    /**
     * Both accessors copy, so callers cannot alter the stored list through either reference.
     */
    public List<EnvironmentVariable> getEnvironmentVariables() {
        return new ArrayList<EnvironmentVariable>(environmentVariables);
    }

    public void setEnvironmentVariables(List<EnvironmentVariable> environmentVariables) {
        this.environmentVariables = new ArrayList<EnvironmentVariable>(environmentVariables);
    }

    /**
     * Example: name "My Tool" with authors "Lab A" gives "My_Tool_Lab_A". Only spaces are
     * replaced, so other characters pass through.
     */
    public String getIdentifier() {
        return (getName() + "_" + getAuthors()).replace(' ', '_');
    }

    /**
     * Counts the sequences of each alphabet across all documents. The result is null when neither
     * kind is present, and a tie goes to NUCLEOTIDE: 3 nucleotide and 3 protein sequences give
     * NUCLEOTIDE, while 2 and 5 give PROTEIN.
     */
    public static Alphabet detectAlphabet(AnnotatedPluginDocument... documents) {
        long nt = SequenceUtilities.getNumberOfSequences(Arrays.asList(documents), SequenceDocument.Alphabet.NUCLEOTIDE);
        long aa = SequenceUtilities.getNumberOfSequences(Arrays.asList(documents), SequenceDocument.Alphabet.PROTEIN);
        if(nt == 0 && aa == 0) {
            return null;
        }
        return nt >= aa ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;
    }

    /**
     * Immutable description of one output file the external program writes, what the result is
     * called, and how it is imported.
     */
    static class OutputSpec {
        final String fileName;
        final String resultName;
        final String format;
        final String importerOptions;

        OutputSpec(String filename, String resultName, String format, String importerOptions) {
            this.fileName = filename;
            this.resultName = resultName;
            this.format = format;
            this.importerOptions = importerOptions;
        }

        /**
         * A missing resultName becomes "[inputNames] Result", and a missing importerOptions
         * becomes "". A missing filename or format stays null.
         */
        OutputSpec(Element element) {
            this.fileName = getAttributeValue(element, "filename");
            this.resultName = getAttributeValue(element, "resultName") != null ? getAttributeValue(element, "resultName") : "[inputNames] Result";
            this.format = getAttributeValue(element, "format");
            this.importerOptions = getAttributeValue(element, "importerOptions", false);
        }

        Element toXml() {
            return new Element("output").setAttribute("filename", fileName).setAttribute("resultName", resultName).setAttribute("format", format).setAttribute("importerOptions", importerOptions);
        }
    }

    /**
     * An environment variable to set for the program, limited to the listed platforms.
     */
    static class EnvironmentVariable {
        final String name;
        final String value;
        final List<Utils.Platform> platforms;

        EnvironmentVariable(String name, String value, List<Utils.Platform> platforms) {
            this.name = name;
            this.value = value;
            this.platforms = platforms;
        }

        /**
         * Each platform child's text must match a Utils.Platform name exactly, or valueOf throws
         * IllegalArgumentException. With no platform children, the variable applies to all three
         * defaults.
         */
        EnvironmentVariable(Element element) {
            this.name =  getAttributeValue(element, "name");
            this.value =  getAttributeValue(element, "value");
            platforms = new ArrayList<Utils.Platform>();
            for(Object o : element.getChildren("platform")) {
                Element child = (Element) o;
                platforms.add(Utils.Platform.valueOf(child.getText()));
            }
            if(platforms.isEmpty()) {
                platforms.addAll(defaultPlatforms());
            }
        }

        /**
         * Returns a fresh mutable list on each call, so adding to it in the constructor does not
         * share state between instances.
         */
        public static List<Utils.Platform> defaultPlatforms() {
            return new ArrayList<Utils.Platform>(Arrays.asList(Utils.Platform.Windows, Utils.Platform.MacOS, Utils.Platform.Linux));
        }

        /**
         * The element name is chosen by the caller; toXml uses "environmentVariable", which
         * matches what the XML constructor reads.
         */
        Element toXml(String xmlName) {
            Element element = new Element(xmlName).setAttribute("name", name).setAttribute("value", value);
            for(Utils.Platform platform : platforms) {
                element.addContent(new Element("platform").setText(platform.name()));
            }
            return element;
        }
    }


    /**
     * The alphabet is detected only when something is selected, so an empty selection leaves every
     * option visible. The gray note appears only for aligners given existing alignments.
     */
    public Options createOptions(AnnotatedPluginDocument... selectedDocuments) throws DocumentOperationException {
        Alphabet alphabet = null;
        if(selectedDocuments.length > 0) {
            alphabet = detectAlphabet(selectedDocuments);
        }
        String note = null;
        if(getPluginType() == PluginType.Aligner &&  containsAlignment(selectedDocuments)) {
            note = "<html><font color=gray><i>Note: Sequences will be re-aligned without consideration of current alignments</i></font></html>";
        }
        return buildOptions(alphabet, note);
    }

    /**
     * Returns null when the platform is usable. On Windows, the Linux-subsystem setting takes
     * priority over the 64-bit check. Otherwise a path containing "64/" on a 32-bit OS gives an
     * error. isLoadTime is passed through so the subsystem message can differ between load and
     * run.
     */
    private String getPlatformError(boolean isLoadTime) {
        if(SystemUtilities.isWindows() && isUseWindowsLinuxSubsystem()){
            return WindowsSubsystemUtilities.getErrorMessage(getName(), isLoadTime);
        }
        else if(!SystemUtilities.is64BitOS() && getExecutablePath() != null && getExecutablePath().contains("64/")) {
            return "Sorry, but " + getName() + " requires a 64 bit operating system";
        }
        return null;

    }

    /**
     * The kind of operation a wrapper performs. Each constant carries a display name and a
     * one-line description.
     */
    public enum PluginType {
        Aligner("Pairwise / Multiple Aligner", "Takes unaligned sequences and generates an alignment"),
        TreeBuilder("Tree Builder", "builds a phylogenetic tree from an alignment"),
        ReadMapper("Read Mapper", "Maps sequencing reads to reference sequences"),
        DeNovoAssembler("De Novo Assembler", "assembles sequencing reads without a reference sequence"),
        SequenceAnnotator("Sequence Annotator", "Creates annotations on sequences"),
        GeneralOperation("General Operation", "Anything that doesn't fall under one of the other categories");

        private final String niceName;
        private final String description;

        PluginType(String niceName, String description) {
            this.niceName = niceName;
            this.description = description;
        }

        public String getNiceName() {
            return niceName;
        }

        public String getDescription() {
            return description;
        }
    }

     /**
      * Default for new definitions and the fallback when the XML type attribute is missing or
      * unknown.
      */
     private PluginType pluginType = PluginType.Aligner;
    /**
     * Base directory for relative bundled paths and additional files. It stays null for
     * definitions built with the no-argument constructor.
     */
    private File executableDirectory;
    private String description = "";
    private String help = "";
    private String authors = "";
    private String version = "1.0";
    private String name = "";
    private String menuLabel = "";
    /**
     * Read from and written to the menuPosition attribute as text, for example "0.5".
     */
    private double menuPosition = 0.5;

    private List<DocumentSelectionSignature> selectionSignatures = new ArrayList<DocumentSelectionSignature>();

    private WrapperPluginOptions options;
    private String nucleotideOptions;
    private String proteinOptions;

    /**
     * Platform to executable path. It is final and keeps insertion order, so toXml writes
     * bundledExecutable elements in the order they were added. An empty string means nothing is
     * bundled for that platform.
     */
    private final Map<Utils.Platform, String> bundledExecutables = new LinkedHashMap<Utils.Platform, String>();
    private List<String> additionalFiles = new ArrayList<String>();
    private GeneiousActionOptions.Category category;
    private String format = "";
    /**
     * Saved values for the exporter's options, kept as XML and replayed onto fresh exporter
     * options by getExporterOptions.
     */
    private Element inputOptionsValues;
    private CommandTemplate commandLine;
    private List<OutputSpec> outputs = new ArrayList<OutputSpec>();
    private List<EnvironmentVariable> environmentVariables = new ArrayList<EnvironmentVariable>();
    private String minimumApiVersion;
    /**
     * Option name to the alphabets or platforms it applies to. buildOptions hides options whose
     * list excludes the current alphabet or platform.
     */
    private List<SequenceDocument.Alphabet> alphabets;
    private Map<String, List<SequenceDocument.Alphabet>> optionAlphabets = new HashMap<String, List<SequenceDocument.Alphabet>>();
    private Map<String, List<Utils.Platform>> optionPlatforms = new HashMap<String, List<Utils.Platform>>();
    private Map<String, String> optionSeparators = new HashMap<String, String>();
    private Map<String, String> optionRowIds = new HashMap<String, String>();
    /**
     * Option names in display order. The XML constructor falls back to the inner options' own
     * order when no optionsOrder element exists.
     */
    private List<String> optionsOrder = new ArrayList<String>();
    private boolean separateFileForEachInput;
    private boolean saveStandardOut;
    private boolean combineAllInputReads;
    private boolean replaceSpacesWithUnderscores;
    private boolean useWindowsLinuxSubsystem;
    private String metaDataName;
    public static final String AUTO_DETECT = "autoDetect";

    public String getMinimumApiVersion() {
        return minimumApiVersion;
    }

    public PluginType getPluginType() {
        return pluginType;
    }

    /**
     * True only for the two read-based types, ReadMapper and DeNovoAssembler.
     */
    public boolean isReadBased() {
        return pluginType == PluginType.ReadMapper || pluginType == PluginType.DeNovoAssembler;
    }

    public void setPluginType(PluginType type) {
        pluginType = type;
    }

    public File getExecutableDirectory() {
        return executableDirectory;
    }

    /**
     * Returns the description string from the definition, as set by the XML attribute or
     * setDescription2.
     */
    String getDescription2() {
        return description;
    }

    String getHelp() {
        return help;
    }

    String getAuthors() {
        return authors;
    }

    String getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public void setDescription2(String description) {
        this.description = description;
    }

    public void setHelp(String help) {
        this.help = help;
    }

    public void setAuthors(String authors) {
        this.authors = authors;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setName2(String name) {
        this.name = name;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setSelectionSignatures(List<DocumentSelectionSignature> selectionSignatures) {
        this.selectionSignatures = selectionSignatures;
    }

    /**
     * Only the option values are kept, under the element name "inputOptionsValues". Passing null
     * clears them, and getExporterOptions then returns the exporter defaults.
     */
    public void setInputOptionsValues(Options options) {
        this.inputOptionsValues = options != null ? options.valuesToXML("inputOptionsValues") : null;
    }

    public List<SequenceDocument.Alphabet> getAlphabets() {
        return alphabets;
    }

    public void setCategory(GeneiousActionOptions.Category category) {
        this.category = category;
    }

    public void setCommandLine(CommandTemplate commandLine) {
        this.commandLine = commandLine;
    }

    List<DocumentSelectionSignature> getSelectionSignatures() {
        return selectionSignatures;
    }

    public Map<Utils.Platform, String> getBundledExecutables() {
        return bundledExecutables;
    }

    /**
     * A Java command always uses the running JVM's executable. Otherwise the current platform's
     * bundled entry is returned, which may be "" (no bundle) or null (platform absent from the
     * map).
     */
    private String getExecutablePath() {
        if(commandLine != null && commandLine.isJavaCommand()) {
            return SystemUtilities.getJavaExecutable();
        }
        return bundledExecutables.get(Utils.getPlatform());
    }

    /**
     * False for both null and empty, so either case makes the options ask the user for an
     * executable file.
     */
    private boolean hasExecutablePath() {
        return getExecutablePath() != null && !getExecutablePath().isEmpty();
    }

    GeneiousActionOptions.Category getCategory() {
        return category;
    }

    String getFormat() {
        return format;
    }

    /**
     * Returns null when no exporter is registered for the format or the exporter has no options.
     * Otherwise the saved values are applied to the exporter's freshly obtained options.
     */
    Options getExporterOptions() {
        DocumentFileExporter exporter = getDocumentFileExporter();
        if (exporter == null) {
            return null;
        }

        Options options = exporter.getOptions();
        if (options == null) {
            return null;
        }

        if (inputOptionsValues != null) {
            options.valuesFromXML(inputOptionsValues);
        }
        return options;
    }

    /**
     * Seeds all three platforms with "" so getExecutablePath yields "" rather than null and toXml
     * writes an entry per platform. The empty maps passed to initialize are immutable, so they
     * stay empty until initialize is called again with real maps.
     */
    WrapperPluginData() {
        bundledExecutables.put(Utils.Platform.Linux, "");
        bundledExecutables.put(Utils.Platform.MacOS, "");
        bundledExecutables.put(Utils.Platform.Windows, "");
        initialize(new Options(getClass()), null, Collections.<String, List<SequenceDocument.Alphabet>>emptyMap(), Collections.<String, List<Utils.Platform>>emptyMap(), Collections.<String, String>emptyMap(), Collections.<String>emptyList(),Collections.<String, String>emptyMap());
    }

    public CommandTemplate getCommandLine() {
        return commandLine;
    }


    /**
     * Reads and parses the file first. A read or parse failure surfaces as
     * DocumentOperationException before any field is set.
     */
    public WrapperPluginData(File executableDirectory, File xmlFile) throws DocumentOperationException {
        this(executableDirectory, readXmlFile(xmlFile));

    }

    /**
     * Field initializers have already run, so collections start empty. bundledExecutables
     * therefore holds only the platforms listed in the XML, in XML order.
     */
    WrapperPluginData(File executableDirectory, Element root) throws DocumentOperationException {
        this.executableDirectory = executableDirectory;
        // getAttributeValue returns null for a missing required attribute, so name, description,
        // help, authors and version may be null here.
        name = getAttributeValue(root, "name");
        menuLabel = getAttributeValue(root, "menuLabel");

        // A missing or empty menuLabel falls back to the plugin name.
        if(menuLabel == null || menuLabel.equals("")) {
            menuLabel = name;
        }
        String menuPositionString = getAttributeValue(root, "menuPosition");
        // A non-numeric menuPosition throws NumberFormatException out of the constructor, while a
        // missing one keeps the 0.5 default.
        if(menuPositionString != null) {
            menuPosition = Double.parseDouble(menuPositionString);
        }
        description = getAttributeValue(root, "description");
        help = getAttributeValue(root, "help");
        authors = getAttributeValue(root, "authors");
        version = getAttributeValue(root, "version");
        minimumApiVersion = getAttributeValue(root, "minimumApiVersion");

        // The input element is read without a null check, so a definition lacking it cannot be
        // loaded.
        Element input = root.getChild("input");
        for(Object o : input.getChildren("selectionSignature")) {
            Element selectionSignatureElement = (Element) o;
            try {
                // Each signature parse failure is rethrown as DocumentOperationException, stopping
                // the load.
                selectionSignatures.add(new DocumentSelectionSignature(selectionSignatureElement));
            } catch (XMLSerializationException e) {
                throw new DocumentOperationException(e);
            }
        }

        Element additionalFilesAndFolders = root.getChild("additionalFilesAndFolders");
        additionalFiles = additionalFilesAndFolders == null ? new ArrayList<String>() : XMLSerializer.stringListFromXml(additionalFilesAndFolders);

        format = input.getChildText("format");

        // Stored inputOptionsValues take precedence. Only when they are absent are values taken
        // from an input "options" element, which gives that element's own values.
        inputOptionsValues = input.getChild("inputOptionsValues");
        Options inputOptions = readOptions(input, "options");
        if(inputOptionsValues == null && inputOptions != null) {
            inputOptionsValues = inputOptions.valuesToXML("inputOptionsValues");
        }

        Element supportedAlphabets = input.getChild("supportedAlphabets");
        // Without supportedAlphabets, both alphabets are assumed. Arrays.asList gives a fixed-size
        // list, so adding to it later throws.
        if(supportedAlphabets == null) {
            alphabets = Arrays.asList(SequenceDocument.Alphabet.NUCLEOTIDE, SequenceDocument.Alphabet.PROTEIN);
        }
        else {
            alphabets = new ArrayList<Alphabet>();
            for(Object o : supportedAlphabets.getChildren()) {
                Element child = (Element) o;
                // Each child's text must be an exact Alphabet constant name, or valueOf throws
                // IllegalArgumentException.
                alphabets.add(Alphabet.valueOf(child.getText()));
            }
        }
        // Alphabet-specific option text is kept only when both alphabets are supported, mirroring
        // the check in toXml.
        if(alphabets.contains(SequenceDocument.Alphabet.NUCLEOTIDE) && alphabets.contains(SequenceDocument.Alphabet.PROTEIN)) {
            nucleotideOptions = root.getChildText("nucleotideSpecificOptions");
            proteinOptions = root.getChildText("proteinSpecificOptions");
        }
        else {
            nucleotideOptions = "";
            proteinOptions = "";
        }

        try {
            // Enum.valueOf throws NullPointerException for a missing attribute and
            // IllegalArgumentException for an unknown name. Both fall back to Aligner.
            pluginType = PluginType.valueOf(getAttributeValue(root, "type"));
        }
        catch (IllegalArgumentException | NullPointerException e) {
            pluginType = PluginType.Aligner;
        }
        // TreeBuilder maps to TreeBuilding and Aligner to Alignment. Every other type gets
        // Category.None.
        category = pluginType == PluginType.TreeBuilder ? GeneiousActionOptions.Category.TreeBuilding : pluginType == PluginType.Aligner ? GeneiousActionOptions.Category.Alignment : GeneiousActionOptions.Category.None;

        for(Object o : root.getChildren("bundledExecutable")) {
            Element bundleElement = (Element) o;
            String platformString = getAttributeValue(bundleElement, "platform");
            String executableName = getAttributeValue(bundleElement, "name");
            // Entries missing either attribute are skipped. A present but unknown platform name
            // throws IllegalArgumentException.
            if(platformString != null && executableName != null) {
                Utils.Platform platform = Utils.Platform.valueOf(platformString);
                bundledExecutables.put(platform, executableName);
            }
        }

        String stdoutFilename = root.getChildText("stdoutFile");
        // The stdoutFile text may be null. toXml and createRunner read it back through
        // getDescription.
        commandLine = new CommandTemplate(root.getChildText("commandLine"), stdoutFilename);

        for (Object o : root.getChildren("output")) {
            outputs.add(new OutputSpec((Element)o));
        }

        for (Object o : root.getChildren("environmentVariable")) {
            environmentVariables.add(new EnvironmentVariable((Element)o));
        }

        // Parse option alphabet support
        Element optionSupportedAlphabetsElement = root.getChild("optionAlphabets");
        // Every child of an option element is parsed as an alphabet, whatever its tag. toXml
        // writes them as supportedAlphabet.
        optionAlphabets = new HashMap<String, List<Alphabet>>();
        if(optionSupportedAlphabetsElement != null) {
            for (Object o : optionSupportedAlphabetsElement.getChildren("option")) {
                Element child = (Element) o;
                String name = child.getAttributeValue("optionName");
                List<Alphabet> alphabets = new ArrayList<Alphabet>();
                for (Object c2 : child.getChildren()) {
                    Element alphabetElement = (Element) c2;
                    alphabets.add(Alphabet.valueOf(alphabetElement.getText()));
                }
                optionAlphabets.put(name, alphabets);
            }
        }

        Element optionPlatformsElement = root.getChild("optionPlatforms");
        optionPlatforms = new HashMap<String, List<Utils.Platform>>();
        if(optionPlatformsElement != null) {
            for (Object o : optionPlatformsElement.getChildren("option")) {
                Element child = (Element) o;
                String name = child.getAttributeValue("optionName");
                List<Utils.Platform> platformsList = new ArrayList<Utils.Platform>();
                for (Object c2 : child.getChildren()) {
                    Element platformElement = (Element) c2;
                    platformsList.add(Utils.Platform.valueOf(platformElement.getText()));
                }
                // A repeated optionName replaces the earlier entry, since this is a HashMap put.
                optionPlatforms.put(name, platformsList);
            }
        }

        this.optionSeparators = parseOptionMap(root.getChild("optionSeparators"));
        this.optionRowIds = parseOptionMap(root.getChild("optionRowIds"));

        // Built last among the option structures because the WrapperPluginOptions constructor
        // reads name, commandLine and bundledExecutables to decide whether to add an executable
        // chooser.
        options = new WrapperPluginOptions(readOptions(root, "options"));

        Element optionsOrderElement = root.getChild("optionsOrder");
        if(optionsOrderElement != null) {
            optionsOrder = new ArrayList<String>();
            for (Object o : optionsOrderElement.getChildren("option")) {
                Element optionElement = (Element) o;
                optionsOrder.add(optionElement.getAttributeValue("optionName"));
            }
        }
        else {
            // Without an explicit order, the names of the top-level inner options are used in
            // their existing order.
            optionsOrder = (List<String>) options.getInnerOptions().getOptions().stream().map(Options.Option::getName).collect(Collectors.toList());
        }

        // Each flag is true only for the exact text "true"; a missing element, "TRUE" or "yes" all
        // give false.
        separateFileForEachInput = "true".equals(root.getChildText("separateFileForEachInputSequence"));
        saveStandardOut = "true".equals(root.getChildText("saveStandardOut"));
        combineAllInputReads = "true".equals(root.getChildText("combineAllInputReads"));
        replaceSpacesWithUnderscores = "true".equals(root.getChildText("replaceSpacesWithUnderscoresInAssemblerReadNames"));
        useWindowsLinuxSubsystem = "true".equals(root.getChildText("useWindowsLinuxSubsystem"));

        metaDataName = root.getChildText("metaDataName");
    }

    /**
     * A null element gives an empty map. A repeated optionName keeps the last value, and a missing
     * value attribute maps the name to null.
     */
    private static Map<String, String> parseOptionMap(Element element) {
        Map<String, String> map = new HashMap<String, String>();
        if(element != null) {
            for (Object o : element.getChildren("option")) {
                Element optionElement = (Element) o;
                String optionName = optionElement.getAttributeValue("optionName");
                map.put(optionName, optionElement.getAttributeValue("value"));
            }
        }
        return map;
    }

    /**
     * Writes entries in HashMap order, which is not guaranteed to match the order they were read
     * in.
     */
    private static Element toOptionMapXml(Map<String, String> map, String elementName) {
        Element root = new Element(elementName);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            root.addContent(new Element("option").setAttribute("optionName", entry.getKey()).setAttribute("value", entry.getValue()));
        }
        return root;
    }

    /**
     * commandLine and alphabets must be set before saving, because both are dereferenced without
     * checks.
     */
    Element toXml() {
        Element root = new Element("wrapperPlugin").setAttribute("name", name).setAttribute("help", help).setAttribute("description", description).setAttribute("authors", authors).setAttribute("version", version).setAttribute("menuLabel", menuLabel);
        // Writes the running API version, not the stored minimumApiVersion, so a re-saved
        // definition requires the current API.
        root.setAttribute("minimumApiVersion", Geneious.getApiVersion());
        root.setAttribute("type", pluginType.toString());
        root.setAttribute("menuPosition", "" + menuPosition);
        for (Map.Entry<Utils.Platform, String> entry : bundledExecutables.entrySet()) {
            root.addContent(new Element("bundledExecutable").setAttribute("platform", entry.getKey().name()).setAttribute("name", entry.getValue()));
        }
        root.addContent(XMLSerializer.stringListToXml("additionalFilesAndFolders", additionalFiles));
        root.addContent(toInputXml());
        root.addContent(new Element("commandLine").setText(commandLine.getCommandLine()));
        // Same both-alphabets condition as in the constructor, so specific options survive a save
        // and reload only for dual-alphabet plugins.
        if(alphabets.contains(SequenceDocument.Alphabet.NUCLEOTIDE) && alphabets.contains(SequenceDocument.Alphabet.PROTEIN)) {
            root.addContent(new Element("nucleotideSpecificOptions").setText(nucleotideOptions));
            root.addContent(new Element("proteinSpecificOptions").setText(proteinOptions));
        }
        if(commandLine.getDescription() != null) {
            root.addContent(new Element("stdoutFile").setText(commandLine.getDescription()));
        }
        for (OutputSpec output : outputs) {
            root.addContent(output.toXml());
        }
        for (EnvironmentVariable var : environmentVariables) {
            root.addContent(var.toXml("environmentVariable"));
        }
        Element optionAlphabets = new Element("optionAlphabets");
        for (Map.Entry<String, List<SequenceDocument.Alphabet>> entry : this.optionAlphabets.entrySet()) {
            Element option = new Element("option").setAttribute("optionName", entry.getKey());
            for (Alphabet alphabet : entry.getValue()) {
                option.addContent(new Element("supportedAlphabet").setText(alphabet.name()));
            }
            optionAlphabets.addContent(option);
        }
        root.addContent(optionAlphabets);

        Element optionPlatforms = new Element("optionPlatforms");
        for (Map.Entry<String, List<Utils.Platform>> entry : this.optionPlatforms.entrySet()) {
            Element option = new Element("option").setAttribute("optionName", entry.getKey());
            for (Utils.Platform platform : entry.getValue()) {
                option.addContent(new Element("supportedPlatform").setText(platform.name()));
            }
            optionPlatforms.addContent(option);
        }
        root.addContent(optionPlatforms);
        root.addContent(toOptionMapXml(optionSeparators, "optionSeparators"));
        root.addContent(toOptionMapXml(optionRowIds, "optionRowIds"));

        Element optionsOrderElement = new Element("optionsOrder");
        for (String name : optionsOrder) {
            optionsOrderElement.addContent(new Element("option").setAttribute("optionName", name));
        }
        root.addContent(optionsOrderElement);
        root.addContent(options.getInnerOptions().toXML().setName("options"));

        // Flags are written only when true. The reader treats a missing element as false, so the
        // round trip is the same.
        if(separateFileForEachInput) {
            root.addContent(new Element("separateFileForEachInputSequence").setText("true"));
        }
        if(saveStandardOut) {
            root.addContent(new Element("saveStandardOut").setText("true"));
        }
        if(combineAllInputReads) {
            root.addContent(new Element("combineAllInputReads").setText("true"));
        }
        if(replaceSpacesWithUnderscores) {
            root.addContent(new Element("replaceSpacesWithUnderscoresInAssemblerReadNames").setText("true"));
        }
        if(useWindowsLinuxSubsystem) {
            root.addContent(new Element("useWindowsLinuxSubsystem").setText("true"));
        }

        // Omitted when null or empty. getMetaDataName reports both cases as "".
        if(metaDataName != null && !metaDataName.isEmpty()) {
            root.addContent(new Element("metaDataName").setText(metaDataName));
        }
        return root;
    }

    /**
     * Builds the input element the constructor reads: supported alphabets, selection signatures,
     * format, and any saved exporter option values.
     */
    private Element toInputXml() {
        Element input = new Element("input");
        Element supportedAlphabetsElement = new Element("supportedAlphabets");
        for (Alphabet alphabet : alphabets) {
            supportedAlphabetsElement.addContent(new Element("alphabet").setText(alphabet.name()));
        }
        input.addContent(supportedAlphabetsElement);
        for (DocumentSelectionSignature selectionSignature : selectionSignatures) {
            input.addContent(selectionSignature.toXML().setName("selectionSignature"));
        }
        input.addContent(new Element("format").setText(format));
        if(inputOptionsValues != null) {
            // Cloned because a JDOM element can have only one parent. Adding the stored element
            // itself would fail once it belonged to another document, or would move it out of this
            // object.
            input.addContent(((Element)inputOptionsValues.clone()).setName("inputOptionsValues"));
        }
        return input;
    }

    /**
     * Returns null when the named child is missing. A malformed options element becomes
     * DocumentOperationException.
     */
    private Options readOptions(Element parent, String optionsElementName) throws DocumentOperationException {
        try {
            Element optionsElement = parent.getChild(optionsElementName);
            if(optionsElement == null) {
                return null;
            }
            return new OptionsWeCanDeserialize(optionsElement);
        } catch (XMLSerializationException e) {
            throw new DocumentOperationException(e);
        }
    }

    static String getAttributeValue(Element element, String attributeName) {
        return getAttributeValue(element, attributeName, true);
    }

    /**
     * required only matters when the attribute is absent: required gives null, optional gives "".
     * Present attributes are returned as is.
     */
    static String getAttributeValue(Element element, String attributeName, boolean required) {
        Attribute attribute = element.getAttribute(attributeName);
        String value = attribute == null ? null : attribute.getValue();
        if(!required && value == null) {
            value = "";
        }

        return value;
    }

    /**
     * Both the I/O failure and the XML parse failure are wrapped in DocumentOperationException, so
     * callers handle a single type.
     */
    private static Element readXmlFile(File xmlFile) throws DocumentOperationException {
        try {
            String xmlString = FileUtilities.getTextFromFile(xmlFile);
            return StringUtilities.parseElement(xmlString);
        } catch (JDOMException e) {
            throw new DocumentOperationException(e);
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    public List<OutputSpec> getOutputs() {
        return outputs;
    }

    public void setOutputs(List<OutputSpec> outputSpecs) {
        this.outputs = outputSpecs;
    }

    /**
     * Each call builds an independent copy through XML, so changes a user makes for one run do not
     * touch the stored options.
     */
    public WrapperPluginOptions createWrapperOptions() throws DocumentOperationException {
        try {
            return new WrapperPluginOptions(options, false);
        } catch (XMLSerializationException e) {
            throw new DocumentOperationException(e);
        }
    }

    public List<String> getAdditionalFiles() {
        return additionalFiles;
    }

    public void setAdditionalFiles(List<String> additionalFiles) {
        this.additionalFiles = new ArrayList<String>(additionalFiles);
    }

    /**
     * Non-static, so it reads the enclosing definition's name, executable paths and
     * alphabet-specific option text directly.
     */
    class WrapperPluginOptions extends OptionsWeCanDeserialize {

        private Map<String, List<Alphabet>> alphabetOptions;
        /**
         * Assembler properties held for whoever runs the plugin. Nothing in this class sets them
         * except the setter.
         */
        private AssemblerInput.Properties properties;

        public AssemblerInput.Properties getProperties() {
            return properties;
        }

        public void setProperties(AssemblerInput.Properties properties) {
            this.properties = properties;
        }

        /**
         * Copies an existing WrapperPluginOptions by serializing and deserializing it. A warning
         * label with an icon is added when the platform cannot run the plugin at load time.
         */
        WrapperPluginOptions(Options options, boolean aParameterThatDoesntDoAnything) throws XMLSerializationException {
            super(options.toXML());
            String platformError = getPlatformError(true);
            if (platformError != null) {
                addLabelWithIcon(platformError, StandardIcons.warning.getIcons());
            }
        }

        /**
         * Used once per definition. The user's options are nested under the child name "options",
         * which getInnerOptions relies on.
         */
        WrapperPluginOptions(Options options) {
            super(WrapperPluginData.class, name);

            // The chooser is added only when the current platform has no executable path, so a
            // bundled or Java-based plugin never shows it.
            if(!hasExecutablePath()) {
                addExecutableFileSelectionOption("executable", WrapperPluginData.this.getName() + " Program File:", "").setDescription(getMissingExecutableMessage());
            }
            addChildOptions("options", "", "", options);
        }

        private String getMissingExecutableMessage() {
            return "The " + WrapperPluginData.this.getName() + " executable program isn't bundled with this plugin. You need to install it manually and tell Geneious where to find it.";
        }

        /**
         * A bundled path is taken relative to executableDirectory. An empty or missing path falls
         * back to the file the user chose in the "executable" option.
         */
        File getExecutableFile() {
            String executablePath = getExecutablePath();
            if(executablePath == null || executablePath.isEmpty()) {
                return getExecutableOption();
            }
            return new File(executableDirectory, executablePath);
        }

        private File getExecutableOption() {
            return new File(getOption("executable").getValueAsString());
        }

        public Options getInnerOptions() {
            return getChildOptions().get("options");
        }

        /**
         * Any alphabet other than NUCLEOTIDE, including null, gets the protein-specific text.
         */
        public String getSpecificOptions(Alphabet alphabet) {
            return alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? nucleotideOptions : proteinOptions;
        }

        /**
         * Returns null when valid. A missing executable is reported before any platform error, and
         * the platform check runs in its run-time form.
         */
        @Override
        public String verifyOptionsAreValid() {
            if(!hasExecutablePath() && !FileUtilities.exists(getExecutableOption())) {
                return getMissingExecutableMessage();
            }

            return getPlatformError(false);
        }


    }

    /**
     * Looks up the exporter registered for the stored format id. getExporterOptions treats a
     * missing exporter as no options.
     */
    DocumentFileExporter getDocumentFileExporter() {
        return PluginUtilities.getDocumentFileExporter(getFormat());
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * True when the document type derived from the selection signatures is an alignment.
     */
    public boolean isSelectionSupported() {
       return WrapperPluginEditorPage2.documentTypeFor(getSelectionSignatures()).isAlignment();
    }

    /**
     * The maps and list are stored as given, not copied. A null optionsPage2 leaves both
     * alphabet-specific strings empty. options is wrapped last because the inner constructor reads
     * name and the executable state.
     */
    void initialize(Options options, AlphabetSpecificOptions optionsPage2, Map<String, List<Alphabet>> optionAlphabets, Map<String, List<Utils.Platform>> optionPlatforms, Map<String, String> optionSeparators, List<String> optionsOrder, Map<String, String> optionRowIds) {
        nucleotideOptions = optionsPage2 == null ? "" : optionsPage2.getNucleotideOptions();
        proteinOptions = optionsPage2 == null ? "" : optionsPage2.getProteinOptions();
        this.optionAlphabets = optionAlphabets;
        this.optionPlatforms = optionPlatforms;
        this.optionSeparators = optionSeparators;
        this.optionRowIds = optionRowIds;
        this.optionsOrder = optionsOrder;
        this.options = new WrapperPluginOptions(options);
    }

    /**
     * Compares the stored minimumApiVersion, which may be null, against the running API through
     * LoadPlugins.
     */
    public boolean isPluginLoaded() {
        return LoadPlugins.isMinimumApiVersionSupported(getMinimumApiVersion());
    }

    /**
     * Tree builders never get one file per input, whatever the stored flag says.
     */
    public boolean isSeparateFileForEachInput() {
        return separateFileForEachInput && (getPluginType() != PluginType.TreeBuilder);
    }

    public void setSeparateFileForEachInput(boolean separateFileForEachInput) {
        this.separateFileForEachInput = separateFileForEachInput;
    }

    public boolean isSaveStandardOut() {
        return saveStandardOut;
    }

    public String getMetaDataName() {
        return metaDataName != null ? metaDataName : "";
    }

    public void setMetaDataNameValue(String paramterID) {
        metaDataName = paramterID;
    }
    public void setSaveStandardOut(boolean saveStandardOut) {
        this.saveStandardOut = saveStandardOut;
    }


    /**
     * The stdout file is resolved under rootDirectory and is null when no stdoutFile is defined.
     * Output lines are prefixed with the plugin name and ": ".
     */
    public ProcessOutputListener createRunner(ProgressListener progressListener, File rootDirectory) throws DocumentOperationException {
        String stdoutFilename = getCommandLine().getDescription();
        return new ProcessOutputListener(stdoutFilename == null ? null : new File(rootDirectory, stdoutFilename), progressListener, getName() + ": ");
    }

    public boolean isCombineAllInputReads() {
        return combineAllInputReads;
    }

    public void setCombineAllInputReads(boolean combineAllInputReads) {
        this.combineAllInputReads = combineAllInputReads;
    }

    public boolean isReplaceSpacesWithUnderscores() {
        return replaceSpacesWithUnderscores;
    }

    public void setReplaceSpacesWithUnderscores(boolean replaceSpacesWithUnderscores) {
        this.replaceSpacesWithUnderscores = replaceSpacesWithUnderscores;
    }

    public boolean isUseWindowsLinuxSubsystem() {
        return useWindowsLinuxSubsystem;
    }

    public void setUseWindowsLinuxSubsystem(boolean useWindowsLinuxSubsystem) {
        this.useWindowsLinuxSubsystem = useWindowsLinuxSubsystem;
    }

    /**
     * True as soon as any document is an alignment or a list of alignments. An empty selection
     * gives false.
     */
    private static boolean containsAlignment(AnnotatedPluginDocument... selectedDocuments) {
        for (AnnotatedPluginDocument document : selectedDocuments) {
            if (SequenceAlignmentDocument.class.isAssignableFrom(document.getDocumentClass()) || SequenceAlignmentListDocument.class.isAssignableFrom(document.getDocumentClass())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only plain labels become selectable: not centered and without an icon. The gray note from
     * buildOptions qualifies, but the platform warning, which has an icon, does not.
     */
    private static void makeLabelsSelectable(Options options) {
        if (options != null) {
            for (Options.Option option : options.getOptions()) {
                if(option instanceof Options.LabelOption) {
                    Options.LabelOption labelOption = (Options.LabelOption)option;
                    boolean justLabel = !labelOption.isCenterText() && labelOption.getIcon() == null;
                    if(justLabel) {
                        labelOption.setSelectable(true);
                    }
                }
            }
            for (Options options1 : options.getChildOptions().values()) {
                // Recurses into child options, so labels inside the nested "options" group are
                // handled too.
                makeLabelsSelectable(options1); //might be nested
            }
        }
    }

    /**
     * Falls back to the name for an empty label; the XML constructor already applies the same
     * fallback when loading.
     */
    public String getMenuLabel() {
        return menuLabel.isEmpty() ? getName() : menuLabel;
    }

    public double getMenuPosition() {
        return menuPosition;
    }

    public void setMenuPosition(double menuPosition) {
        this.menuPosition = menuPosition;
    }

    public void setMenuLabel(String menuLabel) {
        this.menuLabel = menuLabel;
    }

    /**
     * Starts from a fresh copy, adds the optional note, then hides options. For example, with
     * optionAlphabets {"gapOpen": [PROTEIN]} and alphabet NUCLEOTIDE, "gapOpen" is hidden. Each
     * key in these maps must name an existing inner option, because getOption's result is used
     * without a check.
     */
    public WrapperPluginOptions buildOptions(Alphabet alphabet, String note) throws DocumentOperationException {
        WrapperPluginOptions options = createWrapperOptions();
        if (note != null) {
            options.beginAlignHorizontally();
            options.addLabel(note);
            options.endAlignHorizontally();
        }
        for (Map.Entry<String, List<Alphabet>> alphabetEntry : getOptionAlphabets().entrySet()) {
            // A null alphabet skips alphabet filtering, so every alphabet-restricted option stays
            // visible.
            if (alphabet != null && !alphabetEntry.getValue().contains(alphabet)) {
                options.getInnerOptions().getOption(alphabetEntry.getKey()).setVisible(false);
            }
        }
        for(Map.Entry<String, List<Utils.Platform>> platformEntry : getOptionPlatforms().entrySet()) {
            // Platform filtering always applies, using the platform this process is running on.
            if(!platformEntry.getValue().contains(Utils.getPlatform())) {
                options.getInnerOptions().getOption(platformEntry.getKey()).setVisible(false);
            }
        }
        makeLabelsSelectable(options);
        return options;
    }
}
