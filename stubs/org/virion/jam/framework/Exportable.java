// Stand-in for org.virion.jam.framework.Exportable from JAM, the Swing application framework
// (not served by Maven Central or Debian under this package). Written from this program's callers only.
package org.virion.jam.framework;

import javax.swing.JComponent;

/**
 * Something whose content can be printed, saved as an image or searched.
 */
public interface Exportable {
    /**
     * @return the component holding the content, or null if there is none
     */
    JComponent getExportableComponent();
}
