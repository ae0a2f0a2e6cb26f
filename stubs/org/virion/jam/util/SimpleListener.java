// Stand-in for org.virion.jam.util.SimpleListener from JAM, the Swing application framework
// (not served by Maven Central or Debian under this package). Written from this program's callers only.
package org.virion.jam.util;

/**
 * Told that an object it watches has changed.
 * <p>
 * It is a jebl {@link jebl.util.SimpleListener} too: the program hands one to the jebl progress listeners'
 * {@code addFeedbackAction} (OperationManager does, on a ProgressFrame).
 */
public interface SimpleListener extends jebl.util.SimpleListener {
}
