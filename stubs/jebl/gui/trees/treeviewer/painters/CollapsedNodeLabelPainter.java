// Stand-in for jebl.gui.trees.treeviewer.painters.CollapsedNodeLabelPainter from JEBL's tree viewer (Debian's
// libjebl2-java has no jebl.gui). Only what this program uses: the hook through which the program supplies the
// help buttons that the tree viewer's painters show. Written from this program's callers only.
package jebl.gui.trees.treeviewer.painters;

import javax.swing.JButton;

/**
 * In JEBL, the painter of collapsed tree nodes' labels; here only its help button hook, which is all the program uses.
 */
public class CollapsedNodeLabelPainter {

    /**
     * Where the tree viewer's painters get their help buttons from: the application installs a factory.
     */
    public static class HelpButtonGetter {
        private static Factory implementation;

        /**
         * @param factory makes the help buttons from now on
         */
        public static void setImplementation(Factory factory) {
            implementation = factory;
        }

        /**
         * Makes a help button.
         */
        public abstract static class Factory {
            /**
             * @param title   the title of the help
             * @param message the help text the button shows
             */
            protected abstract JButton get(String title, String message);
        }
    }
}
