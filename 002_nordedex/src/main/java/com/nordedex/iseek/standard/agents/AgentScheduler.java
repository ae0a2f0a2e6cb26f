package com.nordedex.iseek.standard.agents;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Schedules agent tasks
 */
public final class AgentScheduler {

    private final long startTime;
    private int maxConcurrent = 2;
    private long startupDelay = 1 * 60 * 1000;
    private boolean running = true;

    private final Queue<Runnable> queue = new ConcurrentLinkedQueue<Runnable>();
    private int activeCount = 0;

    private static final AgentScheduler instance = new AgentScheduler();

    public static AgentScheduler getInstance(){
        return instance;
    }

    private AgentScheduler() {
        startTime = System.currentTimeMillis();

        final Thread schedulerThread = new Thread("Agent Scheduler"){
            public void run() {
                // The delay is measured from construction and reread every second, so
                // setStartupDelay still applies during this wait. With the default 60000 ms, no
                // queued task starts in the first minute.
                while((System.currentTimeMillis() - startTime) < startupDelay){
                    ThreadUtilities.sleep(1*1000);
                }
                while(running){
                    synchronized(queue){
                        // At most one task starts per one-second tick, so five queued tasks need
                        // at least five seconds to all start, even with free slots.
                        boolean shouldStartNext = (queue.peek() != null) && (activeCount < maxConcurrent);
                        if(shouldStartNext){
                            activeCount ++;
                            Thread t = new Thread(new ActionRunner(queue.poll()), "Agent Action");
                            t.setPriority(Thread.MIN_PRIORITY);
                            t.start();
                        }
                    }
                    ThreadUtilities.sleep(1*1000);
                }
            }
        };
        schedulerThread.setPriority(Thread.MIN_PRIORITY);
        schedulerThread.start();
    }
    
    public String describeScheduling(Runnable task){
        if((System.currentTimeMillis()- startTime) < startupDelay){
            return "Delayed after startup";
        }
        // Only predicts the outcome; this task counts as next if it heads the queue or the queue
        // is empty.
        if(activeCount < maxConcurrent && (queue.peek() == null || queue.peek() == task)) {
            return "Search starting";
        }
        return "Queued while other agents run";
    }

    private final class ActionRunner implements Runnable{
        private final Runnable task;

        public ActionRunner(Runnable task) {
            this.task = task;
        }

        public void run() {
            try {
                task.run();
            } finally {
                // Decremented in finally so that a task that throws still frees its slot.
                activeCount -- ;
            }
        }
    }

    /**
     * Schedules a runnable to be run by the agent scheduler.
     *
     * If the run now option is specified the runnable will be run as soon as possible.
     * @param task the action to run
     * @param runNow if this action must be run as soon as possible.
     */
    public void schedule(Runnable task, boolean runNow){
        if(task == null){
            return;
        }
        synchronized (queue){
            // Bypasses both the startup delay and maxConcurrent, so activeCount can exceed the
            // limit; queued tasks then wait until it drops below it.
            if(runNow){ //start this task straight away even if it has not started up
                queue.remove(task);
                activeCount ++;
                Thread t = new Thread(new ActionRunner(task), "Agent Action");
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();
            } else {
                // Re-scheduling a task that is already queued moves it to the tail instead of
                // queuing it twice.
                if (queue.contains(task)){
                    queue.remove(task);
                }
                if(!queue.offer(task)){
                    throw new RuntimeException("Failed to schedule agent");
                }
            }
        }
    }

    /**
     * Removes a task from the scheduled queue.
     *
     * Currently running tasks cannot be removed.
     * @param task The task to remove
     */
    public void unschedule(Runnable task){
        synchronized (queue){
            queue.remove(task);
        }
    }

    /**
     * Prevents the scheduler scheduling more tasks.
     */
    public void stop() {
        // Only ends the polling loop; running tasks continue and runNow tasks still start.
        running = false;
    }

    public boolean isIdle(){
        return queue.peek() == null && activeCount == 0;
    }

    /**
     * Sets the maximum number of concurrent threads to run
     * @param max the number of threads to use default is 2
     */
    public void setMaxConcurrent(int max){
        this.maxConcurrent = max;
    }

    /**
     * Sets the minimum amount of time to wait before running any agents after agent scheduler starts up
     * @param delay the number of milliseconds to delay for
     */
    public void setStartupDelay(long delay){
        this.startupDelay = delay;
    }
}
