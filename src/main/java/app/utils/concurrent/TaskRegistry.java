/*
 * Keeps a process-wide ConcurrentHashMap from task keys to the pair of a running task's Future and
 * its CancelHandle, so that work can be stopped later by key. register stores the pair and starts
 * a watcher thread that blocks on the future and then removes that entry. registerAll files one
 * future under several keys. cancel drops the key and every other key holding the same pair
 * objects, then cancels both the future and the handle. cancelAll repeats cancel until the map is
 * empty, and the watcher threads remove entries from the same map concurrently.
 */
package app.utils.concurrent;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.apache.commons.math3.util.Pair;
import org.pmw.tinylog.Logger;

import t3.utils.NamedThread;
import app.utils.docsview.CancelHandle;
import app.utils.docsview.TaskKey;

public class TaskRegistry {
    /**
     * Raw map from TaskKey to Pair(Future, CancelHandle). It is static, so it is shared by the
     * whole process and by every watcher thread.
     */
    private static final Map tasks = new ConcurrentHashMap();

    public TaskRegistry() {
    }

    public static void register(TaskKey key, Future future, CancelHandle cancelHandle) {
        Logger.debug("Registering task for " + key);
        // The Pair instance is kept so the watcher can later remove this exact value by identity.
        Pair pair = new Pair(future, cancelHandle);
        TaskRegistry.tasks.put(key, pair);
        // One watcher thread per registration waits until the future ends by completion, failure
        // or cancel, then drops its entry.
        new NamedThread(() -> {
            try {
                // Blocks until the task ends. A cancelled future throws CancellationException
                // here, which the catch below logs like any other failure.
                future.get();
            }
            catch(Exception e) {
                Logger.debug(e);
            }

            Logger.debug("Removing task for " + key);
            // Removes only this registration, so an entry re-registered under the same key
            // meanwhile stays.
            TaskRegistry.tasks.remove(key, pair);
        }

        , "Removing task thread").start();
    }

    /**
     * Every key gets its own Pair, but all of them hold the same future and handle objects. That
     * shared identity is what lets cancel clear them all at once.
     */
    public static void registerAll(List keys, Future future, CancelHandle cancelHandle) {
        Iterator iterator = keys.iterator();
        while(iterator.hasNext()) {
            TaskRegistry.register(((TaskKey)iterator.next()), future, cancelHandle);
        }
    }

    public static boolean cancel(TaskKey key) {
        if(key == null) {
            return false;
        }

        // Removing first means a second cancel on the same key finds nothing and returns false.
        Pair pair = (Pair) TaskRegistry.tasks.remove(key);
        if(pair == null) {
            return false;
        }

        // Drops other keys whose pair holds the very same future and handle, compared with ==. For
        // example, after registerAll([A, B], f, h), cancelling A also removes B, so f and h are
        // cancelled only once.
        TaskRegistry.tasks.entrySet().removeIf(entry -> ((Pair) ((Map.Entry) entry).getValue()).getFirst() == pair.getFirst()
                && ((Pair) ((Map.Entry) entry).getValue()).getSecond() == pair.getSecond());
        if(pair.getFirst() != null) {
            // cancel(true) lets a running task be interrupted. Any exception it throws is ignored
            // so the handle below is still cancelled.
            try {
                ((Future)pair.getFirst()).cancel(true);
            }
            catch(Exception ignored) {
            }
        }

        if(pair.getSecond() != null) {
            ((CancelHandle)pair.getSecond()).cancel();
        }

        Logger.debug("task cancelled: " + key);
        return true;
    }

    public static void cancelAll() {
        // A watcher thread may remove the chosen key first, in which case cancel returns false and
        // the loop simply picks again. If the map empties in between, next is null, cancel(null)
        // returns false and the loop ends.
        while(!TaskRegistry.tasks.isEmpty()) {
            TaskKey next = (TaskKey) TaskRegistry.tasks.keySet().stream().findFirst().orElse(null);
            TaskRegistry.cancel(next);
        }
    }
}
