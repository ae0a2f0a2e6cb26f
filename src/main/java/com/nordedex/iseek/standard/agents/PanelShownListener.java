package com.nordedex.iseek.standard.agents;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Once the agents panel is first shown: starts refreshing the agents' statuses while its window shows, and stops
 * when the window is hidden.
 */
class PanelShownListener implements AncestorListener {
    final AgentControlPanel panel;

    PanelShownListener(AgentControlPanel panel) {
        this.panel = panel;
    }

    /**
     * This runs once. The listener removes itself below, so the window gets only one component
     * listener however often the panel is re-added.
     */
    public void ancestorAdded(AncestorEvent event) {
        panel.focused = true;
        startRepaintingIfNeeded();
        // The root pane's parent is the panel's window. Its show and hide events switch the
        // focused flag.
        panel.getRootPane().getParent().addComponentListener(new ComponentListener() {
            public void componentResized(ComponentEvent e) {
            }

            public void componentMoved(ComponentEvent e) {
            }

            public void componentShown(ComponentEvent e) {
                panel.focused = true;
                startRepaintingIfNeeded();
                // On reshowing, the table or the empty card is picked from the current agent
                // count.
                panel.setCardToShow(AgentManager.getAgentCount() > 0 ? AgentControlPanel.TABLE_CARD : AgentControlPanel.EMPTY_CARD);
            }

            public void componentHidden(ComponentEvent e) {
                panel.focused = false;
            }
        });
        panel.removeAncestorListener(this);
    }

    private void startRepaintingIfNeeded() {
        // The started flag makes sure the repaint thread is started once, whichever event comes
        // first.
        if (!panel.started) {
            panel.started = true;
            panel.startRepaintThread();
        }
    }

    public void ancestorRemoved(AncestorEvent event) {
    }

    public void ancestorMoved(AncestorEvent event) {
    }
}
