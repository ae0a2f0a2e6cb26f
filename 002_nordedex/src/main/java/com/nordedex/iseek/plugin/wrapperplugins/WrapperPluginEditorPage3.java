/*
 * Edits the list of command-line options a wrapper plugin shows its users: a JList over the
 * options list shows each CommandLineOption, and toolbar actions add, edit, delete, reorder and
 * preview them. The list model is first filled by rebuilding CommandLineOption objects from the
 * Options form and side maps stored in WrapperPluginData. Each add, edit, delete or move then
 * calls refreshOptionModel. That call builds a fresh form through buildOptions and passes it back
 * to the data via initialize, along with per-option alphabets, platforms, separators, row ids and
 * order. When the plugin supports both nucleotide and protein alphabets, an alphabet-specific
 * panel is added whose changes trigger the same refresh.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.AbstractListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.virion.jam.util.SimpleListener;

/**
 * GUI for the option settings page of the WrapperPlugin editor.
 */
public class WrapperPluginEditorPage3 extends ChangeNotifyingComponent {
    
    /**
     * Opens an option-creation dialog that is told whether the plugin has more than one alphabet
     * and which names are in use. On OK, the built option is appended to the end of the list and
     * pushed to data.
     */
    private GeneiousAction addAction = new GeneiousAction("Add...", "Add a new option", StandardIcons.plus.getIcons()) {
        @Override
        public void actionPerformed(ActionEvent e) {

            OptionCreationOptions options = new OptionCreationOptions(data.getAlphabets().size() > 1, getExistingNames());
            if(Dialogs.showOptionsDialog(options, "Add Option", false)) {
                listModel.add(options.buildOption());
                refreshOptionModel();
                updateActionStates();
            }
        }
    };

    /**
     * Names of every option currently listed, handed to the creation dialog so new names can be
     * checked against them.
     */
    private Set<String> getExistingNames() {
        Set<String> names = new HashSet<String>();
        for (CommandLineOption option : options) {
            names.add(option.getName());
        }
        return names;
    }

