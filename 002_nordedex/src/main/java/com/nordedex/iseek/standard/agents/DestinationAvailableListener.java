/*
 * Reacts once to the destination database service becoming available. Any status other than
 * UNAVAILABLE sets the shared notified flag, asks the agent to resolve its destination, and then
 * detaches this listener from the agent's destination service.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;

import java.util.concurrent.atomic.AtomicBoolean;

class DestinationAvailableListener implements GeneiousServiceListener {

    final QueryAgent agent;
    final AtomicBoolean notified;

    DestinationAvailableListener(QueryAgent agent, AtomicBoolean notified){
        this.agent = agent;
        this.notified = notified;
    }
    
    public void statusChanged(GeneiousService.ServiceStatus newStatus) {
        if(newStatus == GeneiousService.ServiceStatus.UNAVAILABLE){
            return;
        }
        // getAndSet lets only the first qualifying notification continue, even when several arrive
        // at once on different threads, because the flag is shared with whoever created this
        // listener.
        if(notified.getAndSet(true)) {
            return;
        }
        agent.resolveDestination();
        final WritableDatabaseService thisDB = agent.destination;
        final GeneiousServiceListener listener = this;
        // The listener is removed on a new thread rather than inside this status callback.
        new Thread("remove service listener") {
            public void run() {
                thisDB.removeGeneiousServiceListener(listener);
            }
        }.start();
    }

}
