package com.nordedex.iseek.standard.agents;

import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;

import org.jdom.Element;

/**
 * Something that searches a database at regular intervals and saves the documents it finds in a folder.
 */
public interface Agent {

    /**
     * Enables the agent: it searches when scheduled from now on.
     */
    void start();

    /**
     * Disables the agent and cancels any search it is running.
     */
    void disable();

    /**
     * Cancels the search the agent is running, if any; the agent stays enabled.
     */
    void cancel();

    /**
     * Stops the agent for good (e.g. when the program shuts down): it cancels its search, waits for it to end and
     * schedules no more searches.
     */
    void stop();

    /**
     * @return true if the agent is enabled
     */
    boolean isRunning();

    boolean isSearching();

    /**
     * Searches as soon as the scheduler allows.
     *
     * @param interrupt true to search straight away, even before other queued agents
     */
    void scheduleSearch(boolean interrupt);

    /**
     * @return the unique id of the database the agent searches
     */
    String getServiceId();

    void setServiceId(String serviceId);

    void setQuery(Query query);

    /**
     * @return what the agent searches for, in HTML
     */
    String getDescription();

    /**
     * @return what the agent is doing or when it searches next
     */
    String getStatus();

    WritableDatabaseService getDestination();

    void setDestination(WritableDatabaseService destination);

    /**
     * @return the time between searches in seconds
     */
    int getFrequency();

    void setFrequency(int frequency);

    /**
     * @return the agent's settings and state, to be saved between runs of the program
     */
    Element toXML();
}