    /**
     * Replaces the selected option in place. Its own name is removed from the taken set so it can
     * be saved without renaming. Action states are not recomputed, since the list size and
     * selection stay the same.
     */
    private GeneiousAction editAction = new GeneiousAction("Edit...", "edit the selected option", StandardIcons.edit.getIcons()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            int selectedIndex = optionList.getSelectedIndex();
            if(selectedIndex < 0) {
                return;
            }
            CommandLineOption option = listModel.get(selectedIndex);
            Set<String> names = getExistingNames();
            names.remove(option.getName());
            OptionCreationOptions options = new OptionCreationOptions(option, data.getAlphabets().size() > 1, names);
            if(Dialogs.showOptionsDialog(options, "Edit Option", false)) {
                listModel.set(selectedIndex, options.buildOption());
                refreshOptionModel();
            }

        }
    };

    /**
     * After removal, action states are recomputed because the list size has changed.
     */
    private GeneiousAction deleteAction = new GeneiousAction("Delete", "Deletes the selected option", StandardIcons.delete.getIcons()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            int selectedIndex = optionList.getSelectedIndex();
            if(selectedIndex < 0) {
                return;
            }
            listModel.remove(selectedIndex);
            refreshOptionModel();
            updateActionStates();
        }
    };

    /**
     * Swaps with the previous entry and moves the selection with it. updateActionStates disables
     * this action at index 0, so index - 1 is not negative when it is run from the toolbar. The
     * selection change reaches the list's selection listener, which refreshes the action states.
     */
    private GeneiousAction moveUpAction = new GeneiousAction("Move up", "", StandardIcons.upArrow.getIcons()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                int selectedIndex = optionList.getSelectedIndex();
                if(selectedIndex < 0) {
                    return;
                }
                // swap fires no list-model event of its own.
                listModel.swap(selectedIndex, selectedIndex - 1);
                optionList.setSelectedIndex(selectedIndex - 1);
                refreshOptionModel();
            }
        };



    /**
     * Mirror of move up: swaps with the next entry and moves the selection; updateActionStates
     * disables it on the last row.
     */
    private GeneiousAction moveDownAction = new GeneiousAction("Move down", "", StandardIcons.downArrow.getIcons()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            int selectedIndex = optionList.getSelectedIndex();
            if(selectedIndex < 0) {
                return;
            }
            listModel.swap(selectedIndex, selectedIndex + 1);
            optionList.setSelectedIndex(selectedIndex + 1);
            refreshOptionModel();
        }
    };

    /**
     * Pushes the current list into data. The side maps record only exceptions: alphabets equal to
     * CommandLineOption.ALPHABETS, platforms equal to PLATFORMS, and null or single-space
     * separators are left out. Row ids and name order are recorded for every option. When
     * addSingleOption reads these maps back, a missing name yields null.
     */
    private void refreshOptionModel() {
        Options builtOptions = buildOptions();
        Map<String, List<SequenceDocument.Alphabet>> optionAlphabets = new HashMap<String, List<SequenceDocument.Alphabet>>();
        for (CommandLineOption newOptionsEntry : options) {
            List<SequenceDocument.Alphabet> alphabets = newOptionsEntry.getAlphabets();
            if(!alphabets.equals(CommandLineOption.ALPHABETS)) {
                optionAlphabets.put(newOptionsEntry.getName(), alphabets);
            }
        }
        Map<String, List<Utils.Platform>> optionPlatforms = new HashMap<String, List<Utils.Platform>>();
        for (CommandLineOption newOptionsEntry : options) {
            List<Utils.Platform> platforms = newOptionsEntry.getPlatforms();
            if(!platforms.equals(CommandLineOption.PLATFORMS)) {
                optionPlatforms.put(newOptionsEntry.getName(), platforms);
            }
        }
        Map<String, String> optionSeparators = new HashMap<String, String>();
        for (CommandLineOption pluginOption : options) {
            String optionsSeparator = pluginOption.getParentName();
            if(optionsSeparator != null && !optionsSeparator.equals(" ")) {
                optionSeparators.put(pluginOption.getName(), optionsSeparator);
            }
        }
        Map<String, String> optionRowIds = new HashMap<String, String>();
        for (CommandLineOption pluginOption : options) {
            optionRowIds.put(pluginOption.getName(), pluginOption.settings.valueKey);
        }
        // Name order follows list order, and the list model's constructor replays it when the page
        // is reopened.
        List<String> newOptionsOrder = options.stream().map(CommandLineOption::getName).collect(Collectors.toList());
        data.initialize(builtOptions, alphabetOptions, optionAlphabets, optionPlatforms, optionSeparators, newOptionsOrder, optionRowIds);
    }

    /**
     * Turns the list into an Options form. Options sharing a non-empty dependency key form one
     * horizontal row, placed where the group's first member sits. An option naming a parent goes
     * into a child section of that name, created the first time it is needed.
     */
    private Options buildOptions() {
        Options result = new Options(WrapperPluginEditorPage3.class);
        Map<CommandLineOption, Options.Option<?, ?>> optionMap = new LinkedHashMap<>();
        Map<String, List<CommandLineOption>> joinedOptions = new LinkedHashMap<>();

        // Groups by dependency key in list order. Example: list A (key r1), B (no key), C (key r1)
        // gives r1 → [A, C]; the loop below adds A and C on one row when it reaches A, then adds B
        // and skips C, so C appears before B in the form.
        for (CommandLineOption pluginOption : options) {
            String rowId = pluginOption.getDependencyKey();
            if(!rowId.isEmpty()) {
                joinedOptions.computeIfAbsent(rowId, s -> new ArrayList<>()).add(pluginOption);
            }
        }


        for (CommandLineOption pluginOption : options) {
            // options sharing a row are all added when the first of them is reached
            if(!pluginOption.getDependencyKey().isEmpty()) {
                List<CommandLineOption> optionList = joinedOptions.get(pluginOption.getDependencyKey());
                int index = optionList.indexOf(pluginOption);
                if(index > 0) {
                    continue;
                }
            }
            // A joined row goes entirely into the section named by its first member.
            String parentOptionName = pluginOption.getParentOptionName();
            Options parent;
            if(!parentOptionName.isEmpty()) {
                parent = result.getChildOptions().get(parentOptionName);
                if (parent == null) {
                    parent = new Options(WrapperPluginEditorPage3.class);
                    result.addChildOptions(parentOptionName, parentOptionName, "", parent);
                }
            } else {
                parent = result;
            }
            if(!pluginOption.getDependencyKey().isEmpty()) {
                parent.beginAlignHorizontally();
                for (CommandLineOption aJoinedOption : joinedOptions.get(pluginOption.getDependencyKey())) {
                    Options.Option<?, ?> optionsOption = aJoinedOption.addToOptions(parent);
                    optionMap.put(aJoinedOption, optionsOption);
                }
                parent.endAlignHorizontally();
            } else {
                Options.Option<?, ?> optionsOption = pluginOption.addToOptions(parent);
                optionMap.put(pluginOption, optionsOption);
            }
        }
        // Dependencies are wired only after every option exists, since an option may depend on one
        // added later; optionMap supplies each option's own control and result is the whole form.
        for (CommandLineOption pluginOption : options) {
            pluginOption.applyDependencies(optionMap.get(pluginOption), result);
        }
        return result;
    }

    /**
     * Shows a freshly built form in a dialog; this action stores nothing from that dialog.
     */
    private GeneiousAction previewAction = new GeneiousAction("Preview", "") {
        @Override
        public void actionPerformed(ActionEvent e) {
            Dialogs.showOptionsDialog(buildOptions(), "Options Preview", false);
        }
    };
    private JPanel panel;
    /**
     * Null unless the plugin supports both nucleotide and protein; refreshOptionModel passes it to
     * data.initialize in either case.
     */
    private final AlphabetSpecificOptions alphabetOptions;
    private JList optionList;
    /**
     * Backing list shared by the list model, the actions and buildOptions; OptionListModel has no
     * storage of its own.
     */
    private final List<CommandLineOption> options = new ArrayList<CommandLineOption>();
    private OptionListModel listModel;
    private final WrapperPluginData data;

    /**
     * List model view over the outer options list; add, set and remove notify the JList, while
     * swap fires nothing.
     */
    private class OptionListModel extends AbstractListModel {

        /**
         * Rebuilds CommandLineOptions from a stored form. Each name in optionsOrder is looked up
         * first among the top-level options, then in each child section, whose key becomes the
         * option's section name. A name found nowhere throws IllegalStateException, so the order
         * and the form must agree.
         */
        public OptionListModel(Options options, Map<String, List<SequenceDocument.Alphabet>> supportedAlphabets, Map<String, List<Utils.Platform>> supportedPlatforms, Map<String, String> optionSeparators, List<String> optionsOrder, Map<String, String> optionRowIds) {
            for (String optionName : optionsOrder) {
                String sectionName = "";
                Options.Option<?, ?> option = options.getOption(optionName);
                if(option == null) {
                    for(Map.Entry<String, Options> childOptions : options.getChildOptions().entrySet()) {
                        option = childOptions.getValue().getOption(optionName);
                        if(option != null) {
                            sectionName = childOptions.getKey();
                            break;
                        }
                    }
                }
                if(option == null) {
                    throw new IllegalStateException();
                }
                addSingleOption(supportedAlphabets, supportedPlatforms, optionSeparators, option, sectionName, optionRowIds);
            }

        }

        private void addSingleOption(Map<String, List<SequenceDocument.Alphabet>> supportedAlphabets, Map<String, List<Utils.Platform>> supportedPlatforms, Map<String, String> optionSeparators, Options.Option<?, ?> option, String sectionName, Map<String, String> optionRowIds) {
            // Combines the stored side-map entries with the option's advanced and fill-width
            // flags; a name absent from the row id map gets an empty row id.
            CommandLineOption.OptionSettings optionSettings = new CommandLineOption.OptionSettings(supportedAlphabets.get(option.getName()), supportedPlatforms.get(option.getName()), optionSeparators.get(option.getName()), option.isAdvanced(), option.isFillHorizontalSpace(), sectionName, optionRowIds.getOrDefault(option.getName(), ""));
            Map<String, String> tempDependencies = new LinkedHashMap<>();
            for (Map.Entry<Options.Option, Object> entry : option.getDependents().entrySet()) {
                String dependentName = entry.getKey().getName();
                tempDependencies.put(dependentName, entry.getValue().toString());
            }
            // Inverse dependencies go into the same map with their values prefixed by a marker
            // string, so the two kinds stay distinct. A dependent present in both keeps only the
            // prefixed value, because the later put overwrites the first.
            for (Map.Entry<Options.Option, Object> entry : option.getDependentsIfNot().entrySet()) {
                String dependentName = entry.getKey().getName();
                tempDependencies.put(dependentName, "***dependentIsNot***" + entry.getValue().toString());
            }
            optionSettings.setDependencies(tempDependencies);
            add(CommandLineOption.create(option, optionSettings));
        }

        @Override
        public int getSize() {
            return options.size();
        }

        @Override
        public Object getElementAt(int index) {
            return options.get(index);
        }

        public void add(CommandLineOption newOption) {
            options.add(newOption);
            fireIntervalAdded(this, options.size() - 1, options.size() - 1);
        }

        public void set(int index, CommandLineOption newOption) {
            options.set(index, newOption);
            fireContentsChanged(this,index, index);
        }

        public void remove(int index) {
            options.remove(index);
            fireIntervalRemoved(this, index, index);
        }

        public CommandLineOption get(int index) {
            return options.get(index);
        }

        public void swap(int index1, int index2) {
            CommandLineOption temp = options.get(index1);
            options.set(index1, options.get(index2));
            options.set(index2, temp);
        }
    }

    /**
     * Lays out the toolbar on top, the label and option list in the centre, and for two-alphabet
     * plugins the alphabet panel at the bottom. Data is not rewritten here; the first refresh
     * comes with the first edit or alphabet change.
     */
    public WrapperPluginEditorPage3(WrapperPluginData data) {
        this.data = data;
        panel = new JPanel();
        panel.setLayout(new BorderLayout());

        GeneiousActionToolbar toolbar = createToolbar();
        panel.add(toolbar, BorderLayout.NORTH);

        JPanel content = new JPanel(new BorderLayout());
        content.add(new GLabel("<html>This page lets you associate graphical options displayed to the user each time they use the plugin with command line options.</html>"), BorderLayout.NORTH);
        content.add(createOptionList(), BorderLayout.CENTER);

        panel.add(content, BorderLayout.CENTER);
        // Reads optionList, so it must follow createOptionList.
        updateActionStates();

        if(data.getAlphabets().contains(SequenceDocument.Alphabet.NUCLEOTIDE) && data.getAlphabets().contains(SequenceDocument.Alphabet.PROTEIN)) {
            SimpleListener refresh = new SimpleListener() {
                @Override
                public void objectChanged() {
                    refreshOptionModel();
                }
            };
            alphabetOptions = new AlphabetSpecificOptions(refresh, data.getNucleotideOptions(), data.getProteinOptions());
            panel.add(alphabetOptions.getPanel(), BorderLayout.SOUTH);
        } else {
            alphabetOptions = null;
        }
    }

    private JComponent createOptionList() {
        optionList = new JList();
        // Fills the options list from data's stored form and maps, then selects the first entry
        // when there is one, so edit and delete start enabled.
        listModel = new OptionListModel(data.getOptions2(), data.getOptionAlphabets(), data.getOptionPlatforms(), data.getOptionSeparators(), data.getOptionsOrder(), data.getOptionRowIds());
        optionList.setModel(listModel);
        optionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        optionList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                updateActionStates();
            }
        });
        optionList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click edits the selected row; the null event is never read by the edit
                // action.
                if(e.getClickCount() == 2) {
                    editAction.actionPerformed(null);
                }
            }
        });
        if (listModel.getSize() > 0) {
            optionList.setSelectedIndex(0);
        }
        
        JScrollPane pane = new JScrollPane(optionList);
        pane.setPreferredSize(new Dimension(100, 400));
        return pane;
    }

    /**
     * Move up needs an index above 0, and move down needs one below the last row. With no
     * selection the index is -1, so move down is enabled whenever the list is non-empty, and its
     * own guard then returns. Preview needs at least one option.
     */
    private void updateActionStates() {
        boolean hasSelection = !optionList.getSelectionModel().isSelectionEmpty();
        int selectedIndex = optionList.getSelectedIndex();

        editAction.setEnabled(hasSelection);
        moveUpAction.setEnabled(selectedIndex > 0);
        moveDownAction.setEnabled(selectedIndex < options.size() - 1);
        deleteAction.setEnabled(hasSelection);
        previewAction.setEnabled(!options.isEmpty());
    }

    private GeneiousActionToolbar createToolbar() {
        // Toolbar settings use a preferences node for this class's package, and the buttons appear
        // in the order they are added.
        GeneiousActionToolbar toolbar = new GeneiousActionToolbar(Preferences.userNodeForPackage(this.getClass()), false, true, true);
        toolbar.setPopupEnabled(false);
        toolbar.addAction(addAction);
        toolbar.addAction(editAction);
        toolbar.addAction(deleteAction);
        toolbar.addAction(moveUpAction);
        toolbar.addAction(moveDownAction);
        toolbar.addAction(previewAction);
        return toolbar;
    }

    @Override
    public JComponent createComponent() {
        return panel;
    }
}
