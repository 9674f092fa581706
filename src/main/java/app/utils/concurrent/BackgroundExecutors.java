package app.utils.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import t3.utils.NamedThread;
import t3.utils.settings.AppSettings;

/**
 * Custom thread pools for app-wide background activities.
 */
public final class BackgroundExecutors {

    /**
     * Read once at class load; the setting gives at least one thread.
     */
    private static final int poolSize =
            AppSettings.getInstance().getWorkerPoolSize();

    /**
     * Use where small number of background tasks is expected.
     */
    public static final ExecutorService immediatePool =
            Executors.newCachedThreadPool(NamedThread.newFactory("immediate background worker thread"));

    /**
     * Use where larger number of background tasks is expected.
     */
    public static final ExecutorService backgroundPool =
            Executors.newFixedThreadPool(poolSize, NamedThread.newFactory("pooled background worker thread"));

    /**
     * Interrupts running tasks and discards queued ones. Both pools are unusable afterwards.
     */
    public static void shutdownAll() {
        immediatePool.shutdownNow();
        backgroundPool.shutdownNow();
    }
}
