package com.nordedex.components;

import com.nordedex.geneious.laf.LookAndFeelUtilities;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;

/**
 * A list of objects with buttons that move the selected object up and down. It shows the list it is given and
 * reorders that list in place.
 */
public class ObjectOrderingComponent extends GPanel {

    private final List<?> objects;
    private final ObjectListModel model;
    private final JList<Object> list;
    private final SimpleListenerManager changeListeners = new SimpleListenerManager();
    private final JButton upButton;
    private final JButton downButton;

    /**
     * @param objects     the objects shown, in order; reordered in place
     * @param visibleRows how many objects show without scrolling
     * @param reorderable true to show the buttons that move objects
     */
    public ObjectOrderingComponent(List<?> objects, int visibleRows, boolean reorderable) {
        super(new BorderLayout(LookAndFeelUtilities.getStandardGap(), 0));
        this.objects = objects;
        model = new ObjectListModel();
        list = new JList<>(model);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(visibleRows);
        add(new JScrollPane(list), BorderLayout.CENTER);
        upButton = new GButton(new AbstractAction("Up") {
            @Override
            public void actionPerformed(ActionEvent e) {
                move(-1);
            }
        });
        downButton = new GButton(new AbstractAction("Down") {
            @Override
            public void actionPerformed(ActionEvent e) {
                move(1);
            }
        });
        if (reorderable) {
            GPanel buttons = new GPanel(null);
            buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
            upButton.setAlignmentX(Component.CENTER_ALIGNMENT);
            downButton.setAlignmentX(Component.CENTER_ALIGNMENT);
            buttons.add(upButton);
            buttons.add(downButton);
            add(buttons, BorderLayout.WEST);
        }
        list.addListSelectionListener(e -> updateButtons());
        updateButtons();
    }

    /**
     * Adds a listener told when the user moves an object.
     */
    public void addChangeListener(SimpleListener listener) {
        changeListeners.add(listener);
    }

    /**
     * @return the list showing the objects
     */
    JList<Object> getList() {
        return list;
    }

    /**
     * Shows the objects again after the list was changed from outside.
     */
    void contentsChanged() {
        model.changed();
        updateButtons();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        list.setEnabled(enabled);
        updateButtons();
    }

    private void move(int offset) {
        int index = list.getSelectedIndex();
        int target = index + offset;
        if (index < 0 || target < 0 || target >= objects.size()) {
            return;
        }
        Collections.swap(objects, index, target);
        model.changed();
        list.setSelectedIndex(target);
        list.ensureIndexIsVisible(target);
        changeListeners.fire();
    }

    private void updateButtons() {
        int index = list.getSelectedIndex();
        upButton.setEnabled(isEnabled() && index > 0);
        downButton.setEnabled(isEnabled() && index >= 0 && index < objects.size() - 1);
    }

    /**
     * Shows the objects of the list as they are now.
     */
    private final class ObjectListModel extends AbstractListModel<Object> {
        private int shownSize = objects.size();

        @Override
        public int getSize() {
            return objects.size();
        }

        @Override
        public Object getElementAt(int index) {
            return objects.get(index);
        }

        private void changed() {
            int previousSize = shownSize;
            shownSize = objects.size();
            if (previousSize > shownSize) {
                fireIntervalRemoved(this, shownSize, previousSize - 1);
            } else if (shownSize > previousSize) {
                fireIntervalAdded(this, previousSize, shownSize - 1);
            }
            if (shownSize > 0) {
                fireContentsChanged(this, 0, shownSize - 1);
            }
        }
    }
}
