package com.nordedex.iseek.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.nordedex.iseek.application.ISeekBootstrap;
import com.nordedex.iseek.standard.agents.AgentPlugin;

import java.io.File;
import java.util.Collections;

import javax.swing.JTable;

import org.junit.Test;

public class PluginTableTest {

    @Test
    public void aFeatureIsSwitchedOffInTheFeatureSetTable() {
        ISeekBootstrap.initialise();
        PluginDescriptor feature = new PluginDescriptor(new AgentPlugin());
        PluginTable featureTable = new PluginTable(Collections.singletonList(feature), true, PluginTable.PluginControl.ENABLE);
        JTable table = (JTable) featureTable.getViewport().getView();
        // Column 2 is Enabled, so writing false into row 0, column 2 switches the only feature
        // off.
        assertEquals("Description, Categories, Enabled and Info", 4, table.getColumnCount());
        table.setValueAt(false, 0, 2);
        assertEquals(Collections.singletonMap(feature, false), featureTable.getInstalledPluginStates());
    }

    @Test
    public void aJarWhoseNameIsPartOfItsFolderNameIsNotAFolderPlugin() {
        // The folder name "tools" contains the jar name "tool" but is not equal to it, so the jar
        // does not count as a folder plugin.
        assertFalse(PluginInstaller.isInPluginNamedFolder(new File("tools", "tool.jar")));
    }
}
