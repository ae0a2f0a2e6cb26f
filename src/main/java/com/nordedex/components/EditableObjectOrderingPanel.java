package com.nordedex.components;

import com.nordedex.geneious.laf.LookAndFeelUtilities;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JList;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

/**
 * A list of objects that the user can add to, edit, remove from and (optionally) put in another order. The panel
 * shows the list it is given and reorders it in place; adding, editing and removing are left to handlers, which
 * change the list and then call {@link #contentsChanged()}.
 */
public class EditableObjectOrderingPanel extends GPanel {

    /**
     * Adds an object to the list.
     */
    public interface AddClickHandler {
        /**
         * @param currentSelectedIndex index of the selected object, or -1 if none
         * @return index of the added object, to select it; -1 if nothing was added
         */
        int addClick(int currentSelectedIndex);
    }

    /**
     * Edits an object of the list.
     */
    public interface EditClickHandler {
        /**
         * @param currentSelectedIndex index of the object to edit
         * @param inputEvent           the action that asked for the edit
         * @return true if the object was changed
         */
        boolean editClick(int currentSelectedIndex, ActionEvent inputEvent);
    }

    /**
     * Removes an object from the list.
     */
    public interface RemoveClickHandler {
        /**
         * @param currentSelectedIndex index of the object to remove
         * @return true if it was removed
         */
        boolean removeClick(int currentSelectedIndex);
    }

    private final List<?> objects;
    private final ObjectOrderingComponent orderingComponent;
    private final JButton addButton;
    private final JButton editButton;
    private final JButton removeButton;
    private final EditClickHandler editor;

    /**
     * @param objects           the objects shown, in order; the panel reorders this list itself
     * @param visibleRows       how many objects show without scrolling
     * @param adder             adds objects
     * @param editor            edits objects
     * @param remover           removes objects
     * @param reorderable       true to offer buttons that move the selected object up and down
     * @param editOnDoubleClick true to edit an object when it is double-clicked
     */
    public EditableObjectOrderingPanel(List<?> objects, int visibleRows, AddClickHandler adder, EditClickHandler editor,
                                       RemoveClickHandler remover, boolean reorderable, boolean editOnDoubleClick) {
        // The gap is horizontal only, between the list and the button column.
        super(new BorderLayout(LookAndFeelUtilities.getStandardGap(), 0));
        this.objects = objects;
        this.editor = editor;
        orderingComponent = new ObjectOrderingComponent(objects, visibleRows, reorderable);
        JList<Object> list = orderingComponent.getList();

        addButton = new AddButton(new AbstractAction("Add") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The adder gets -1 with nothing selected. The list is refreshed even if nothing
                // was added; the returned index is selected only if it lies in the new list.
                int added = adder.addClick(list.getSelectedIndex());
                contentsChanged();
                if (added >= 0 && added < objects.size()) {
                    list.setSelectedIndex(added);
                }
            }
        });
        editButton = new GButton(new AbstractAction("Edit...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                edit(e);
            }
        });
        removeButton = new RemoveButton(new AbstractAction("Remove") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Does nothing without a selection. Afterwards the same index is selected, or the
                // new last one: removing index 4 of 5 leaves 4 objects and selects index 3.
                int index = list.getSelectedIndex();
                if (index >= 0 && remover.removeClick(index)) {
                    contentsChanged();
                    if (!objects.isEmpty()) {
                        list.setSelectedIndex(Math.min(index, objects.size() - 1));
                    }
                }
            }
        });
        if (editOnDoubleClick) {
            list.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // locationToIndex returns the nearest row, so this only rules out an empty
                    // list; the edit applies to the selected object, not the clicked one.
                    if (e.getClickCount() == 2 && list.locationToIndex(e.getPoint()) >= 0) {
                        // The double-click becomes an ActionEvent with its time and modifiers, so
                        // the editor sees the same kind of event as from the Edit button.
                        edit(new ActionEvent(list, ActionEvent.ACTION_PERFORMED, "edit", e.getWhen(), e.getModifiersEx()));
                    }
                }
            });
        }
        // Edit and Remove follow the selection.
        list.addListSelectionListener(e -> updateButtons());

        GPanel buttons = new GPanel(null);
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
        // Buttons stack top to bottom as Add, Remove, Edit.
        for (JButton button : new JButton[]{addButton, removeButton, editButton}) {
            button.setAlignmentX(Component.CENTER_ALIGNMENT);
            buttons.add(button);
        }
        add(orderingComponent, BorderLayout.CENTER);
        add(buttons, BorderLayout.EAST);
        updateButtons();
    }

    /**
     * @return the list with its reordering controls; its change listeners are told when the user reorders the objects
     */
    public ObjectOrderingComponent getObjectOrderingComponent() {
        return orderingComponent;
    }

    /**
     * Shows the objects again after the list was changed from outside, and tells property change listeners.
     */
    public void contentsChanged() {
        orderingComponent.contentsChanged();
        JList<Object> list = orderingComponent.getList();
        // A selection past the end, left when the list shrank from outside, is cleared; with 5
        // objects, index 5 goes.
        if (list.getSelectedIndex() >= objects.size()) {
            list.clearSelection();
        }
        updateButtons();
        // The old value is null so the event fires even though the new value is the same list
        // instance each time.
        firePropertyChange("contents", null, objects);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Button states depend on the panel's enabled state, so they are recomputed.
        super.setEnabled(enabled);
        orderingComponent.setEnabled(enabled);
        updateButtons();
    }

    private void edit(ActionEvent event) {
        int index = orderingComponent.getList().getSelectedIndex();
        if (index >= 0 && editor.editClick(index, event)) {
            contentsChanged();
            // Reselected after the refresh, unless the edit left the list shorter than the index.
            if (index < objects.size()) {
                orderingComponent.getList().setSelectedIndex(index);
            }
        }
    }

    private void updateButtons() {
        // Add is available without a selection; Edit and Remove need one.
        boolean selected = orderingComponent.getList().getSelectedIndex() >= 0;
        addButton.setEnabled(isEnabled());
        editButton.setEnabled(isEnabled() && selected);
        removeButton.setEnabled(isEnabled() && selected);
    }
}
