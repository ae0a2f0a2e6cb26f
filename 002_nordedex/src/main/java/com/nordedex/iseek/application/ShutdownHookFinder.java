package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.lang.reflect.Field;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
* Finds the WToolkit shutdown hook
*/
class ShutdownHookFinder {

    /**
    * Reflectively find the WToolkit shutdown hook among the registered application shutdown hooks.
    *
    * @return the hook, or null if it couldn't be found (only on Windows)
    * @throws IllegalStateException if you call this on a different OS
    */
    static Thread findToolkitShutdownHook() {
        if (!SystemUtilities.isWindows()) {
            throw new IllegalStateException("Only call this method on Windows");
        }
        try {
            Class shutdownHooksClass = Class.forName("java.lang.ApplicationShutdownHooks");
            Field hooksField = shutdownHooksClass.getDeclaredField("hooks");
            hooksField.setAccessible(true);
            @SuppressWarnings({"unchecked"}) IdentityHashMap<Thread, Thread> existingHooks = (IdentityHashMap<Thread, Thread>)hooksField.get(null);
            if(existingHooks != null) {
                synchronized(shutdownHooksClass) {
                    Iterator<Map.Entry<Thread, Thread>> iterator = existingHooks.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Thread thread = iterator.next().getKey();
                        Runnable target;
                        try {
                            Field targetField = Thread.class.getDeclaredField("target");
                            targetField.setAccessible(true);
                            target = (Runnable) targetField.get(thread);
                        } catch (NoSuchFieldException e) {
                            // newer Thread implementations keep the runnable in a holder object
                            Field threadHolderField = Thread.class.getDeclaredField("holder");
                            threadHolderField.setAccessible(true);
                            Field taskField = threadHolderField.get(thread).getClass().getDeclaredField("task");
                            taskField.setAccessible(true);
                            target = (Runnable) taskField.get(threadHolderField.get(thread));
                        }

                        if (target != null && target.getClass().getName().contains("WToolkit")) {
                            return thread;
                        }
                    }
                    // didn't find it
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        assert(false) : "Didn't find WToolkit hook. Maybe you are using a different version of Java and we need to update our hook finding code.";
        return null;  // didn't find it
    }
}
