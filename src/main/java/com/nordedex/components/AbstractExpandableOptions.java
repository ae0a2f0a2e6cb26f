package com.nordedex.components;

import com.nordedex.geneious.publicapi.components.GPanel;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

import javax.swing.Icon;
import javax.swing.JComponent;
import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

/**
 * A panel of named sections, each of which can be expanded (its component shown) or collapsed. Subclasses decide
 * how the sections and the controls that expand them are laid out. Which sections are expanded is remembered in
 * the preferences under the panel's name.
 */
public abstract class AbstractExpandableOptions extends GPanel {

    private static final String EXPANDED_KEY_SUFFIX = ".expandedSections";

    /**
     * What a section is called and how it is shown.
     */
    public static class SectionInfo {
        private final String name;
        private final String title;
        private final Icon icon;
        private boolean visible = true;

        /**
         * @param name  identifies the section
         * @param title shown to the user
         * @param icon  shown beside or instead of the title; may be null
         */
        public SectionInfo(String name, String title, Icon icon) {
            this.name = name;
            this.title = title;
            this.icon = icon;
        }

        public String getName() {
            return name;
        }

        public String getTitle() {
            return title;
        }

        public Icon getIcon() {
            return icon;
        }

        public boolean isVisible() {
            return visible;
        }

        /**
         * Shows or hides the section (with its control) altogether.
         */
        public void setVisible(boolean visible) {
            this.visible = visible;
        }
    }

    /**
     * A section: its description, its component and whether it is expanded.
     */
    protected static final class Section {
        final SectionInfo info;
        final JComponent component;
        boolean expanded;

        private Section(SectionInfo info, JComponent component, boolean expanded) {
            this.info = info;
            this.component = component;
            this.expanded = expanded;
        }
    }

    private final String preferencesName;
    private final boolean expandedByDefault;
    private final List<Section> sections = new ArrayList<>();
    private final SimpleListenerManager tabChangeListeners = new SimpleListenerManager();
    private boolean oneTabAtATime = false;
    private boolean collapsingEnabled = true;

    /**
     * @param preferencesName   name under which the expanded sections are remembered
     * @param expandedByDefault whether {@link #loadPreferences()} expands the sections when the preferences hold
     *                          nothing for this panel yet
     */
    protected AbstractExpandableOptions(String preferencesName, boolean expandedByDefault) {
        super(new BorderLayout());
        this.preferencesName = preferencesName;
        this.expandedByDefault = expandedByDefault;
    }

    /**
     * Lays out the sections again after they or their expanded state changed.
     */
    protected abstract void layoutSections();

    /**
     * @return the visible sections, in order
     */
    protected List<Section> getVisibleSections() {
        List<Section> visible = new ArrayList<>();
        for (Section section : sections) {
            if (section.info.isVisible()) {
                visible.add(section);
            }
        }
        return visible;
    }

    /**
     * @param oneAtATime true to collapse the other sections whenever one is expanded
     */
    public void setOneTabAtATime(boolean oneAtATime) {
        this.oneTabAtATime = oneAtATime;
    }

    /**
     * @param enabled false to stop the user collapsing a section other than by expanding another one
     */
    public void setCollapsingEnabled(boolean enabled) {
        this.collapsingEnabled = enabled;
    }

    protected boolean isCollapsingEnabled() {
        return collapsingEnabled;
    }

    /**
     * Adds a listener told when sections are expanded or collapsed.
     */
    public void addTabChangeListener(SimpleListener listener) {
        tabChangeListeners.add(listener);
    }

    public void removeTabChangeListener(SimpleListener listener) {
        tabChangeListeners.remove(listener);
    }

    /**
     * Adds a section.
     *
     * @param info      the section's name and title
     * @param component what the section shows when expanded
     * @param expanded  whether it starts expanded
     * @param index     where it goes among the sections; -1 (or past the end) for last
     */
    public void addSection(SectionInfo info, JComponent component, boolean expanded, int index) {
        Section section = new Section(info, component, expanded);
        if (index < 0 || index > sections.size()) {
            sections.add(section);
        } else {
            sections.add(index, section);
        }
        if (expanded && oneTabAtATime) {
            collapseAllBut(section);
        }
        layoutSections();
    }

    /**
     * Removes every section.
     */
    public void removeAllSections() {
        sections.clear();
        layoutSections();
    }

    public int getNumberOfSections() {
        return sections.size();
    }

    /**
     * @return the component of the section at an index
     */
    public JComponent getSection(int index) {
        return sections.get(index).component;
    }

    /**
     * @return the component of the section of that name, or null if there is none
     */
    public JComponent getSectionComponent(String name) {
        Section section = findSection(name);
        return section == null ? null : section.component;
    }

    /**
     * @return the names of the expanded visible sections, in order
     */
    public List<String> getSelectedTabs() {
        List<String> names = new ArrayList<>();
        for (Section section : getVisibleSections()) {
            if (section.expanded) {
                names.add(section.info.getName());
            }
        }
        return names;
    }

    /**
     * Expands or collapses a section (with one tab at a time, expanding it collapses the others).
     *
     * @param name            the section's name; nothing happens if there is no such section
     * @param expanded        true to expand it
     * @param notifyListeners true to tell the tab change listeners and remember the change in the preferences
     */
    public void setExpanded(String name, boolean expanded, boolean notifyListeners) {
        Section section = findSection(name);
        if (section == null) {
            return;
        }
        section.expanded = expanded;
        if (expanded && oneTabAtATime) {
            collapseAllBut(section);
        }
        layoutSections();
        if (notifyListeners) {
            savePreferences();
            tabChangeListeners.fire();
        }
    }

    /**
     * Expands the sections that were expanded when the preferences were last saved, if any of them are here (else,
     * if nothing was saved yet and sections are expanded by default, expands them).
     */
    public void loadPreferences() {
        String saved = preferences().get(preferencesName + EXPANDED_KEY_SUFFIX, null);
        if (saved == null) {
            if (expandedByDefault) {
                for (Section section : sections) {
                    if (oneTabAtATime && !getSelectedTabs().isEmpty()) {
                        break;
                    }
                    section.expanded = true;
                }
                layoutSections();
            }
            return;
        }
        Set<String> names = new LinkedHashSet<>(Arrays.asList(saved.split("\n")));
        boolean anyFound = false;
        for (Section section : sections) {
            if (names.contains(section.info.getName())) {
                anyFound = true;
                break;
            }
        }
        if (!anyFound) {
            return;
        }
        boolean oneExpanded = false;
        for (Section section : sections) {
            boolean expand = names.contains(section.info.getName()) && !(oneTabAtATime && oneExpanded);
            section.expanded = expand;
            oneExpanded |= expand;
        }
        layoutSections();
        tabChangeListeners.fire();
    }

    private void savePreferences() {
        preferences().put(preferencesName + EXPANDED_KEY_SUFFIX, String.join("\n", getSelectedTabs()));
    }

    private static Preferences preferences() {
        return Preferences.userNodeForPackage(AbstractExpandableOptions.class);
    }

    private void collapseAllBut(Section expandedSection) {
        for (Section section : sections) {
            if (section != expandedSection) {
                section.expanded = false;
            }
        }
    }

    private Section findSection(String name) {
        for (Section section : sections) {
            if (section.info.getName().equals(name)) {
                return section;
            }
        }
        return null;
    }
}
