package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * A set of typed options (text, numbers, check boxes, choices, files...) with values and defaults, shown to the
 * user as a Swing panel. Options can enable or hide each other (dependents), can hold child option sets and
 * repeated groups ({@link MultipleOptions}), tell listeners when a value changes, and write their values (or
 * their whole definition) to and from XML and the user's preferences.
 * <p>
 * Options inside child options and repeated groups are named by path: "child.option" for an option of the child
 * options "child", and "group.2.option" for an option of the third value of the repeated group "group".
 */
public class Options {

    /** Client property of every option component: the option it shows. */
    public static final String ASSOCIATED_OPTION_PROPERTY = "AssociatedOption";

    private static final String LABEL_NAME_PREFIX = "label_";
    private static final String HELP_NAME_PREFIX = "help_";
    private static final int PREFERENCES_MAX_KEY = Preferences.MAX_KEY_LENGTH;
    private static final int PREFERENCES_MAX_NODE_NAME = Preferences.MAX_NAME_LENGTH;

    private final Class<?> preferencesClass;
    private final String preferencesName;

    private final List<Option> options = new ArrayList<>();
    private final Map<String, Option> optionsByName = new LinkedHashMap<>();
    /** What the panel shows, in order: Options, HorizontalGroups, ChildEntries, MultipleOptions and custom components. */
    private final List<Object> layout = new ArrayList<>();
    private HorizontalGroup currentGroup = null;
    private final LinkedHashMap<String, ChildEntry> childOptions = new LinkedHashMap<>();
    private final List<MultipleOptions> multipleOptions = new ArrayList<>();
    private PageChooserOption pageChooser = null;
    private final SimpleListenerManager changeListeners = new SimpleListenerManager();
    private final SimpleListener childChangeListener = this::fireChanged;
    private Icons icons = null;
    private boolean horizontallyCompact = false;
    private boolean verticallyCompact = false;
    private int generatedNameCount = 0;
    private JPanel panel = null;
    private JPanel advancedPanel = null;

    /**
     * Options whose preferences are stored under this class's name.
     */
    public Options() {
        this(null, null);
    }

    /**
     * @param preferencesClass the class the values are stored under in the user's preferences
     */
    public Options(Class<?> preferencesClass) {
        this(preferencesClass, null);
    }

    /**
     * @param preferencesClass the class the values are stored under in the user's preferences
     * @param preferencesName  distinguishes these options from other options stored under the same class
     */
    public Options(Class<?> preferencesClass, String preferencesName) {
        this.preferencesClass = preferencesClass == null ? getClass() : preferencesClass;
        this.preferencesName = preferencesName;
    }

