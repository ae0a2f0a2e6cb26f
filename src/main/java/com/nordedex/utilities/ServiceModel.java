package com.nordedex.utilities;

import com.nordedex.core.tasks.BackgroundTask;
import com.nordedex.core.tasks.TaskManager;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The status line under the service tree: what the background tasks of the {@link TaskManager} are doing
 * (services initializing, documents being deleted...). Hidden while no task is queued or running.
 */
public class ServiceModel {

    private ServiceModel() {
    }

    /**
     * @return a new panel that keeps itself up to date with the background tasks
     */
    public static JPanel createStatusPanel() {
        final JPanel panel = new JPanel(new BorderLayout());
        final JLabel label = new JLabel();
        label.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        panel.add(label, BorderLayout.CENTER);
        final Runnable update = new Runnable() {
            public void run() {
                List<BackgroundTask> tasks = TaskManager.getTasks();
                if (tasks.isEmpty()) {
                    label.setText("");
                    label.setToolTipText(null);
                    panel.setVisible(false);
                    return;
                }
                BackgroundTask first = tasks.get(0);
                String text = first.toString();
                if (tasks.size() > 1) {
                    text += " (+" + (tasks.size() - 1) + " more)";
                }
                label.setText(text);
                StringBuilder toolTip = new StringBuilder("<html>");
                for (BackgroundTask task : tasks) {
                    toolTip.append(task).append("<br>");
                }
                label.setToolTipText(toolTip.append("</html>").toString());
                panel.setVisible(true);
                panel.revalidate();
            }
        };
        TaskManager.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                ThreadUtilities.invokeNowOrLater(update);
            }
        });
        update.run();
        return panel;
    }
}
