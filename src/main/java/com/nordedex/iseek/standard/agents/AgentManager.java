package com.nordedex.iseek.standard.agents;

import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.DataLocation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Keeps the user's agents: loads them from the data location once the databases are ready, saves them whenever
 * they change and stops them when the program shuts down.
 */
public class AgentManager {

    private static final String AGENTS_FILE_NAME = "agents.xml";
    /**
     * How long saveSoon waits before the agents file is written.
     */
    private static final long SAVE_DELAY_MILLISECONDS = 2000;

    /**
     * Told when an agent is added, by the user or when the saved agents are loaded.
     */
    public interface Listener {
        void agentCreated(Agent agent);
    }

    /**
     * False until the saved agents have been loaded, and again once the program shuts down: agents only schedule
     * searches while this is true.
     */
    static volatile boolean enabled = false;

    /**
     * True when the saved agents file could not be read, so that it is not replaced by the agents known now.
     */
    private static volatile boolean loadFailed = false;

    /**
     * Copy-on-write lists can be iterated while other threads add or remove entries, without
     * locking.
     */
    private static final List<Agent> agents = new CopyOnWriteArrayList<Agent>();
    private static final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    private static final Runnable saveTask = new Runnable() {
        public void run() {
            save();
        }
    };

    private AgentManager() {
    }

    public static int getAgentCount() {
        return agents.size();
    }

    /**
     * @return the agents, in the order they were created
     */
    public static List<Agent> getAgents() {
        // A copy, so callers can't change the managed list.
        return new ArrayList<Agent>(agents);
    }

    public static void addListener(Listener listener) {
        listeners.add(listener);
    }

    public static void addAgent(Agent agent) {
        agents.add(agent);
        // The save is scheduled before listeners are told, so a listener that throws doesn't stop
        // it.
        saveSoon();
        fireAgentCreated(agent);
    }

    /**
     * Disables the agent and forgets it. The documents it found stay where it saved them.
     */
    public static void removeAgent(Agent agent) {
        agent.disable();
        agents.remove(agent);
        saveSoon();
    }

    /**
     * Called by an agent whose settings or state changed, so that the change is saved.
     */
    static void requestUpdate(QueryAgent agent) {
        // Ignores calls while disabled and agents not in the list, such as one still being read in
        // reload.
        if (enabled && agents.contains(agent)) {
            saveSoon();
        }
    }

    /**
     * Loads the saved agents (again), replacing any loaded before. Enabled agents resume their schedules. Waits for
     * the databases the agents use, so must not be called on the event dispatch thread.
     */
    public static synchronized void reload() {
        // Old agents are stopped before being dropped, so none keeps running out of sight.
        for (Agent agent : agents) {
            agent.stop();
        }
        agents.clear();
        loadFailed = false;
        // Enabled before reading, even when the file is missing, so that new agents are saved from
        // now on.
        enabled = true;
        File file = getAgentsFile();
        // No file yet: start with no agents. The first save creates it.
        if (!FileUtilities.exists(file)) {
            return;
        }
        // Agents are collected apart and added at once, so a failed read leaves the list empty
        // instead of half loaded.
        List<Agent> loaded = new ArrayList<Agent>();
        try {
            Element root = StringUtilities.parseElement(FileUtilities.getTextFromFile(file));
            for (Object child : root.getChildren("agent")) {
                QueryAgent agent = new QueryAgent();
                try {
                    agent.fromXML((Element) child);
                    loaded.add(agent);
                } catch (RuntimeException e) {
                    // One bad agent is logged and skipped, and the others still load.
                    Logs.warning("Could not load an agent from " + file + ": " + e.getMessage());
                }
            }
        } catch (IOException | JDOMException e) {
            Logs.warning("Could not read the agents from " + file + ": " + e.getMessage());
            // Blocks saving so the unreadable file is not overwritten with an empty list. The next
            // reload clears this.
            loadFailed = true;
            return;
        }
        agents.addAll(loaded);
        for (Agent agent : loaded) {
            fireAgentCreated(agent);
        }
    }

    /**
     * Saves the agents and stops them: no agent searches until they are loaded again. The agent scheduler keeps
     * running for the agents loaded when the plugin system starts again (Back Up Data > Archive all).
     */
    public static synchronized void shutdown() {
        // A pending delayed save would otherwise run after shutdown. It is dropped and replaced by
        // a save now.
        CallSoon.cancel(saveTask);
        // Skipped when the agents were never loaded or are already shut down, so their file isn't
        // overwritten.
        if (enabled) {
            save();
        }
        enabled = false;
        for (Agent agent : agents) {
            agent.stop();
        }
    }

    private static void saveSoon() {
        CallSoon.add(saveTask, SAVE_DELAY_MILLISECONDS, true);
    }

    /**
     * Synchronized with reload and shutdown, so it never writes a list that is being replaced.
     */
    private static synchronized void save() {
        if (loadFailed) {
            Logs.warning("Not saving the agents to " + getAgentsFile() + " because it could not be read");
            return;
        }
        Element root = new Element("agents");
        for (Agent agent : agents) {
            root.addContent(agent.toXML());
        }
        File file = getAgentsFile();
        try {
            FileUtilities.writeTextToFile(file, StringUtilities.formatElement(root));
        } catch (IOException e) {
            // A failed write is only logged. The next change schedules another save.
            Logs.warning("Could not save the agents to " + file + ": " + e.getMessage());
        }
    }

    private static File getAgentsFile() {
        return DataLocation.getFile(AGENTS_FILE_NAME);
    }

    private static void fireAgentCreated(Agent agent) {
        for (Listener listener : listeners) {
            listener.agentCreated(agent);
        }
    }
}
