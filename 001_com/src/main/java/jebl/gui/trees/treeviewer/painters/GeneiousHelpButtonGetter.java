/*
 * Supplies CollapsedNodeLabelPainter with help buttons made by GuiUtilities; calling
 * installImplementation registers the one shared instance as HelpButtonGetter's implementation.
 */
package jebl.gui.trees.treeviewer.painters;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.obfuscation.DontObfuscateClassName;

import javax.swing.JButton;

public class GeneiousHelpButtonGetter extends CollapsedNodeLabelPainter.HelpButtonGetter.Factory implements DontObfuscateClassName {
    public static void installImplementation(){
        // Class loading runs the field initializer below first, so instance is already set here.
        CollapsedNodeLabelPainter.HelpButtonGetter.setImplementation(instance);
    }
    private static GeneiousHelpButtonGetter instance = new GeneiousHelpButtonGetter();

    /**
     * Private, so the static field holds the only instance.
     */
    private GeneiousHelpButtonGetter(){}

    protected JButton get(String title, String message) {
        return GuiUtilities.createHelpButton(title, message);
    }
}
