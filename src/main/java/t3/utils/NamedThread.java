package t3.utils;

import java.util.concurrent.ThreadFactory;

/**
 * A thread with a name that tells what it does, for logs and thread dumps.
 */
public class NamedThread extends Thread {

    public NamedThread(Runnable task, String name) {
        super(task, name);
    }

    /**
     * Threads for a pool, all of the given name; daemons, so that a task stuck in a call does not
     * keep the program from ending.
     */
    public static ThreadFactory newFactory(String name) {
        return task -> {
            NamedThread thread = new NamedThread(task, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
