package com.nordedex.components;

import com.nordedex.geneious.laf.LookAndFeelUtilities;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

/**
 * A combo box for choosing a service (a database, a folder) from parts of the service tree. One filter says which
 * services (with everything below them) are shown at all, another which of those can be chosen; the others are
 * shown greyed out, as headings of the services below them.
 */
public class ServiceTreeComboBox extends GComboBox<ServiceTreeComboBox.Entry> {

    /**
     * Says yes or no to a service.
     */
    public interface ServiceFilter {
        boolean isTrue(GeneiousService service);
    }

    /**
     * A service in the list, with its depth in the tree shown and whether it can be chosen.
     */
    public static final class Entry {
        private final GeneiousService service;
        private final int depth;
        private final boolean selectable;

        private Entry(GeneiousService service, int depth, boolean selectable) {
            this.service = service;
            this.depth = depth;
            this.selectable = selectable;
        }

        public GeneiousService getService() {
            return service;
        }

        @Override
        public String toString() {
            return service.getName();
        }
    }

    private final List<GeneiousService> roots;
    private final ServiceFilter selectableFilter;
    private final ServiceFilter subtreeFilter;
    private final boolean flat;
    private final EntryModel model;
    private int maximumWidth = Integer.MAX_VALUE;

    /**
     * @param roots            the services whose trees are offered
     * @param selectableFilter says which services can be chosen
     * @param subtreeFilter    says which services are shown, with the services below them
     * @param flat             true to list only the services that can be chosen, without the tree's indentation
     */
    public ServiceTreeComboBox(List<GeneiousService> roots, ServiceFilter selectableFilter, ServiceFilter subtreeFilter, boolean flat) {
        this(new EntryModel(), roots, selectableFilter, subtreeFilter, flat);
    }

    private ServiceTreeComboBox(EntryModel model, List<GeneiousService> roots, ServiceFilter selectableFilter, ServiceFilter subtreeFilter, boolean flat) {
        super(model);
        this.model = model;
        this.roots = new ArrayList<>(roots);
        this.selectableFilter = selectableFilter;
        this.subtreeFilter = subtreeFilter;
        this.flat = flat;
        setRenderer(new EntryRenderer());
        refresh();
    }

    /**
     * Reads the service trees again (e.g. after a folder was added), keeping the chosen service if it is still there.
     */
    public void refresh() {
        GeneiousService selected = getSelectedService();
        List<Entry> entries = new ArrayList<>();
        for (GeneiousService root : roots) {
            addEntries(entries, root, 0);
        }
        model.setEntries(entries);
        if (selected != null) {
            setSelectedService(selected);
        }
    }

    private void addEntries(List<Entry> entries, GeneiousService service, int depth) {
        if (!subtreeFilter.isTrue(service)) {
            return;
        }
        boolean selectable = selectableFilter.isTrue(service);
        if (!flat || selectable) {
            entries.add(new Entry(service, flat ? 0 : depth, selectable));
        }
        for (GeneiousService child : service.getChildServices()) {
            addEntries(entries, child, depth + 1);
        }
    }

    /**
     * @return the chosen service, or null if none
     */
    public GeneiousService getSelectedService() {
        Object selected = getSelectedItem();
        return selected instanceof Entry ? ((Entry) selected).service : null;
    }

    /**
     * Chooses a service; nothing happens if it is not in the list or can't be chosen.
     */
    public void setSelectedService(GeneiousService service) {
        for (int i = 0; i < model.getSize(); i++) {
            Entry entry = model.getElementAt(i);
            if (entry.service == service && entry.selectable) {
                setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * Keeps the combo box from growing wider than this (its list drops down as wide as it needs).
     */
    public void setMaximumWidth(int width) {
        maximumWidth = width;
        revalidate();
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        size.width = Math.min(size.width, maximumWidth);
        return size;
    }

    @Override
    public Dimension getMaximumSize() {
        Dimension size = super.getMaximumSize();
        size.width = Math.min(size.width, maximumWidth);
        return size;
    }

    /**
     * The entries; choosing one that can't be chosen chooses the next one that can (or the one before if none
     * follows).
     */
    private static final class EntryModel extends DefaultComboBoxModel<Entry> {

        void setEntries(List<Entry> entries) {
            removeAllElements();
            for (Entry entry : entries) {
                addElement(entry);
            }
            Object selected = getSelectedItem();
            if (!(selected instanceof Entry) || !((Entry) selected).selectable) {
                for (int i = 0; i < getSize(); i++) {
                    if (getElementAt(i).selectable) {
                        setSelectedItem(getElementAt(i));
                        break;
                    }
                }
            }
        }

        @Override
        public void setSelectedItem(Object item) {
            if (item instanceof Entry && !((Entry) item).selectable) {
                int index = getIndexOf(item);
                Entry replacement = null;
                for (int i = index + 1; i < getSize() && replacement == null; i++) {
                    if (getElementAt(i).selectable) {
                        replacement = getElementAt(i);
                    }
                }
                for (int i = index - 1; i >= 0 && replacement == null; i--) {
                    if (getElementAt(i).selectable) {
                        replacement = getElementAt(i);
                    }
                }
                item = replacement;
            }
            super.setSelectedItem(item);
        }
    }

    /**
     * Shows an entry with its service's icon, indented by its depth, greyed out if it can't be chosen.
     */
    private static final class EntryRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected && isSelectable(value), cellHasFocus);
            if (value instanceof Entry) {
                Entry entry = (Entry) value;
                Icons icons = entry.service.getIcons();
                label.setIcon(icons == null ? null : icons.getIcon16());
                int indent = index < 0 ? 0 : entry.depth * 2 * LookAndFeelUtilities.getPadding();
                label.setBorder(BorderFactory.createEmptyBorder(1, indent + 2, 1, 2));
                if (!entry.selectable) {
                    label.setForeground(UI.General.getTextStatusColor());
                }
            }
            return label;
        }

        private static boolean isSelectable(Object value) {
            return !(value instanceof Entry) || ((Entry) value).selectable;
        }
    }
}