    /**
     * Recreates options, with their values, from the XML written by {@link #toXML()}.
     */
    public Options(Element element) throws XMLSerializationException {
        Class<?> storedClass = getClass();
        String className = element.getAttributeValue("preferencesClass");
        if (className != null) {
            try {
                storedClass = Class.forName(className, false, getClass().getClassLoader());
            } catch (ClassNotFoundException e) {
                storedClass = getClass();
            }
        }
        this.preferencesClass = storedClass;
        this.preferencesName = element.getAttributeValue("preferencesName");
        String pageChooserValue = null;
        for (Element itemElement : children(element)) {
            if (itemElement.getName().equals("pageChooser")) {
                PageChooserOption chooser = new PageChooserOption(itemElement);
                pageChooserValue = itemElement.getChildText("value");
                pageChooser = chooser;
                addCustomOption(chooser);
            } else {
                readLayoutItem(itemElement, null);
            }
        }
        if (pageChooser != null) {
            pageChooser.updatePossibleValues();
            if (pageChooserValue != null) {
                try {
                    pageChooser.setValueFromString(pageChooserValue);
                } catch (IllegalArgumentException e) {
                    // the chosen page no longer exists: the first page stays chosen
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Element> children(Element element) {
        return new ArrayList<>((List<Element>) element.getChildren());
    }

    private void readLayoutItem(Element itemElement, HorizontalGroup group) throws XMLSerializationException {
        switch (itemElement.getName()) {
            case "option": {
                Option option = Option.fromXML(itemElement);
                if (group != null) {
                    addToGroup(option, group);
                } else {
                    addCustomOption(option);
                }
                break;
            }
            case "group": {
                HorizontalGroup newGroup = new HorizontalGroup(itemElement.getAttributeValue("label"),
                        Boolean.parseBoolean(itemElement.getAttributeValue("fill")));
                layout.add(newGroup);
                for (Element child : children(itemElement)) {
                    readLayoutItem(child, newGroup);
                }
                break;
            }
            case "childOptions": {
                Element optionsElement = itemElement.getChild("options");
                Options child = fromXML(optionsElement);
                addChildOptions(itemElement.getAttributeValue("name"), itemElement.getAttributeValue("label"),
                        itemElement.getAttributeValue("description"), child);
                break;
            }
            case "multipleOptions": {
                Options master = fromXML(itemElement.getChild("master").getChild("options"));
                MultipleOptions multiple = new MultipleOptions(itemElement.getAttributeValue("name"), master,
                        Boolean.parseBoolean(itemElement.getAttributeValue("allowNoValues")), false);
                for (Element valueElement : children(itemElement)) {
                    if (valueElement.getName().equals("value")) {
                        multiple.addValueFrom(fromXML(valueElement.getChild("options")));
                    }
                }
                addMultipleOptionsInternal(multiple);
                break;
            }
            default:
                // other elements (for example ones a subclass adds to its XML) are read by that subclass
                break;
        }
    }

    /**
     * Recreates options of the class recorded in the XML, through its constructor taking an Element (else as
     * plain Options).
     */
    static Options fromXML(Element optionsElement) throws XMLSerializationException {
        String className = optionsElement.getAttributeValue("class");
        if (className != null && !className.equals(Options.class.getName())) {
            try {
                Class<?> optionsClass = Class.forName(className, true, Options.class.getClassLoader());
                if (Options.class.isAssignableFrom(optionsClass)) {
                    Constructor<?> constructor = optionsClass.getDeclaredConstructor(Element.class);
                    constructor.setAccessible(true);
                    return (Options) constructor.newInstance(optionsElement);
                }
            } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException e) {
                // recreated as plain Options below
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof XMLSerializationException) {
                    throw (XMLSerializationException) e.getCause();
                }
                throw new XMLSerializationException("Couldn't recreate " + className, e.getCause());
            }
        }
        return new Options(optionsElement);
    }

    /**
     * @return the whole definition of these options (every option with its settings and value, child options
     * and repeated groups), which {@link #Options(Element)} reads back
     */
    public Element toXML() {
        Element root = new Element("options");
        root.setAttribute("class", getClass().getName());
        root.setAttribute("preferencesClass", preferencesClass.getName());
        if (preferencesName != null) {
            root.setAttribute("preferencesName", preferencesName);
        }
        for (Object item : layout) {
            if (item instanceof PageChooserOption) {
                root.addContent(((Option) item).toXML().setName("pageChooser"));
            } else if (item instanceof Option) {
                root.addContent(((Option) item).toXML());
            } else if (item instanceof HorizontalGroup) {
                HorizontalGroup group = (HorizontalGroup) item;
                Element groupElement = new Element("group");
                if (group.label != null) {
                    groupElement.setAttribute("label", group.label);
                }
                groupElement.setAttribute("fill", Boolean.toString(group.fillHorizontalSpace));
                for (Object member : group.items) {
                    if (member instanceof Option) {
                        groupElement.addContent(((Option) member).toXML());
                    }
                }
                root.addContent(groupElement);
            } else if (item instanceof ChildEntry) {
                ChildEntry entry = (ChildEntry) item;
                Element childElement = new Element("childOptions");
                childElement.setAttribute("name", entry.name);
                childElement.setAttribute("label", entry.label == null ? "" : entry.label);
                childElement.setAttribute("description", entry.description == null ? "" : entry.description);
                childElement.addContent(entry.options.toXML());
                root.addContent(childElement);
            } else if (item instanceof MultipleOptions) {
                MultipleOptions multiple = (MultipleOptions) item;
                Element multipleElement = new Element("multipleOptions");
                multipleElement.setAttribute("name", multiple.name);
                multipleElement.setAttribute("allowNoValues", Boolean.toString(multiple.allowNoValues));
                multipleElement.addContent(new Element("master").addContent(multiple.master.toXML()));
                for (Options value : multiple.values) {
                    multipleElement.addContent(new Element("value").addContent(value.toXML()));
                }
                root.addContent(multipleElement);
            }
        }
        return root;
    }

    // ---------------------------------------------------------------- adding options

    /**
     * Adds an option made elsewhere (any subclass of {@link Option}).
     *
     * @return the option
     */
    public <T extends Option> T addCustomOption(T option) {
        if (currentGroup != null) {
            return addToGroup(option, currentGroup);
        }
        register(option);
        layout.add(option);
        return option;
    }

    private <T extends Option> T addToGroup(T option, HorizontalGroup group) {
        register(option);
        group.items.add(option);
        return option;
    }

    private void register(Option option) {
        String name = option.getName();
        if (optionsByName.containsKey(name)) {
            throw new IllegalArgumentException("There is already an option called " + name);
        }
        option.parentOptions = this;
        options.add(option);
        optionsByName.put(name, option);
        option.addChangeListener(childChangeListener);
        panel = null;
        advancedPanel = null;
    }

    private String generateName(String prefix) {
        String name;
        do {
            name = prefix + (generatedNameCount++);
        } while (optionsByName.containsKey(name));
        return name;
    }

    public BooleanOption addBooleanOption(String name, String label, Boolean defaultValue) {
        return addCustomOption(new BooleanOption(name, label, defaultValue));
    }

    public StringOption addStringOption(String name, String label, String defaultValue) {
        return addCustomOption(new StringOption(name, label, defaultValue));
    }

    /**
     * @param description shown as the option's tool tip
     */
    public StringOption addStringOption(String name, String label, String defaultValue, String description) {
        StringOption option = addCustomOption(new StringOption(name, label, defaultValue));
        option.setDescription(description);
        return option;
    }

    /**
     * @param numberOfRows the height of the text area in lines
     * @param spanning     true to show the text area across the whole width, with its label above it
     */
    public MultipleLineStringOption addMultipleLineStringOption(String name, String label, String defaultValue, int numberOfRows, boolean spanning) {
        MultipleLineStringOption option = addCustomOption(new MultipleLineStringOption(name, label, defaultValue, numberOfRows));
        option.setSpanningComponent(spanning);
        return option;
    }

    /**
     * An integer option allowing any int.
     */
    public IntegerOption addIntegerOption(String name, String label, int defaultValue) {
        return addIntegerOption(name, label, defaultValue, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public IntegerOption addIntegerOption(String name, String label, int defaultValue, int minimum, int maximum) {
        return addCustomOption(new IntegerOption(name, label, defaultValue, minimum, maximum));
    }

    /**
     * A decimal option allowing any double.
     */
    public DoubleOption addDoubleOption(String name, String label, double defaultValue) {
        return addDoubleOption(name, label, defaultValue, -Double.MAX_VALUE, Double.MAX_VALUE);
    }

    public DoubleOption addDoubleOption(String name, String label, Double defaultValue, double minimum, double maximum) {
        return addCustomOption(new DoubleOption(name, label, defaultValue, minimum, maximum));
    }

    public <V extends OptionValue> ComboBoxOption<V> addComboBoxOption(String name, String label, List<? extends V> possibleValues, V defaultValue) {
        return addCustomOption(new ComboBoxOption<V>(name, label, possibleValues, defaultValue));
    }

    public <V extends OptionValue> ComboBoxOption<V> addComboBoxOption(String name, String label, V[] possibleValues, V defaultValue) {
        return addComboBoxOption(name, label, Arrays.asList(possibleValues), defaultValue);
    }

    public <V extends OptionValue> RadioOption<V> addRadioOption(String name, String label, List<? extends V> possibleValues, V defaultValue, Alignment alignment) {
        return addCustomOption(new RadioOption<V>(name, label, possibleValues, defaultValue, alignment));
    }

    public <V extends OptionValue> RadioOption<V> addRadioOption(String name, String label, V[] possibleValues, V defaultValue, Alignment alignment) {
        return addRadioOption(name, label, Arrays.asList(possibleValues), defaultValue, alignment);
    }

    public FileSelectionOption addFileSelectionOption(String name, String label, String defaultValue) {
        return addCustomOption(new FileSelectionOption(name, label, defaultValue));
    }

    /**
     * @param extensions the file extensions offered in the file chooser; empty for any file
     * @param buttonText the text of the button that opens the file chooser
     */
    public FileSelectionOption addFileSelectionOption(String name, String label, String defaultValue, String[] extensions, String buttonText) {
        FileSelectionOption option = addCustomOption(new FileSelectionOption(name, label, defaultValue));
        option.setExtensions(extensions);
        option.setButtonText(buttonText);
        return option;
    }

    /**
     * A file option for a program to run: only files can be chosen, and the value must be an executable file.
     */
    public FileSelectionOption addExecutableFileSelectionOption(String name, String label, String defaultValue) {
        FileSelectionOption option = addCustomOption(new FileSelectionOption(name, label, defaultValue));
        option.setSelectionType(JFileChooser.FILES_ONLY);
        option.setMustBeExecutable(true);
        return option;
    }

    /**
     * @param buttonText the text shown on the button; the button does whatever its action listeners do
     */
    public ButtonOption addButtonOption(String name, String label, String buttonText) {
        return addCustomOption(new ButtonOption(name, label, buttonText));
    }

    /**
     * Adds a choice of database folder, shown as a tree of the writable databases and their folders; see
     * {@link WritableDatabaseServiceOption#WritableDatabaseServiceOption} for the parameters.
     */
    public WritableDatabaseServiceOption addServiceOption(String name, String label, WritableDatabaseService defaultValue,
                                                          java.util.function.Predicate<GeneiousService> canSelect, boolean labelAbove,
                                                          boolean includeSubfolders, boolean includeReadOnlyFolders,
                                                          List<? extends WritableDatabaseService> additionalRoots, List<String> excludedServiceIds) {
        return addCustomOption(new WritableDatabaseServiceOption(name, label, defaultValue, canSelect, labelAbove,
                includeSubfolders, includeReadOnlyFolders, additionalRoots, excludedServiceIds));
    }

    /**
     * Adds a small button that shows help text in a dialog.
     *
     * @param title shown as the dialog's title
     * @param help  the help, which may be HTML
     * @return the button's option
     */
    public ButtonOption addHelpButtonOption(String title, String help) {
        ButtonOption option = addCustomOption(new ButtonOption(generateName(HELP_NAME_PREFIX), "", "?"));
        option.setDescription(title);
        option.setRestorePreferenceApplies(false);
        option.addActionListener(e -> JOptionPane.showMessageDialog(option.hasComponentBeenCreated() ? option.getComponent() : null,
                help.startsWith("<html>") ? help : "<html>" + help + "</html>", title, JOptionPane.INFORMATION_MESSAGE));
        return option;
    }

    /**
     * Same as {@link #addHelpButtonOption(String, String)}.
     */
    public void addHelpButton(String title, String help) {
        addHelpButtonOption(title, help);
    }

    /**
     * Adds text shown across the width of the options.
     *
     * @return the label's option, whose value is the text
     */
    public LabelOption addLabel(String text) {
        return addLabel(text, false, false);
    }

    /**
     * @param centerText true to centre the text
     * @param selectable true to let the user select and copy the text
     */
    public LabelOption addLabel(String text, boolean centerText, boolean selectable) {
        LabelOption option = new LabelOption(generateName(LABEL_NAME_PREFIX), text);
        option.setCenterText(centerText);
        option.setSelectable(selectable);
        return addCustomOption(option);
    }

    /**
     * Adds text with an icon before it.
     */
    public LabelOption addLabelWithIcon(String text, Icons icons) {
        LabelOption option = addLabel(text);
        if (icons != null) {
            option.setIcon(icons.getIcon16());
        }
        return option;
    }

    /**
     * Adds a component that isn't an option, made when the panel is built.
     */
    public void addCustomComponent(Supplier<? extends JComponent> componentFactory) {
        CustomComponent custom = new CustomComponent(componentFactory);
        if (currentGroup != null) {
            currentGroup.items.add(custom);
        } else {
            layout.add(custom);
        }
        panel = null;
    }

    /**
     * Options added until {@link #endAlignHorizontally()} are shown on one row.
     */
    public void beginAlignHorizontally() {
        beginAlignHorizontally(null, false);
    }

    /**
     * @param label               shown before the row, in the label column, or null for none
     * @param fillHorizontalSpace true to stretch the row's components across the available width
     */
    public void beginAlignHorizontally(String label, boolean fillHorizontalSpace) {
        if (currentGroup != null) {
            throw new IllegalStateException("beginAlignHorizontally called twice without endAlignHorizontally");
        }
        currentGroup = new HorizontalGroup(label, fillHorizontalSpace);
        layout.add(currentGroup);
    }

    public void endAlignHorizontally() {
        if (currentGroup == null) {
            throw new IllegalStateException("endAlignHorizontally called without beginAlignHorizontally");
        }
        currentGroup = null;
    }

    /**
     * Moves the row holding the option (a whole horizontally aligned row if it is in one) to the top.
     */
    public void moveOptionToTop(String name) {
        Option option = optionsByName.get(name);
        if (option == null) {
            throw new IllegalArgumentException("No option called " + name);
        }
        for (Object item : layout) {
            if (item == option || (item instanceof HorizontalGroup && ((HorizontalGroup) item).items.contains(option))) {
                layout.remove(item);
                layout.add(0, item);
                panel = null;
                return;
            }
        }
    }

    /**
     * Adds a set of options shown as a section of these options.
     *
     * @param label       the section's title; empty for none
     * @param description describes the section (shown as its tool tip)
     * @return the child options
     */
    public <T extends Options> T addChildOptions(String name, String label, String description, T child) {
        if (childOptions.containsKey(name)) {
            throw new IllegalArgumentException("There are already child options called " + name);
        }
        ChildEntry entry = new ChildEntry(name, label, description, child);
        childOptions.put(name, entry);
        layout.add(entry);
        child.addChangeListener(childChangeListener);
        if (pageChooser != null) {
            pageChooser.updatePossibleValues();
        }
        panel = null;
        return child;
    }

    /**
     * Adds new, empty child options stored under the same class as these.
     */
    public Options addChildOptions(String name, String label, String description) {
        return addChildOptions(name, label, description, new Options(preferencesClass, preferencesName));
    }

    /**
     * @return the child options by name, in the order they were added
     */
    public Map<String, Options> getChildOptions() {
        Map<String, Options> result = new LinkedHashMap<>();
        for (Map.Entry<String, ChildEntry> entry : childOptions.entrySet()) {
            result.put(entry.getKey(), entry.getValue().options);
        }
        return result;
    }

    /**
     * Adds a chooser that shows one of the child options at a time; its value is the name of the child options
     * shown. Child options added later are offered too.
     *
     * @param disabledChildOptions names of child options that are offered but whose options are disabled
     * @param type                 how the choice is shown
     * @param rememberChoice       false to leave the choice out of {@link #savePreferences()}/{@link #restorePreferences()}
     * @return the chooser's option
     */
    public Option<OptionValue, JComponent> addChildOptionsPageChooser(String name, String label, Collection<String> disabledChildOptions,
                                                                       PageChooserType type, boolean rememberChoice) {
        if (pageChooser != null) {
            throw new IllegalStateException("These options already have a page chooser");
        }
        PageChooserOption chooser = new PageChooserOption(name, label, new ArrayList<>(disabledChildOptions), type);
        chooser.setRestorePreferenceApplies(rememberChoice);
        pageChooser = chooser;
        chooser.updatePossibleValues();
        return addCustomOption(chooser);
    }

    /**
     * @return the option added by {@link #addChildOptionsPageChooser}, or null
     */
    protected Option<OptionValue, JComponent> getChildOptionsPageChooser() {
        return pageChooser;
    }

    /**
     * Adds a repeated group: the user can add and remove copies of the template options.
     *
     * @param template      the options each copy is made from (through their XML, see {@link #toXML()})
     * @param allowNoValues true to let the user remove the last copy
     * @return the group, holding one copy to start with
     */
    public MultipleOptions addMultipleOptions(String name, Options template, boolean allowNoValues) {
        MultipleOptions multiple = new MultipleOptions(name, template, allowNoValues, true);
        addMultipleOptionsInternal(multiple);
        return multiple;
    }

    private void addMultipleOptionsInternal(MultipleOptions multiple) {
        for (MultipleOptions existing : multipleOptions) {
            if (existing.name.equals(multiple.name)) {
                throw new IllegalArgumentException("There are already multiple options called " + multiple.name);
            }
        }
        multipleOptions.add(multiple);
        layout.add(multiple);
        multiple.parent = this;
        multiple.addChangeListener(childChangeListener);
        panel = null;
    }

    public List<MultipleOptions> getMultipleOptions() {
        return Collections.unmodifiableList(multipleOptions);
    }

    /**
     * @return the repeated group of that name (not looking in child options), or null
     */
    public MultipleOptions getMultipleOptions(String name) {
        for (MultipleOptions multiple : multipleOptions) {
            if (multiple.name.equals(name)) {
                return multiple;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- values

    /**
     * @return the options added directly to these options, in order (not those of child options)
     */
    public List<Option> getOptions() {
        return Collections.unmodifiableList(options);
    }

    /**
     * @param name an option name, or a path into child options and repeated groups (see the class comment)
     * @return the option, or null if there is none
     */
    public Option getOption(String name) {
        return findOption(name, false);
    }

    private Option findOption(String name, boolean addMissingGroupValues) {
        Option option = optionsByName.get(name);
        if (option != null) {
            return option;
        }
        int dot = name.indexOf('.');
        while (dot > 0) {
            String first = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            ChildEntry child = childOptions.get(first);
            if (child != null) {
                Option found = child.options.findOption(rest, addMissingGroupValues);
                if (found != null) {
                    return found;
                }
            }
            MultipleOptions multiple = getMultipleOptions(first);
            if (multiple != null) {
                int nextDot = rest.indexOf('.');
                if (nextDot > 0) {
                    try {
                        int index = Integer.parseInt(rest.substring(0, nextDot));
                        while (addMissingGroupValues && multiple.values.size() <= index) {
                            multiple.addValue(false);
                        }
                        if (index >= 0 && index < multiple.values.size()) {
                            Option found = multiple.values.get(index).findOption(rest.substring(nextDot + 1), addMissingGroupValues);
                            if (found != null) {
                                return found;
                            }
                        }
                    } catch (NumberFormatException e) {
                        // not an index: the name doesn't refer to a value of this group
                    }
                }
            }
            dot = name.indexOf('.', dot + 1);
        }
        return null;
    }

    private Option requireOption(String name) {
        Option option = findOption(name, true);
        if (option == null) {
            throw new IllegalArgumentException("No option called " + name);
        }
        return option;
    }

    /**
     * @return the option's value, or null if there is no such option
     */
    public Object getValue(String name) {
        Option option = getOption(name);
        return option == null ? null : option.getValue();
    }

    /**
     * @return the option's value as text (as {@link Option#getValueAsString()}), or null if there is no such option
     */
    public String getValueAsString(String name) {
        Option option = getOption(name);
        return option == null ? null : option.getValueAsString();
    }

    /**
     * Sets an option's value. Text is converted for options whose values aren't text. A path into a repeated
     * group adds values to the group as needed.
     */
    @SuppressWarnings("unchecked")
    public void setValue(String name, Object value) {
        Option option = requireOption(name);
        if (value instanceof String && !(option.getValue() instanceof String)) {
            option.setValueFromString((String) value);
        } else {
            option.setValue(value);
        }
    }

    /**
     * Sets an option's value from text (as {@link Option#setValueFromString(String)}).
     */
    public void setStringValue(String name, String value) {
        requireOption(name).setValueFromString(value);
    }

    /**
     * @return the values of all options, child options and repeated groups as XML, readable by {@link #valuesFromXML(Element)}
     */
    public Element valuesToXML(String elementName) {
        Element root = new Element(elementName);
        for (Option option : options) {
            if (option.hasValue()) {
                root.addContent(new Element("option").setAttribute("name", option.getName()).setText(option.getValueAsString()));
            }
        }
        for (ChildEntry child : childOptions.values()) {
            root.addContent(child.options.valuesToXML("childOption").setAttribute("name", child.name));
        }
        for (MultipleOptions multiple : multipleOptions) {
            Element multipleElement = new Element("multipleOptions").setAttribute("name", multiple.name);
            for (Options value : multiple.values) {
                multipleElement.addContent(value.valuesToXML("value"));
            }
            root.addContent(multipleElement);
        }
        return root;
    }

    /**
     * Sets values from XML written by {@link #valuesToXML(String)}. Values of options that no longer exist, or
     * that aren't valid any more, are ignored.
     */
    public void valuesFromXML(Element element) {
        for (Element child : children(element)) {
            String name = child.getAttributeValue("name");
            if (name == null) {
                continue;
            }
            switch (child.getName()) {
                case "option": {
                    Option option = optionsByName.get(name);
                    if (option != null && option.hasValue()) {
                        try {
                            option.setValueFromString(child.getText());
                        } catch (IllegalArgumentException e) {
                            // a stored value that is no longer valid leaves the current value
                        }
                    }
                    break;
                }
                case "childOption": {
                    ChildEntry entry = childOptions.get(name);
                    if (entry != null) {
                        entry.options.valuesFromXML(child);
                    }
                    break;
                }
                case "multipleOptions": {
                    MultipleOptions multiple = getMultipleOptions(name);
                    if (multiple != null) {
                        List<Element> valueElements = children(child);
                        while (multiple.values.size() > valueElements.size() && (multiple.allowNoValues || multiple.values.size() > 1)) {
                            multiple.removeValue(multiple.values.get(multiple.values.size() - 1));
                        }
                        for (int i = 0; i < valueElements.size(); i++) {
                            if (multiple.values.size() <= i) {
                                multiple.addValue(false);
                            }
                            multiple.values.get(i).valuesFromXML(valueElements.get(i));
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    // ---------------------------------------------------------------- preferences

    private Preferences getPreferenceNode() {
        String nodeName = preferencesClass.getName() + (preferencesName == null ? "" : "_" + preferencesName);
        return Preferences.userNodeForPackage(Options.class).node("options").node(shorten(nodeName.replace('/', '_'), PREFERENCES_MAX_NODE_NAME));
    }

    private static String shorten(String key, int maxLength) {
        if (key.length() <= maxLength) {
            return key;
        }
        String hash = Integer.toHexString(key.hashCode());
        return key.substring(0, maxLength - hash.length() - 1) + "#" + hash;
    }

    /**
     * Stores the current values in the user's preferences (except those of options told not to be restored).
     */
    public void savePreferences() {
        Preferences node = getPreferenceNode();
        Map<String, String> values = new LinkedHashMap<>();
        collectPreferenceValues("", values);
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String value = entry.getValue();
            if (value.length() > Preferences.MAX_VALUE_LENGTH) {
                continue;
            }
            node.put(shorten(entry.getKey(), PREFERENCES_MAX_KEY), value);
        }
    }

    private void collectPreferenceValues(String prefix, Map<String, String> values) {
        for (Option option : options) {
            if (option.hasValue() && option.isRestorePreferenceApplies()) {
                values.put(prefix + option.getName(), option.getValueAsString());
            }
        }
        for (ChildEntry child : childOptions.values()) {
            child.options.collectPreferenceValues(prefix + child.name + ".", values);
        }
        for (MultipleOptions multiple : multipleOptions) {
            values.put(prefix + multiple.name + ".count", Integer.toString(multiple.values.size()));
            for (int i = 0; i < multiple.values.size(); i++) {
                multiple.values.get(i).collectPreferenceValues(prefix + multiple.name + "." + i + ".", values);
            }
        }
    }

    /**
     * Sets the values stored by {@link #savePreferences()}; values not stored, or no longer valid, are left.
     */
    public void restorePreferences() {
        restorePreferenceValues("", getPreferenceNode());
    }

    private void restorePreferenceValues(String prefix, Preferences node) {
        for (Option option : options) {
            if (!option.hasValue() || !option.isRestorePreferenceApplies()) {
                continue;
            }
            String stored = node.get(shorten(prefix + option.getName(), PREFERENCES_MAX_KEY), null);
            if (stored != null) {
                try {
                    option.setValueFromString(stored);
                } catch (IllegalArgumentException e) {
                    // a stored value that is no longer valid leaves the current value
                }
            }
        }
        for (ChildEntry child : childOptions.values()) {
            child.options.restorePreferenceValues(prefix + child.name + ".", node);
        }
        for (MultipleOptions multiple : multipleOptions) {
            String count = node.get(shorten(prefix + multiple.name + ".count", PREFERENCES_MAX_KEY), null);
            if (count == null) {
                continue;
            }
            int size;
            try {
                size = Integer.parseInt(count);
            } catch (NumberFormatException e) {
                continue;
            }
            while (multiple.values.size() > size && (multiple.allowNoValues || multiple.values.size() > 1)) {
                multiple.removeValue(multiple.values.get(multiple.values.size() - 1));
            }
            while (multiple.values.size() < size) {
                multiple.addValue(false);
            }
            for (int i = 0; i < multiple.values.size(); i++) {
                multiple.values.get(i).restorePreferenceValues(prefix + multiple.name + "." + i + ".", node);
            }
        }
    }

    // ---------------------------------------------------------------- state

    /**
     * @param listener told whenever a value of these options (or of their child options or repeated groups) changes
     */
    public void addChangeListener(SimpleListener listener) {
        changeListeners.add(listener);
    }

    public void removeChangeListener(SimpleListener listener) {
        changeListeners.remove(listener);
    }

    private void fireChanged() {
        changeListeners.fire();
    }

    /**
     * Enables or disables every option, including those of child options and repeated groups.
     */
    public void setEnabled(boolean enabled) {
        setDisabledBy(this, !enabled);
    }

    void setDisabledBy(Object controller, boolean disabled) {
        for (Option option : options) {
            option.setDisabledBy(controller, disabled);
        }
        for (ChildEntry child : childOptions.values()) {
            child.options.setDisabledBy(controller, disabled);
        }
        for (MultipleOptions multiple : multipleOptions) {
            multiple.setDisabledBy(controller, disabled);
        }
    }

    void setHiddenBy(Object controller, boolean hidden) {
        for (Option option : options) {
            option.setHiddenBy(controller, hidden);
        }
        for (ChildEntry child : childOptions.values()) {
            child.options.setHiddenBy(controller, hidden);
        }
    }

    public Icons getIcons() {
        return icons;
    }

    /**
     * @param icons shown for these options, for example on the page chooser button of child options
     */
    public void setIcons(Icons icons) {
        this.icons = icons;
    }

    /**
     * @param compact true to lay options out without stretching them across the available width
     */
    public void setHorizontallyCompact(boolean compact) {
        this.horizontallyCompact = compact;
        panel = null;
    }

    /**
     * @param compact true to leave no extra space between rows
     */
    public void setVerticallyCompact(boolean compact) {
        this.verticallyCompact = compact;
        panel = null;
    }

    /**
     * @return true if any option (of these options or their child options) is advanced
     */
    public boolean hasAdvancedOptions() {
        for (Option option : options) {
            if (option.isAdvanced()) {
                return true;
            }
        }
        for (ChildEntry child : childOptions.values()) {
            if (child.options.hasAdvancedOptions()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return null if every visible, enabled option has a valid value, else a message saying what is wrong
     */
    public String verifyOptionsAreValid() {
        for (Option option : options) {
            if (option.isVisible() && option.isEnabled()) {
                String problem = option.verifyValue();
                if (problem != null) {
                    return problem;
                }
            }
        }
        for (ChildEntry child : childOptions.values()) {
            if (pageChooser != null && !child.name.equals(pageChooser.getValueAsString())) {
                continue;
            }
            String problem = child.options.verifyOptionsAreValid();
            if (problem != null) {
                return problem;
            }
        }
        for (MultipleOptions multiple : multipleOptions) {
            for (Options value : multiple.values) {
                String problem = value.verifyOptionsAreValid();
                if (problem != null) {
                    return problem;
                }
            }
        }
        return null;
    }

    /**
     * @return true if the values are good enough to go ahead with (by default: {@link #verifyOptionsAreValid()} finds nothing wrong)
     */
    public boolean areValuesGoodEnoughToContinue() {
        return verifyOptionsAreValid() == null;
    }

    // ---------------------------------------------------------------- panels

    /**
     * @return the panel showing the options that aren't advanced (made once, by {@link #createPanel()})
     */
    public JPanel getPanel() {
        if (panel == null) {
            panel = createPanel();
        }
        return panel;
    }

    /**
     * @return a panel showing the advanced options, or null if there are none
     */
    public JPanel getAdvancedPanel() {
        if (!hasAdvancedOptions()) {
            return null;
        }
        if (advancedPanel == null) {
            advancedPanel = buildPanel(true);
        }
        return advancedPanel;
    }

    /**
     * @return the buttons and title of the dialog {@code Dialogs.showOptionsDialog} shows these options in, or null
     * for OK and Cancel under the caller's title
     */
    public com.nordedex.geneious.publicapi.components.Dialogs.DialogOptions getDialogOptions() {
        return null;
    }

    /**
     * Builds the panel returned by {@link #getPanel()}; subclasses may lay their options out differently.
     */
    protected JPanel createPanel() {
        return buildPanel(false);
    }

    private JPanel buildPanel(boolean advanced) {
        JPanel result = new JPanel(new GridBagLayout());
        result.setOpaque(false);
        int row = 0;
        int gap = verticallyCompact ? 0 : 2;
        Set<Option> shownByRadioOptions = new HashSet<>();
        for (Option option : options) {
            if (option instanceof RadioOption) {
                shownByRadioOptions.addAll(((RadioOption<?>) option).getDependentsShownWithin());
            }
        }
        for (Object item : layout) {
            if (item instanceof Option) {
                Option option = (Option) item;
                if (option.isHidden() || option.isAdvanced() != advanced || shownByRadioOptions.contains(option)) {
                    continue;
                }
                if (option instanceof PageChooserOption) {
                    row = addPageChooser(result, (PageChooserOption) option, row, gap);
                } else {
                    row = addOptionRow(result, option, row, gap);
                }
            } else if (item instanceof HorizontalGroup) {
                row = addGroupRow(result, (HorizontalGroup) item, row, gap, advanced, shownByRadioOptions);
            } else if (advanced) {
                if (item instanceof ChildEntry) {
                    ChildEntry entry = (ChildEntry) item;
                    JPanel childAdvanced = entry.options.getAdvancedPanel();
                    if (childAdvanced != null) {
                        row = addSpanning(result, titled(childAdvanced, entry.label, entry.description), row, gap, true);
                    }
                }
            } else if (item instanceof ChildEntry) {
                if (pageChooser == null) {
                    ChildEntry entry = (ChildEntry) item;
                    row = addSpanning(result, titled(entry.options.getPanel(), entry.label, entry.description), row, gap, true);
                }
            } else if (item instanceof MultipleOptions) {
                row = addSpanning(result, ((MultipleOptions) item).getComponent(), row, gap, true);
            } else if (item instanceof CustomComponent) {
                row = addSpanning(result, ((CustomComponent) item).factory.get(), row, gap, false);
            }
        }
        if (!horizontallyCompact) {
            GridBagConstraints filler = new GridBagConstraints();
            filler.gridx = 0;
            filler.gridy = row;
            filler.gridwidth = 2;
            filler.weightx = 1;
            filler.fill = GridBagConstraints.HORIZONTAL;
            result.add(Box.createHorizontalStrut(0), filler);
        }
        return result;
    }

    private static JComponent titled(JComponent component, String title, String description) {
        JPanel section = new JPanel(new BorderLayout());
        section.setOpaque(false);
        if (title != null && !title.isEmpty()) {
            section.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), title, TitledBorder.LEADING, TitledBorder.TOP));
        }
        if (description != null && !description.isEmpty()) {
            section.setToolTipText(description);
        }
        section.add(component, BorderLayout.CENTER);
        return section;
    }

    private int addSpanning(JPanel target, JComponent component, int row, int gap, boolean fill) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = row;
        constraints.gridwidth = 2;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = fill || !horizontallyCompact ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        constraints.weightx = fill ? 1 : 0;
        constraints.insets = new Insets(gap, 0, gap, 0);
        target.add(component, constraints);
        return row + 1;
    }

    private int addOptionRow(JPanel target, Option option, int row, int gap) {
        JComponent component = option.getComponent();
        String label = option.getLabel();
        boolean spanning = option.isSpanningComponent() || option instanceof BooleanOption || option instanceof LabelOption
                || label == null || label.isEmpty();
        if (spanning) {
            if (option instanceof MultipleLineStringOption && label != null && !label.isEmpty()) {
                JLabel labelComponent = option.createLabelComponent();
                row = addSpanning(target, labelComponent, row, gap, false);
            }
            return addSpanning(target, component, row, gap, option.isFillHorizontalSpace() || option instanceof LabelOption);
        }
        GridBagConstraints labelConstraints = new GridBagConstraints();
        labelConstraints.gridx = 0;
        labelConstraints.gridy = row;
        labelConstraints.anchor = GridBagConstraints.WEST;
        labelConstraints.insets = new Insets(gap, 0, gap, 5);
        target.add(option.createLabelComponent(), labelConstraints);

        GridBagConstraints componentConstraints = new GridBagConstraints();
        componentConstraints.gridx = 1;
        componentConstraints.gridy = row;
        componentConstraints.anchor = GridBagConstraints.WEST;
        componentConstraints.weightx = 1;
        componentConstraints.fill = option.isFillHorizontalSpace() ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        componentConstraints.insets = new Insets(gap, 0, gap, 0);
        target.add(component, componentConstraints);
        return row + 1;
    }

    private int addGroupRow(JPanel target, HorizontalGroup group, int row, int gap, boolean advanced, Set<Option> shownByRadioOptions) {
        JPanel rowPanel = new JPanel();
        rowPanel.setOpaque(false);
        rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.X_AXIS));
        boolean any = false;
        for (Object member : group.items) {
            if (member instanceof Option) {
                Option option = (Option) member;
                if (option.isHidden() || option.isAdvanced() != advanced || shownByRadioOptions.contains(option)) {
                    continue;
                }
                if (any) {
                    rowPanel.add(Box.createHorizontalStrut(5));
                }
                String label = option.getLabel();
                if (label != null && !label.isEmpty() && !(option instanceof BooleanOption) && !(option instanceof LabelOption)) {
                    rowPanel.add(option.createLabelComponent());
                    rowPanel.add(Box.createHorizontalStrut(3));
                }
                JComponent component = option.getComponent();
                if (!option.isFillHorizontalSpace() && !group.fillHorizontalSpace) {
                    component.setMaximumSize(component.getPreferredSize());
                }
                rowPanel.add(component);
                any = true;
            } else if (member instanceof CustomComponent && !advanced) {
                if (any) {
                    rowPanel.add(Box.createHorizontalStrut(5));
                }
                rowPanel.add(((CustomComponent) member).factory.get());
                any = true;
            }
        }
        if (!any) {
            return row;
        }
        if (!group.fillHorizontalSpace) {
            rowPanel.add(Box.createHorizontalGlue());
        }
        if (group.label == null) {
            return addSpanning(target, rowPanel, row, gap, true);
        }
        GridBagConstraints labelConstraints = new GridBagConstraints();
        labelConstraints.gridx = 0;
        labelConstraints.gridy = row;
        labelConstraints.anchor = GridBagConstraints.WEST;
        labelConstraints.insets = new Insets(gap, 0, gap, 5);
        target.add(new JLabel(group.label), labelConstraints);
        GridBagConstraints rowConstraints = new GridBagConstraints();
        rowConstraints.gridx = 1;
        rowConstraints.gridy = row;
        rowConstraints.weightx = 1;
        rowConstraints.fill = GridBagConstraints.HORIZONTAL;
        rowConstraints.insets = new Insets(gap, 0, gap, 0);
        target.add(rowPanel, rowConstraints);
        return row + 1;
    }

    private int addPageChooser(JPanel target, PageChooserOption chooser, int row, int gap) {
        String label = chooser.getLabel();
        if (label != null && !label.isEmpty()) {
            row = addSpanning(target, chooser.createLabelComponent(), row, gap, false);
        }
        row = addSpanning(target, chooser.getComponent(), row, gap, false);
        CardLayout cards = new CardLayout();
        JPanel pages = new JPanel(cards);
        pages.setOpaque(false);
        for (ChildEntry entry : childOptions.values()) {
            pages.add(entry.options.getPanel(), entry.name);
        }
        cards.show(pages, chooser.getValueAsString());
        chooser.addChangeListener(() -> cards.show(pages, chooser.getValueAsString()));
        return addSpanning(target, pages, row, gap, true);
    }

    // ---------------------------------------------------------------- layout items

    private static final class HorizontalGroup {
        private final String label;
        private final boolean fillHorizontalSpace;
        private final List<Object> items = new ArrayList<>();

        private HorizontalGroup(String label, boolean fillHorizontalSpace) {
            this.label = label;
            this.fillHorizontalSpace = fillHorizontalSpace;
        }
    }

    private static final class ChildEntry {
        private final String name;
        private final String label;
        private final String description;
        private final Options options;

        private ChildEntry(String name, String label, String description, Options options) {
            this.name = name;
            this.label = label;
            this.description = description;
            this.options = options;
        }
    }

    private static final class CustomComponent {
        private final Supplier<? extends JComponent> factory;

        private CustomComponent(Supplier<? extends JComponent> factory) {
            this.factory = factory;
        }
    }

    /**
     * How options are laid out: one above another, or side by side.
     */
    public enum Alignment {
        VERTICAL_ALIGN,
        HORIZONTAL_ALIGN
    }

    /**
     * How a page chooser (see {@link #addChildOptionsPageChooser}) offers its pages.
     */
    public enum PageChooserType {
        /** a row of toggle buttons, one per page */
        BUTTONS
    }

    // ================================================================ option values

    /**
     * One of the values of a choice ({@link ComboBoxOption}, {@link RadioOption}): a name used in code and stored
     * values, a label shown to the user and an optional description. Values are equal when their names are.
     */
    public static class OptionValue {
        private final String name;
        private final String label;
        private final String description;
        private boolean enabled;

        public OptionValue(String name, String label) {
            this(name, label, null);
        }

        public OptionValue(String name, String label, String description) {
            this(name, label, description, true);
        }

        /**
         * @param enabled false to offer the value greyed out so it can't be chosen
         */
        public OptionValue(String name, String label, String description, boolean enabled) {
            this.name = name;
            this.label = label;
            this.description = description;
            this.enabled = enabled;
        }

        /**
         * Recreates a value from the XML written by {@link #toXML()}.
         */
        public OptionValue(Element element) throws XMLSerializationException {
            this.name = element.getAttributeValue("name");
            if (name == null) {
                throw new XMLSerializationException("An option value needs a name");
            }
            String storedLabel = element.getAttributeValue("label");
            this.label = storedLabel == null ? name : storedLabel;
            this.description = element.getAttributeValue("description");
            this.enabled = !"false".equals(element.getAttributeValue("enabled"));
        }

        public Element toXML() {
            Element element = new Element("optionValue");
            element.setAttribute("class", getClass().getName());
            element.setAttribute("name", name);
            element.setAttribute("label", label == null ? "" : label);
            if (description != null) {
                element.setAttribute("description", description);
            }
            element.setAttribute("enabled", Boolean.toString(enabled));
            return element;
        }

        static OptionValue fromXML(Element element) throws XMLSerializationException {
            String className = element.getAttributeValue("class");
            if (className != null && !className.equals(OptionValue.class.getName())) {
                try {
                    Class<?> valueClass = Class.forName(className, true, OptionValue.class.getClassLoader());
                    if (OptionValue.class.isAssignableFrom(valueClass)) {
                        Constructor<?> constructor = valueClass.getDeclaredConstructor(Element.class);
                        constructor.setAccessible(true);
                        return (OptionValue) constructor.newInstance(element);
                    }
                } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
                    // recreated as a plain OptionValue below
                }
            }
            return new OptionValue(element);
        }

        public String getName() {
            return name;
        }

        public String getLabel() {
            return label;
        }

        public String getDescription() {
            return description;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof OptionValue && Objects.equals(name, ((OptionValue) o).name);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(name);
        }

        /**
         * @return the label, as shown in lists
         */
        @Override
        public String toString() {
            return label;
        }
    }

    // ================================================================ options

    /**
     * One option: a named, labelled value of type V shown with a component of type C. Subclasses say how the
     * component is made and updated and how values are read from text.
     */
    public abstract static class Option<V, C extends JComponent> {
        private final String name;
        private String label;
        private V defaultValue;
        private V value;
        private V disabledValue;
        private boolean hasDisabledValue = false;
        private String description = null;
        private String help = null;
        private boolean advanced = false;
        private boolean enabled = true;
        private boolean visible = true;
        private boolean hidden = false;
        private boolean fillHorizontalSpace = false;
        private boolean spanningComponent = false;
        private int preferredWidth = -1;
        private boolean restorePreferenceApplies = true;
        private boolean restoreDefaultApplies = true;
        private final Set<Object> disabledBy = new HashSet<>();
        private final Set<Object> hiddenBy = new HashSet<>();
        private final List<Dependency> dependencies = new ArrayList<>();
        private final SimpleListenerManager changeListeners = new SimpleListenerManager();
        private final List<JComponent> labelComponents = new ArrayList<>();
        private C component = null;
        private boolean updatingComponent = false;
        private Options parentOptions = null;

        protected Option(String name, String label, V defaultValue) {
            this.name = name;
            this.label = label;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        /**
         * Reads the settings shared by all options from XML written by {@link #toXML()}; the values are set
         * once the option is made.
         */
        protected Option(Element element) throws XMLSerializationException {
            this(requiredAttribute(element, "name"), element.getAttributeValue("label"), null);
            description = element.getChildText("description");
            help = element.getChildText("help");
            advanced = Boolean.parseBoolean(element.getAttributeValue("advanced"));
            enabled = !"false".equals(element.getAttributeValue("enabled"));
            visible = !"false".equals(element.getAttributeValue("visible"));
            hidden = Boolean.parseBoolean(element.getAttributeValue("hidden"));
            fillHorizontalSpace = Boolean.parseBoolean(element.getAttributeValue("fillHorizontalSpace"));
            spanningComponent = Boolean.parseBoolean(element.getAttributeValue("spanning"));
            restorePreferenceApplies = !"false".equals(element.getAttributeValue("restorePreferenceApplies"));
            restoreDefaultApplies = !"false".equals(element.getAttributeValue("restoreDefaultApplies"));
            String width = element.getAttributeValue("preferredWidth");
            if (width != null) {
                try {
                    preferredWidth = Integer.parseInt(width);
                } catch (NumberFormatException e) {
                    throw new XMLSerializationException("Invalid preferred width " + width, e);
                }
            }
        }

        private static String requiredAttribute(Element element, String attribute) throws XMLSerializationException {
            String result = element.getAttributeValue(attribute);
            if (result == null) {
                throw new XMLSerializationException("Option element without " + attribute);
            }
            return result;
        }

        /**
         * @return this option's definition and value as XML; option classes with more settings add them in
         * {@link #addSettingsToXML(Element)}
         */
        public Element toXML() {
            Element element = new Element("option");
            element.setAttribute("class", getClass().getName());
            element.setAttribute("name", name);
            element.setAttribute("label", label == null ? "" : label);
            element.setAttribute("advanced", Boolean.toString(advanced));
            element.setAttribute("enabled", Boolean.toString(enabled));
            element.setAttribute("visible", Boolean.toString(visible));
            element.setAttribute("hidden", Boolean.toString(hidden));
            element.setAttribute("fillHorizontalSpace", Boolean.toString(fillHorizontalSpace));
            element.setAttribute("spanning", Boolean.toString(spanningComponent));
            element.setAttribute("restorePreferenceApplies", Boolean.toString(restorePreferenceApplies));
            element.setAttribute("restoreDefaultApplies", Boolean.toString(restoreDefaultApplies));
            if (preferredWidth >= 0) {
                element.setAttribute("preferredWidth", Integer.toString(preferredWidth));
            }
            if (description != null) {
                element.addContent(new Element("description").setText(description));
            }
            if (help != null) {
                element.addContent(new Element("help").setText(help));
            }
            addSettingsToXML(element);
            if (defaultValue != null) {
                element.addContent(new Element("defaultValue").setText(valueToString(defaultValue)));
            }
            if (value != null) {
                element.addContent(new Element("value").setText(valueToString(value)));
            }
            return element;
        }

        /**
         * Adds the settings particular to an option class to its XML; its constructor taking an Element reads
         * them back.
         */
        protected void addSettingsToXML(Element element) {
            // only options with settings of their own add anything
        }

        /**
         * Recreates an option of the class named in the XML through that class's constructor taking an Element.
         */
        static Option fromXML(Element element) throws XMLSerializationException {
            String className = element.getAttributeValue("class");
            Option option;
            try {
                Class<?> optionClass = Class.forName(className, true, Option.class.getClassLoader());
                Constructor<?> constructor = optionClass.getDeclaredConstructor(Element.class);
                constructor.setAccessible(true);
                option = (Option) constructor.newInstance(element);
            } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | ClassCastException e) {
                throw new XMLSerializationException("Can't recreate option " + element.getAttributeValue("name") + " of class " + className, e);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof XMLSerializationException) {
                    throw (XMLSerializationException) e.getCause();
                }
                throw new XMLSerializationException("Can't recreate option " + element.getAttributeValue("name"), e.getCause());
            }
            option.readValuesFromXML(element);
            return option;
        }

        @SuppressWarnings("unchecked")
        private void readValuesFromXML(Element element) throws XMLSerializationException {
            try {
                String defaultText = element.getChildText("defaultValue");
                if (defaultText != null) {
                    defaultValue = getValueFromString(defaultText);
                }
                String valueText = element.getChildText("value");
                value = valueText != null ? getValueFromString(valueText) : defaultValue;
            } catch (IllegalArgumentException e) {
                throw new XMLSerializationException("Invalid value for option " + name + ": " + e.getMessage(), e);
            }
        }

        public String getName() {
            return name;
        }

        public String getLabel() {
            return label;
        }

        /**
         * @return the options this option was added to, or null
         */
        public Options getParentOptions() {
            return parentOptions;
        }

        /**
         * @return the value; while the option is disabled, the value set by {@link #setDisabledValue} if any
         */
        public V getValue() {
            if (hasDisabledValue && !isEnabled()) {
                return disabledValue;
            }
            return value;
        }

        /**
         * Sets the value, updates the component and tells listeners and dependents.
         */
        public void setValue(V newValue) {
            V oldEffective = getValue();
            value = newValue;
            if (component != null && !updatingComponent) {
                updatingComponent = true;
                try {
                    setValueOnComponent(component, newValue);
                } finally {
                    updatingComponent = false;
                }
            }
            if (!Objects.equals(oldEffective, getValue())) {
                valueChanged();
            }
        }

        /**
         * Called by subclasses when the user changed the value in the component.
         */
        protected void setValueFromComponent(V newValue) {
            if (updatingComponent) {
                return;
            }
            updatingComponent = true;
            try {
                setValue(newValue);
            } finally {
                updatingComponent = false;
            }
        }

        private void valueChanged() {
            updateDependents();
            changeListeners.fire();
        }

        public V getDefaultValue() {
            return defaultValue;
        }

        public void setDefaultValue(V defaultValue) {
            this.defaultValue = defaultValue;
        }

        /**
         * Sets the value back to the default, unless told not to ({@link #setRestoreDefaultApplies}).
         */
        public void restoreDefault() {
            if (restoreDefaultApplies) {
                setValue(defaultValue);
            }
        }

        /**
         * @param applies false to keep {@link #restoreDefault()} from changing this option
         */
        public void setRestoreDefaultApplies(boolean applies) {
            this.restoreDefaultApplies = applies;
        }

        /**
         * @param applies false to leave this option's value out of stored preferences
         */
        public void setRestorePreferenceApplies(boolean applies) {
            this.restorePreferenceApplies = applies;
        }

        boolean isRestorePreferenceApplies() {
            return restorePreferenceApplies;
        }

        /**
         * @param disabledValue the value the option reports while it is disabled
         */
        public void setDisabledValue(V disabledValue) {
            V oldEffective = getValue();
            this.disabledValue = disabledValue;
            this.hasDisabledValue = true;
            if (!Objects.equals(oldEffective, getValue())) {
                valueChanged();
            }
        }

        /**
         * @return the value as text, readable by {@link #getValueFromString(String)}
         */
        public String getValueAsString() {
            return valueToString(getValue());
        }

        /**
         * @return a value as text; by default its toString()
         */
        protected String valueToString(V value) {
            return value == null ? "" : value.toString();
        }

        /**
         * @return the value the text stands for
         * @throws IllegalArgumentException if the text isn't a valid value
         */
        public abstract V getValueFromString(String valueAsString);

        public void setValueFromString(String valueAsString) {
            setValue(getValueFromString(valueAsString));
        }

        /**
         * @return false for options that only show something (labels, buttons) and hold no value to store
         */
        boolean hasValue() {
            return true;
        }

        /**
         * @return a description of the values the option accepts, for people choosing values on the command line
         */
        public String getPossibleValues() {
            V current = getValue();
            return current == null ? "Any text" : "Any " + current.getClass().getSimpleName();
        }

        /**
         * @return null if the value is acceptable, else a message saying what is wrong
         */
        protected String verifyValue() {
            return null;
        }

        public String getDescription() {
            return description;
        }

        /**
         * @param description shown as the tool tip of the option's component and label
         */
        public void setDescription(String description) {
            this.description = description;
            updateComponentState();
        }

        public String getHelp() {
            return help;
        }

        public void setHelp(String help) {
            this.help = help;
        }

        public boolean isAdvanced() {
            return advanced;
        }

        /**
         * @param advanced true to show the option on the advanced panel rather than the main one
         */
        public void setAdvanced(boolean advanced) {
            this.advanced = advanced;
        }

        /**
         * @return false if the option was disabled, or something it depends on disables it
         */
        public boolean isEnabled() {
            return enabled && disabledBy.isEmpty();
        }

        public void setEnabled(boolean enabled) {
            boolean wasEnabled = isEnabled();
            V oldEffective = getValue();
            this.enabled = enabled;
            enabledChanged(wasEnabled, oldEffective);
        }

        void setDisabledBy(Object controller, boolean disabled) {
            boolean wasEnabled = isEnabled();
            V oldEffective = getValue();
            if (disabled) {
                disabledBy.add(controller);
            } else {
                disabledBy.remove(controller);
            }
            enabledChanged(wasEnabled, oldEffective);
        }

        private void enabledChanged(boolean wasEnabled, V oldEffective) {
            if (wasEnabled == isEnabled()) {
                return;
            }
            updateComponentState();
            if (!Objects.equals(oldEffective, getValue())) {
                valueChanged();
            } else {
                updateDependents();
            }
        }

        /**
         * @return false if the option was made invisible, or something it depends on hides it
         */
        public boolean isVisible() {
            return visible && hiddenBy.isEmpty();
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
            updateComponentState();
            updateDependents();
        }

        void setHiddenBy(Object controller, boolean hide) {
            if (hide) {
                hiddenBy.add(controller);
            } else {
                hiddenBy.remove(controller);
            }
            updateComponentState();
            updateDependents();
        }

        /**
         * @param hidden true to never show the option (it keeps its value, which is still stored and restored)
         */
        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }

        boolean isHidden() {
            return hidden;
        }

        public boolean isFillHorizontalSpace() {
            return fillHorizontalSpace;
        }

        /**
         * @param fill true to stretch the component across the available width
         */
        public void setFillHorizontalSpace(boolean fill) {
            this.fillHorizontalSpace = fill;
        }

        boolean isSpanningComponent() {
            return spanningComponent;
        }

        /**
         * @param spanning true to show the component across both the label and component columns
         */
        public void setSpanningComponent(boolean spanning) {
            this.spanningComponent = spanning;
        }

        /**
         * @param width the preferred width of the component in pixels
         */
        public void setPreferredWidth(int width) {
            this.preferredWidth = width;
            if (component != null) {
                applyPreferredWidth(component);
            }
        }

        private void applyPreferredWidth(C target) {
            if (preferredWidth >= 0) {
                Dimension size = target.getPreferredSize();
                target.setPreferredSize(new Dimension(preferredWidth, size.height));
            }
        }

        /**
         * @param listener told whenever the value changes
         */
        public void addChangeListener(SimpleListener listener) {
            changeListeners.add(listener);
        }

        public void removeChangeListener(SimpleListener listener) {
            changeListeners.remove(listener);
        }

        // -------------------------------------------------------- dependents

        /**
         * Enables the dependent option only while this option's value is the given value.
         */
        public void addDependent(Option dependent, Object valueThatEnables) {
            addDependency(new Dependency(dependent, null, valueThatEnables, false, false));
        }

        /**
         * Enables the dependent option only while this option's value is not the given value.
         */
        public void addDependentIfNot(Option dependent, Object valueThatDisables) {
            addDependency(new Dependency(dependent, null, valueThatDisables, true, false));
        }

        /**
         * Enables (or shows) the child options only while this option's value is the given value.
         *
         * @param hideWhenDisabled true to hide the child options rather than disable them
         */
        public void addChildOptionsDependent(Options childOptions, V valueThatEnables, boolean hideWhenDisabled) {
            addDependency(new Dependency(null, childOptions, valueThatEnables, false, hideWhenDisabled));
        }

        /**
         * @return the options this option enables, each with the value of this option that enables it
         */
        public Map<Option, Object> getDependents() {
            return dependentsWithValues(false);
        }

        /**
         * @return the options this option disables, each with the value of this option that disables it
         */
        public Map<Option, Object> getDependentsIfNot() {
            return dependentsWithValues(true);
        }

        private Map<Option, Object> dependentsWithValues(boolean negated) {
            Map<Option, Object> result = new LinkedHashMap<>();
            for (Dependency dependency : dependencies) {
                if (dependency.option != null && dependency.negate == negated) {
                    result.put(dependency.option, dependency.value);
                }
            }
            return result;
        }

        void addDependency(Dependency dependency) {
            if (dependency.option == this) {
                throw new IllegalArgumentException("An option can't depend on itself: " + name);
            }
            dependencies.add(dependency);
            dependency.apply(this);
        }

        private void updateDependents() {
            for (Dependency dependency : dependencies) {
                dependency.apply(this);
            }
        }

        // -------------------------------------------------------- component

        /**
         * @return the component showing this option (made the first time it is asked for)
         */
        public C getComponent() {
            if (component == null) {
                C created = createComponent();
                updatingComponent = true;
                try {
                    setValueOnComponent(created, value);
                } finally {
                    updatingComponent = false;
                }
                created.putClientProperty(ASSOCIATED_OPTION_PROPERTY, this);
                applyPreferredWidth(created);
                component = created;
                updateComponentState();
            }
            return component;
        }

        public boolean hasComponentBeenCreated() {
            return component != null;
        }

        /**
         * @return a new component showing the option; it calls {@link #setValueFromComponent} when the user changes it
         */
        protected abstract C createComponent();

        /**
         * Shows a value on the component.
         */
        protected abstract void setValueOnComponent(C component, V value);

        JLabel createLabelComponent() {
            JLabel labelComponent = new JLabel(label);
            labelComponents.add(labelComponent);
            updateComponentState();
            return labelComponent;
        }

        /**
         * Makes the component and its label show whether the option is enabled and visible, and its description.
         */
        void updateComponentState() {
            if (component != null) {
                setComponentEnabled(component, isEnabled());
                component.setVisible(isVisible());
                if (description != null && !description.isEmpty()) {
                    component.setToolTipText(description);
                }
            }
            for (JComponent labelComponent : labelComponents) {
                labelComponent.setEnabled(isEnabled());
                labelComponent.setVisible(isVisible());
                if (description != null && !description.isEmpty()) {
                    labelComponent.setToolTipText(description);
                }
            }
        }

        private static void setComponentEnabled(Component target, boolean enabled) {
            target.setEnabled(enabled);
            if (target instanceof Container && !(target instanceof JComboBox) && !(target instanceof JSpinner)) {
                for (Component child : ((Container) target).getComponents()) {
                    setComponentEnabled(child, enabled);
                }
            }
        }

        @Override
        public String toString() {
            return name + "=" + getValueAsString();
        }
    }

    /**
     * Makes an option or child options enabled (or visible) only while another option has a given value.
     */
    static final class Dependency {
        private final Option option;
        private final Options childOptions;
        private final Object value;
        private final boolean negate;
        private final boolean hide;

        Dependency(Option option, Options childOptions, Object value, boolean negate, boolean hide) {
            this.option = option;
            this.childOptions = childOptions;
            this.value = value;
            this.negate = negate;
            this.hide = hide;
        }

        void apply(Option controller) {
            boolean matches = Objects.equals(controller.getValue(), value) != negate;
            boolean on = matches && controller.isEnabled() && controller.isVisible();
            Object key = this;
            if (option != null) {
                if (hide) {
                    option.setHiddenBy(key, !on);
                } else {
                    option.setDisabledBy(key, !on);
                }
            }
            if (childOptions != null) {
                if (hide) {
                    childOptions.setHiddenBy(key, !on);
                } else {
                    childOptions.setDisabledBy(key, !on);
                }
            }
        }
    }

    /**
     * A check box.
     */
    public static class BooleanOption extends Option<Boolean, JCheckBox> {
        public BooleanOption(String name, String label, Boolean defaultValue) {
            super(name, label, defaultValue);
        }

        protected BooleanOption(Element element) throws XMLSerializationException {
            super(element);
        }

        @Override
        public Boolean getValueFromString(String valueAsString) {
            if ("true".equalsIgnoreCase(valueAsString.trim())) {
                return true;
            }
            if ("false".equalsIgnoreCase(valueAsString.trim())) {
                return false;
            }
            throw new IllegalArgumentException("'" + valueAsString + "' is not true or false");
        }

        @Override
        public String getPossibleValues() {
            return "true, false";
        }

        @Override
        protected JCheckBox createComponent() {
            JCheckBox checkBox = new JCheckBox(getLabel());
            checkBox.setOpaque(false);
            checkBox.addItemListener(e -> setValueFromComponent(checkBox.isSelected()));
            return checkBox;
        }

        @Override
        protected void setValueOnComponent(JCheckBox component, Boolean value) {
            component.setSelected(Boolean.TRUE.equals(value));
        }
    }

    /**
     * A single line of text.
     */
    public static class StringOption extends Option<String, JTextField> {
        private int numberOfColumns = 20;

        public StringOption(String name, String label, String defaultValue) {
            super(name, label, defaultValue);
        }

        protected StringOption(Element element) throws XMLSerializationException {
            super(element);
            numberOfColumns = readInt(element, "columns", numberOfColumns);
        }

        @Override
        protected void addSettingsToXML(Element element) {
            element.setAttribute("columns", Integer.toString(numberOfColumns));
        }

        /**
         * @param columns the width of the text field in characters
         */
        public void setNumberOfColumns(int columns) {
            this.numberOfColumns = columns;
            if (hasComponentBeenCreated()) {
                getComponent().setColumns(columns);
            }
        }

        @Override
        public String getValueFromString(String valueAsString) {
            return valueAsString;
        }

        @Override
        public String getPossibleValues() {
            return "Any text";
        }

        @Override
        protected JTextField createComponent() {
            JTextField field = new JTextField(numberOfColumns);
            field.getDocument().addDocumentListener(new TextListener(() -> setValueFromComponent(field.getText())));
            return field;
        }

        @Override
        protected void setValueOnComponent(JTextField component, String value) {
            component.setText(value == null ? "" : value);
        }
    }

    /**
     * Several lines of text.
     */
    public static class MultipleLineStringOption extends Option<String, JScrollPane> {
        private final int numberOfRows;
        private boolean fixedWidthFont = true;
        private JTextArea textArea;

        public MultipleLineStringOption(String name, String label, String defaultValue, int numberOfRows) {
            super(name, label, defaultValue);
            this.numberOfRows = numberOfRows;
        }

        protected MultipleLineStringOption(Element element) throws XMLSerializationException {
            super(element);
            numberOfRows = readInt(element, "rows", 3);
            fixedWidthFont = !"false".equals(element.getAttributeValue("fixedWidthFont"));
        }

        @Override
        protected void addSettingsToXML(Element element) {
            element.setAttribute("rows", Integer.toString(numberOfRows));
            element.setAttribute("fixedWidthFont", Boolean.toString(fixedWidthFont));
        }

        /**
         * @param fixedWidthFont true to show the text in a fixed width font
         */
        public void setFixedWidthFont(boolean fixedWidthFont) {
            this.fixedWidthFont = fixedWidthFont;
            if (textArea != null) {
                applyFont(textArea);
            }
        }

        private void applyFont(JTextArea area) {
            Font base = UIManager.getFont("TextArea.font");
            int size = base == null ? 12 : base.getSize();
            area.setFont(fixedWidthFont ? new Font(Font.MONOSPACED, Font.PLAIN, size) : (base == null ? new JTextField().getFont() : base));
        }

        @Override
        public String getValueFromString(String valueAsString) {
            return valueAsString;
        }

        @Override
        public String getPossibleValues() {
            return "Any text";
        }

        @Override
        protected JScrollPane createComponent() {
            textArea = new JTextArea(numberOfRows, 30);
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(true);
            applyFont(textArea);
            JTextArea area = textArea;
            area.getDocument().addDocumentListener(new TextListener(() -> setValueFromComponent(area.getText())));
            return new JScrollPane(textArea);
        }

        @Override
        protected void setValueOnComponent(JScrollPane component, String value) {
            textArea.setText(value == null ? "" : value);
        }
    }

    /**
     * A whole number between a minimum and a maximum.
     */
    public static class IntegerOption extends Option<Integer, JSpinner> {
        private final int minimum;
        private final int maximum;

        public IntegerOption(String name, String label, Integer defaultValue, int minimum, int maximum) {
            super(name, label, defaultValue);
            if (minimum > maximum) {
                throw new IllegalArgumentException("Minimum " + minimum + " is above maximum " + maximum);
            }
            this.minimum = minimum;
            this.maximum = maximum;
        }

        protected IntegerOption(Element element) throws XMLSerializationException {
            super(element);
            minimum = readInt(element, "minimum", Integer.MIN_VALUE);
            maximum = readInt(element, "maximum", Integer.MAX_VALUE);
        }

        @Override
        protected void addSettingsToXML(Element element) {
            element.setAttribute("minimum", Integer.toString(minimum));
            element.setAttribute("maximum", Integer.toString(maximum));
        }

        public Integer getMinimum() {
            return minimum;
        }

        public Integer getMaximum() {
            return maximum;
        }

        @Override
        public Integer getValueFromString(String valueAsString) {
            try {
                int result = Integer.parseInt(valueAsString.trim());
                if (result < minimum || result > maximum) {
                    throw new IllegalArgumentException(result + " is not between " + minimum + " and " + maximum);
                }
                return result;
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("'" + valueAsString + "' is not a whole number", e);
            }
        }

        @Override
        public String getPossibleValues() {
            return "Whole numbers from " + minimum + " to " + maximum;
        }

        @Override
        protected String verifyValue() {
            Integer current = getValue();
            if (current == null || current < minimum || current > maximum) {
                return (getLabel() == null || getLabel().isEmpty() ? getName() : getLabel()) + " must be between " + minimum + " and " + maximum;
            }
            return null;
        }

        @Override
        protected JSpinner createComponent() {
            int start = getValue() == null ? Math.max(minimum, Math.min(maximum, 0)) : Math.max(minimum, Math.min(maximum, getValue()));
            JSpinner spinner = new JSpinner(new SpinnerNumberModel(start, minimum, maximum, 1));
            spinner.addChangeListener(e -> setValueFromComponent(((Number) spinner.getValue()).intValue()));
            return spinner;
        }

        @Override
        protected void setValueOnComponent(JSpinner component, Integer value) {
            if (value != null && value >= minimum && value <= maximum) {
                component.setValue(value);
            }
        }
    }

    /**
     * A decimal number between a minimum and a maximum.
     */
    public static class DoubleOption extends Option<Double, JSpinner> {
        private final double minimum;
        private final double maximum;

        public DoubleOption(String name, String label, Double defaultValue, double minimum, double maximum) {
            super(name, label, defaultValue);
            if (minimum > maximum) {
                throw new IllegalArgumentException("Minimum " + minimum + " is above maximum " + maximum);
            }
            this.minimum = minimum;
            this.maximum = maximum;
        }

        protected DoubleOption(Element element) throws XMLSerializationException {
            super(element);
            minimum = readDouble(element, "minimum", -Double.MAX_VALUE);
            maximum = readDouble(element, "maximum", Double.MAX_VALUE);
        }

        @Override
        protected void addSettingsToXML(Element element) {
            element.setAttribute("minimum", Double.toString(minimum));
            element.setAttribute("maximum", Double.toString(maximum));
        }

        public Double getMinimum() {
            return minimum;
        }

        public Double getMaximum() {
            return maximum;
        }

        @Override
        public Double getValueFromString(String valueAsString) {
            try {
                double result = Double.parseDouble(valueAsString.trim());
                if (result < minimum || result > maximum) {
                    throw new IllegalArgumentException(result + " is not between " + minimum + " and " + maximum);
                }
                return result;
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("'" + valueAsString + "' is not a number", e);
            }
        }

        @Override
        public String getPossibleValues() {
            return "Numbers from " + minimum + " to " + maximum;
        }

        @Override
        protected String verifyValue() {
            Double current = getValue();
            if (current == null || current < minimum || current > maximum) {
                return (getLabel() == null || getLabel().isEmpty() ? getName() : getLabel()) + " must be between " + minimum + " and " + maximum;
            }
            return null;
        }

        @Override
        protected JSpinner createComponent() {
            double start = getValue() == null ? Math.max(minimum, Math.min(maximum, 0)) : Math.max(minimum, Math.min(maximum, getValue()));
            double step = maximum - minimum <= 10 ? 0.1 : 1;
            JSpinner spinner = new JSpinner(new SpinnerNumberModel(start, minimum, maximum, step));
            spinner.addChangeListener(e -> setValueFromComponent(((Number) spinner.getValue()).doubleValue()));
            return spinner;
        }

        @Override
        protected void setValueOnComponent(JSpinner component, Double value) {
            if (value != null && value >= minimum && value <= maximum) {
                component.setValue(value);
            }
        }
    }

    /**
     * A choice among values, shown as a drop-down list. Values that aren't enabled are shown but can't be chosen.
     */
    public static class ComboBoxOption<V extends OptionValue> extends Option<V, JComboBox<V>> {
        private List<V> possibleValues;

        public ComboBoxOption(String name, String label, List<? extends V> possibleValues, V defaultValue) {
            super(name, label, defaultValue);
            this.possibleValues = new ArrayList<>(possibleValues);
        }

        protected ComboBoxOption(Element element) throws XMLSerializationException {
            super(element);
            possibleValues = readPossibleValues(element);
        }

        @Override
        protected void addSettingsToXML(Element element) {
            writePossibleValues(element, possibleValues);
        }

        public List<V> getPossibleOptionValues() {
            return Collections.unmodifiableList(possibleValues);
        }

        /**
         * Replaces the values offered; the value stays if it is still offered, else becomes the first value.
         */
        public void setPossibleValues(List<? extends V> values) {
            this.possibleValues = new ArrayList<>(values);
            if (hasComponentBeenCreated()) {
                JComboBox<V> comboBox = getComponent();
                comboBox.setModel(new DefaultComboBoxModel<>(new ArrayList<V>(possibleValues).toArray(newArray(possibleValues.size()))));
            }
            V current = getValue();
            int index = possibleValues.indexOf(current);
            if (index >= 0) {
                setValue(possibleValues.get(index));
            } else if (!possibleValues.isEmpty()) {
                setValue(possibleValues.get(0));
            }
        }

        @SuppressWarnings("unchecked")
        private V[] newArray(int size) {
            return (V[]) new OptionValue[size];
        }

        /**
         * Sets the value to the offered value equal to (having the same name as) the given one.
         */
        @Override
        public void setValue(V newValue) {
            int index = possibleValues.indexOf(newValue);
            super.setValue(index >= 0 ? possibleValues.get(index) : newValue);
        }

        @Override
        public V getValueFromString(String valueAsString) {
            return findPossibleValue(possibleValues, valueAsString, getName());
        }

        @Override
        protected String valueToString(V value) {
            return value == null ? "" : value.getName();
        }

        @Override
        public String getPossibleValues() {
            return describePossibleValues(possibleValues);
        }

        @Override
        protected JComboBox<V> createComponent() {
            JComboBox<V> comboBox = new JComboBox<>(new ArrayList<V>(possibleValues).toArray(newArray(possibleValues.size())));
            comboBox.setRenderer(new OptionValueRenderer());
            comboBox.addActionListener(e -> {
                @SuppressWarnings("unchecked")
                V selected = (V) comboBox.getSelectedItem();
                if (selected == null) {
                    return;
                }
                if (!selected.isEnabled()) {
                    comboBox.setSelectedItem(getValue());
                    return;
                }
                setValueFromComponent(selected);
            });
            return comboBox;
        }

        @Override
        protected void setValueOnComponent(JComboBox<V> component, V value) {
            component.setSelectedItem(value);
        }
    }

    /**
     * Shows option values by label, greyed out when not enabled, with their description as tool tip.
     */
    private static final class OptionValueRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Component result = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof OptionValue) {
                OptionValue optionValue = (OptionValue) value;
                result.setEnabled(optionValue.isEnabled());
                if (result instanceof JComponent) {
                    ((JComponent) result).setToolTipText(optionValue.getDescription());
                }
            }
            return result;
        }
    }

    /**
     * A choice among values, shown as radio buttons.
     */
    public static class RadioOption<V extends OptionValue> extends Option<V, JPanel> {

        /**
         * Where the components of options depending on a value (see {@link #addDependent(OptionValue, Option, boolean)})
         * are shown.
         */
        public enum DependentPosition {
            /** in the options' own rows */
            SEPARATE,
            /** beneath the radio button of the value */
            BELOW
        }

        private final List<V> possibleValues;
        private final Alignment alignment;
        private DependentPosition dependentPosition = DependentPosition.SEPARATE;
        private final LinkedHashMap<V, List<Option>> valueDependents = new LinkedHashMap<>();
        private final List<JRadioButton> buttons = new ArrayList<>();

        public RadioOption(String name, String label, List<? extends V> possibleValues, V defaultValue, Alignment alignment) {
            super(name, label, defaultValue);
            this.possibleValues = new ArrayList<>(possibleValues);
            this.alignment = alignment == null ? Alignment.VERTICAL_ALIGN : alignment;
        }

        protected RadioOption(Element element) throws XMLSerializationException {
            super(element);
            possibleValues = readPossibleValues(element);
            String stored = element.getAttributeValue("alignment");
            alignment = stored == null ? Alignment.VERTICAL_ALIGN : Alignment.valueOf(stored);
        }

        @Override
        protected void addSettingsToXML(Element element) {
            writePossibleValues(element, possibleValues);
            element.setAttribute("alignment", alignment.name());
        }

        public List<V> getPossibleOptionValues() {
            return Collections.unmodifiableList(possibleValues);
        }

        public Alignment getAlignment() {
            return alignment;
        }

        public void setDependentPosition(DependentPosition position) {
            this.dependentPosition = position;
        }

        /**
         * Enables an option only while a value is chosen (or only while it isn't); the option stays in view.
         *
         * @param enabledWhenChosen true to enable the option while the value is chosen, false while it isn't
         */
        public void addDependent(V value, Option dependent, boolean enabledWhenChosen) {
            valueDependents.computeIfAbsent(value, v -> new ArrayList<>()).add(dependent);
            addDependency(new Dependency(dependent, null, value, !enabledWhenChosen, false));
        }

        /**
         * @return the radio buttons, one per possible value (making the component if it hasn't been made)
         */
        public List<JRadioButton> getRadioButtons() {
            getComponent();
            return Collections.unmodifiableList(buttons);
        }

        /**
         * @return the options whose components this option's panel shows itself
         */
        List<Option> getDependentsShownWithin() {
            if (dependentPosition != DependentPosition.BELOW) {
                return Collections.emptyList();
            }
            List<Option> result = new ArrayList<>();
            for (List<Option> dependents : valueDependents.values()) {
                result.addAll(dependents);
            }
            return result;
        }

        /**
         * Sets the value to the offered value equal to (having the same name as) the given one.
         */
        @Override
        public void setValue(V newValue) {
            int index = possibleValues.indexOf(newValue);
            super.setValue(index >= 0 ? possibleValues.get(index) : newValue);
        }

        @Override
        public V getValueFromString(String valueAsString) {
            return findPossibleValue(possibleValues, valueAsString, getName());
        }

        @Override
        protected String valueToString(V value) {
            return value == null ? "" : value.getName();
        }

        @Override
        public String getPossibleValues() {
            return describePossibleValues(possibleValues);
        }

        @Override
        protected JPanel createComponent() {
            JPanel buttonPanel = new JPanel();
            buttonPanel.setOpaque(false);
            buttonPanel.setLayout(new BoxLayout(buttonPanel, alignment == Alignment.HORIZONTAL_ALIGN ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS));
            ButtonGroup group = new ButtonGroup();
            buttons.clear();
            for (V possibleValue : possibleValues) {
                JRadioButton button = new JRadioButton(possibleValue.getLabel());
                button.setOpaque(false);
                button.setEnabled(possibleValue.isEnabled());
                button.setToolTipText(possibleValue.getDescription());
                button.setAlignmentX(Component.LEFT_ALIGNMENT);
                button.addActionListener(e -> {
                    if (button.isSelected()) {
                        setValueFromComponent(possibleValue);
                    }
                });
                group.add(button);
                buttons.add(button);
                buttonPanel.add(button);
                List<Option> dependents = valueDependents.get(possibleValue);
                if (dependentPosition == DependentPosition.BELOW && dependents != null) {
                    for (Option dependent : dependents) {
                        JComponent dependentComponent = dependent.getComponent();
                        dependentComponent.setAlignmentX(Component.LEFT_ALIGNMENT);
                        JPanel indented = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                        indented.setOpaque(false);
                        indented.setAlignmentX(Component.LEFT_ALIGNMENT);
                        indented.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
                        indented.add(dependentComponent);
                        buttonPanel.add(indented);
                    }
                }
            }
            return buttonPanel;
        }

        @Override
        protected void setValueOnComponent(JPanel component, V value) {
            int index = possibleValues.indexOf(value);
            if (index >= 0 && index < buttons.size()) {
                buttons.get(index).setSelected(true);
            }
        }
    }

    /**
     * A file or folder path typed or chosen with a file chooser. With multiple selection, paths are separated by "; ".
     */
    public static class FileSelectionOption extends Option<String, JPanel> {
        private static final String MULTIPLE_SEPARATOR = "; ";
        private int selectionType = JFileChooser.FILES_ONLY;
        private boolean allowMultipleSelection = false;
        private String[] extensions = new String[0];
        private String buttonText = "Browse...";
        private boolean mustBeExecutable = false;
        private JTextField field;

        public FileSelectionOption(String name, String label, String defaultValue) {
            super(name, label, defaultValue);
        }

        protected FileSelectionOption(Element element) throws XMLSerializationException {
            super(element);
            selectionType = readInt(element, "selectionType", JFileChooser.FILES_ONLY);
            allowMultipleSelection = Boolean.parseBoolean(element.getAttributeValue("multiple"));
            mustBeExecutable = Boolean.parseBoolean(element.getAttributeValue("executable"));
            String storedButtonText = element.getAttributeValue("buttonText");
            if (storedButtonText != null) {
                buttonText = storedButtonText;
            }
            String storedExtensions = element.getAttributeValue("extensions");
            if (storedExtensions != null && !storedExtensions.isEmpty()) {
                extensions = storedExtensions.split(",");
            }
        }

        @Override
        protected void addSettingsToXML(Element element) {
            element.setAttribute("selectionType", Integer.toString(selectionType));
            element.setAttribute("multiple", Boolean.toString(allowMultipleSelection));
            element.setAttribute("executable", Boolean.toString(mustBeExecutable));
            element.setAttribute("buttonText", buttonText);
            element.setAttribute("extensions", String.join(",", extensions));
        }

        /**
         * @param selectionType {@link JFileChooser#FILES_ONLY}, {@link JFileChooser#DIRECTORIES_ONLY} or
         *                      {@link JFileChooser#FILES_AND_DIRECTORIES}
         */
        public void setSelectionType(int selectionType) {
            this.selectionType = selectionType;
        }

        public void setAllowMultipleSelection(boolean allow) {
            this.allowMultipleSelection = allow;
        }

        void setExtensions(String[] extensions) {
            this.extensions = extensions == null ? new String[0] : extensions.clone();
        }

        void setButtonText(String buttonText) {
            if (buttonText != null) {
                this.buttonText = buttonText;
            }
        }

        void setMustBeExecutable(boolean mustBeExecutable) {
            this.mustBeExecutable = mustBeExecutable;
        }

        @Override
        public String getValueFromString(String valueAsString) {
            return valueAsString;
        }

        @Override
        public String getPossibleValues() {
            return selectionType == JFileChooser.DIRECTORIES_ONLY ? "A folder path" : allowMultipleSelection ? "File paths separated by \"; \"" : "A file path";
        }

        @Override
        protected String verifyValue() {
            String path = getValue();
            if (mustBeExecutable) {
                File file = path == null ? null : new File(path.trim());
                if (file == null || path.trim().isEmpty() || !file.isFile() || !file.canExecute()) {
                    return (getLabel() == null || getLabel().isEmpty() ? getName() : getLabel()) + " must be a program file that can be run";
                }
            }
            return null;
        }

        @Override
        protected JPanel createComponent() {
            JPanel filePanel = new JPanel(new BorderLayout(5, 0));
            filePanel.setOpaque(false);
            field = new JTextField(25);
            JTextField textField = field;
            textField.getDocument().addDocumentListener(new TextListener(() -> setValueFromComponent(textField.getText())));
            JButton browse = new JButton(buttonText);
            browse.addActionListener(e -> choose(filePanel));
            filePanel.add(textField, BorderLayout.CENTER);
            filePanel.add(browse, BorderLayout.EAST);
            return filePanel;
        }

        private void choose(Component parent) {
            String current = getValue() == null ? "" : getValue();
            String first = current.split(MULTIPLE_SEPARATOR)[0].trim();
            JFileChooser chooser = new JFileChooser(first.isEmpty() ? null : new File(first));
            chooser.setFileSelectionMode(selectionType);
            chooser.setMultiSelectionEnabled(allowMultipleSelection);
            if (extensions.length > 0) {
                chooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(String.join(", ", extensions), extensions));
            }
            if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            if (allowMultipleSelection) {
                List<String> paths = new ArrayList<>();
                for (File file : chooser.getSelectedFiles()) {
                    paths.add(file.getAbsolutePath());
                }
                setValue(String.join(MULTIPLE_SEPARATOR, paths));
            } else if (chooser.getSelectedFile() != null) {
                setValue(chooser.getSelectedFile().getAbsolutePath());
            }
        }

        @Override
        protected void setValueOnComponent(JPanel component, String value) {
            field.setText(value == null ? "" : value);
        }
    }

    /**
     * Text shown across the options; its value is the text.
     */
    public static class LabelOption extends Option<String, JComponent> {
        private boolean centerText = false;
        private boolean selectable = false;
        private Icon icon = null;

        public LabelOption(String name, String text) {
            super(name, "", text);
        }

        protected LabelOption(Element element) throws XMLSerializationException {
            super(element);
            centerText = Boolean.parseBoolean(element.getAttributeValue("centerText"));
            selectable = Boolean.parseBoolean(element.getAttributeValue("selectable"));
        }

        @Override
        protected void addSettingsToXML(Element element) {
            element.setAttribute("centerText", Boolean.toString(centerText));
            element.setAttribute("selectable", Boolean.toString(selectable));
        }

        @Override
        boolean hasValue() {
            return false;
        }

        public boolean isCenterText() {
            return centerText;
        }

        void setCenterText(boolean centerText) {
            this.centerText = centerText;
        }

        /**
         * @param selectable true to let the user select and copy the text (shown in a read-only text pane)
         */
        public void setSelectable(boolean selectable) {
            this.selectable = selectable;
        }

        public Icon getIcon() {
            return icon;
        }

        /**
         * @param icon shown before the text
         */
        public void setIcon(Icon icon) {
            this.icon = icon;
            if (hasComponentBeenCreated() && getComponent() instanceof JLabel) {
                ((JLabel) getComponent()).setIcon(icon);
            }
        }

        @Override
        public String getValueFromString(String valueAsString) {
            return valueAsString;
        }

        @Override
        public String getPossibleValues() {
            return "";
        }

        @Override
        protected JComponent createComponent() {
            if (selectable) {
                JEditorPane pane = new JEditorPane();
                pane.setEditable(false);
                pane.setOpaque(false);
                pane.setBorder(BorderFactory.createEmptyBorder());
                return pane;
            }
            JLabel labelComponent = new JLabel();
            labelComponent.setIcon(icon);
            labelComponent.setHorizontalAlignment(centerText ? SwingConstants.CENTER : SwingConstants.LEADING);
            return labelComponent;
        }

        @Override
        protected void setValueOnComponent(JComponent component, String value) {
            String text = value == null ? "" : value;
            if (component instanceof JEditorPane) {
                JEditorPane pane = (JEditorPane) component;
                pane.setContentType(text.startsWith("<html>") ? "text/html" : "text/plain");
                pane.setText(text);
            } else {
                ((JLabel) component).setText(text);
            }
        }
    }

    /**
     * A button; its value is the button's text and it does whatever its action listeners do.
     */
    public static class ButtonOption extends Option<String, JButton> {
        private final List<ActionListener> actionListeners = new ArrayList<>();

        public ButtonOption(String name, String label, String buttonText) {
            super(name, label, buttonText);
        }

        protected ButtonOption(Element element) throws XMLSerializationException {
            super(element);
        }

        @Override
        boolean hasValue() {
            return false;
        }

        /**
         * @param listener told when the button is pressed; the event's source is the button, whose client property
         *                 {@link #ASSOCIATED_OPTION_PROPERTY} is this option
         */
        public void addActionListener(ActionListener listener) {
            actionListeners.add(listener);
            if (hasComponentBeenCreated()) {
                getComponent().addActionListener(listener);
            }
        }

        @Override
        public String getValueFromString(String valueAsString) {
            return valueAsString;
        }

        @Override
        public String getPossibleValues() {
            return "";
        }

        @Override
        protected JButton createComponent() {
            JButton button = new JButton();
            for (ActionListener listener : actionListeners) {
                button.addActionListener(listener);
            }
            return button;
        }

        @Override
        protected void setValueOnComponent(JButton component, String value) {
            component.setText(value);
        }
    }

    /**
     * Chooses which child options are shown; its value names the child options.
     */
    private final class PageChooserOption extends Option<OptionValue, JComponent> {
        private final List<String> disabledPages;
        private final PageChooserType type;
        private List<OptionValue> pages = new ArrayList<>();
        private final List<JToggleButton> buttons = new ArrayList<>();

        private PageChooserOption(String name, String label, List<String> disabledPages, PageChooserType type) {
            super(name, label, null);
            this.disabledPages = disabledPages;
            this.type = type;
        }

        private PageChooserOption(Element element) throws XMLSerializationException {
            super(element);
            disabledPages = new ArrayList<>();
            for (Element disabled : children(element)) {
                if (disabled.getName().equals("disabledPage")) {
                    disabledPages.add(disabled.getText());
                }
            }
            String storedType = element.getAttributeValue("pageChooserType");
            type = storedType == null ? PageChooserType.BUTTONS : PageChooserType.valueOf(storedType);
        }

        @Override
        protected void addSettingsToXML(Element element) {
            element.setAttribute("pageChooserType", type.name());
            for (String page : disabledPages) {
                element.addContent(new Element("disabledPage").setText(page));
            }
        }

        void updatePossibleValues() {
            List<OptionValue> newPages = new ArrayList<>();
            for (ChildEntry entry : childOptions.values()) {
                newPages.add(new OptionValue(entry.name, entry.label == null || entry.label.isEmpty() ? entry.name : entry.label, entry.description));
                entry.options.setDisabledBy(this, disabledPages.contains(entry.name));
            }
            pages = newPages;
            if (getDefaultValue() == null && !pages.isEmpty()) {
                setDefaultValue(pages.get(0));
            }
            if ((getValue() == null || !pages.contains(getValue())) && !pages.isEmpty()) {
                setValue(pages.get(0));
            }
        }

        @Override
        public void setValue(OptionValue newValue) {
            int index = pages.indexOf(newValue);
            super.setValue(index >= 0 ? pages.get(index) : newValue);
        }

        @Override
        public OptionValue getValueFromString(String valueAsString) {
            return findPossibleValue(pages, valueAsString, getName());
        }

        @Override
        protected String valueToString(OptionValue value) {
            return value == null ? "" : value.getName();
        }

        @Override
        public String getPossibleValues() {
            return describePossibleValues(pages);
        }

        @Override
        protected JComponent createComponent() {
            JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
            buttonRow.setOpaque(false);
            ButtonGroup group = new ButtonGroup();
            buttons.clear();
            for (OptionValue page : pages) {
                ChildEntry entry = childOptions.get(page.getName());
                Icons pageIcons = entry == null ? null : entry.options.getIcons();
                JToggleButton button = new JToggleButton(page.getLabel(), pageIcons == null ? null : pageIcons.getIcon24());
                button.setVerticalTextPosition(SwingConstants.BOTTOM);
                button.setHorizontalTextPosition(SwingConstants.CENTER);
                button.setToolTipText(page.getDescription());
                button.addActionListener(e -> setValueFromComponent(page));
                group.add(button);
                buttons.add(button);
                buttonRow.add(button);
            }
            return buttonRow;
        }

        @Override
        protected void setValueOnComponent(JComponent component, OptionValue value) {
            int index = pages.indexOf(value);
            if (index >= 0 && index < buttons.size()) {
                buttons.get(index).setSelected(true);
            }
        }
    }

    // ================================================================ repeated groups

    /**
     * A group of options the user can repeat: each value is a copy of the master options, made through their XML.
     */
    public static class MultipleOptions {
        private final String name;
        private final Options master;
        private final boolean allowNoValues;
        private final List<Options> values = new ArrayList<>();
        private final SimpleListenerManager changeListeners = new SimpleListenerManager();
        private final SimpleListener valueListener = this::fireChanged;
        private final Set<Object> disabledBy = new HashSet<>();
        private Options parent;
        private JPanel component;

        MultipleOptions(String name, Options master, boolean allowNoValues, boolean addFirstValue) {
            this.name = name;
            this.master = master;
            this.allowNoValues = allowNoValues;
            if (addFirstValue) {
                addValue(false);
            }
        }

        public String getName() {
            return name;
        }

        /**
         * @return the options the values are copies of
         */
        public Options getMasterOptions() {
            return master;
        }

        public List<Options> getValues() {
            return Collections.unmodifiableList(values);
        }

        /**
         * Adds a copy of the master options.
         *
         * @param fireChange true to tell listeners
         * @return the new copy
         */
        public Options addValue(boolean fireChange) {
            Options copy;
            try {
                copy = fromXML(master.toXML());
            } catch (XMLSerializationException e) {
                throw new IllegalStateException("Can't copy the options of " + name + ": " + e.getMessage(), e);
            }
            addValueFrom(copy);
            if (fireChange) {
                fireChanged();
            }
            return copy;
        }

        void addValueFrom(Options value) {
            values.add(value);
            value.addChangeListener(valueListener);
            for (Object controller : disabledBy) {
                value.setDisabledBy(controller, true);
            }
            rebuild();
        }

        /**
         * Removes a copy (any copy, even the last; the user can only remove the last one when allowed).
         */
        public void removeValue(Options value) {
            if (values.remove(value)) {
                value.removeChangeListener(valueListener);
                rebuild();
                fireChanged();
            }
        }

        public void addChangeListener(SimpleListener listener) {
            changeListeners.add(listener);
        }

        private void fireChanged() {
            changeListeners.fire();
        }

        void setDisabledBy(Object controller, boolean disabled) {
            if (disabled) {
                disabledBy.add(controller);
            } else {
                disabledBy.remove(controller);
            }
            for (Options value : values) {
                value.setDisabledBy(controller, disabled);
            }
            if (component != null) {
                rebuild();
            }
        }

        JComponent getComponent() {
            if (component == null) {
                component = new JPanel();
                component.setOpaque(false);
                component.setLayout(new BoxLayout(component, BoxLayout.Y_AXIS));
                rebuild();
            }
            return component;
        }

        private void rebuild() {
            if (component == null) {
                return;
            }
            component.removeAll();
            boolean enabled = disabledBy.isEmpty();
            for (Options value : values) {
                JPanel row = new JPanel(new BorderLayout(5, 0));
                row.setOpaque(false);
                row.setAlignmentX(Component.LEFT_ALIGNMENT);
                row.add(value.getPanel(), BorderLayout.CENTER);
                JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
                buttons.setOpaque(false);
                JButton add = new JButton("+");
                add.setToolTipText("Add another");
                add.setEnabled(enabled);
                add.addActionListener(e -> addValue(true));
                JButton remove = new JButton("\u2212");
                remove.setToolTipText("Remove this one");
                remove.setEnabled(enabled && (allowNoValues || values.size() > 1));
                remove.addActionListener(e -> removeValue(value));
                buttons.add(add);
                buttons.add(remove);
                row.add(buttons, BorderLayout.EAST);
                component.add(row);
            }
            if (values.isEmpty()) {
                JButton add = new JButton("Add");
                add.setEnabled(enabled);
                add.setAlignmentX(Component.LEFT_ALIGNMENT);
                add.addActionListener(e -> addValue(true));
                component.add(add);
            }
            component.revalidate();
            component.repaint();
        }
    }

    // ================================================================ helpers

    /**
     * Calls a Runnable whenever the text of a text component changes.
     */
    private static final class TextListener implements DocumentListener {
        private final Runnable onChange;

        private TextListener(Runnable onChange) {
            this.onChange = onChange;
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            onChange.run();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            onChange.run();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            onChange.run();
        }
    }

    private static int readInt(Element element, String attribute, int defaultValue) throws XMLSerializationException {
        String stored = element.getAttributeValue(attribute);
        if (stored == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(stored);
        } catch (NumberFormatException e) {
            throw new XMLSerializationException("Invalid " + attribute + " " + stored, e);
        }
    }

    private static double readDouble(Element element, String attribute, double defaultValue) throws XMLSerializationException {
        String stored = element.getAttributeValue(attribute);
        if (stored == null) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(stored);
        } catch (NumberFormatException e) {
            throw new XMLSerializationException("Invalid " + attribute + " " + stored, e);
        }
    }

    private static void writePossibleValues(Element element, List<? extends OptionValue> values) {
        Element possible = new Element("possibleValues");
        for (OptionValue value : values) {
            possible.addContent(value.toXML());
        }
        element.addContent(possible);
    }

    @SuppressWarnings("unchecked")
    private static <V extends OptionValue> List<V> readPossibleValues(Element element) throws XMLSerializationException {
        List<V> result = new ArrayList<>();
        Element possible = element.getChild("possibleValues");
        if (possible != null) {
            for (Element valueElement : children(possible)) {
                result.add((V) OptionValue.fromXML(valueElement));
            }
        }
        return result;
    }

    /**
     * @return the value named by the text (or, failing that, labelled by it)
     */
    private static <V extends OptionValue> V findPossibleValue(List<V> values, String text, String optionName) {
        for (V value : values) {
            if (value.getName().equals(text)) {
                return value;
            }
        }
        for (V value : values) {
            if (value.getLabel() != null && value.getLabel().equals(text)) {
                return value;
            }
        }
        throw new IllegalArgumentException("'" + text + "' is not a possible value of " + optionName + " (" + describePossibleValues(values) + ")");
    }

    private static String describePossibleValues(List<? extends OptionValue> values) {
        List<String> names = new ArrayList<>();
        for (OptionValue value : values) {
            names.add(value.getName());
        }
        return String.join(", ", names);
    }
}
