package com.nordedex.iseek.application;

import static org.junit.Assert.assertEquals;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;

import org.junit.Test;

public class ActionStorageTest {

    @Test
    public void aToolbarOnlyActionCanBeRenamed() {
        ActionStorage storage = new ActionStorage(null);
        GeneiousAction action = new GeneiousAction(new GeneiousActionOptions("Old name")) {
            public void actionPerformed(ActionEvent e) {
            }
        };
        AbstractButton button = storage.addToToolbar(action);
        storage.refreshAction(action);
        action.setName("New name");
        assertEquals("New name", button.getText());
    }
}
