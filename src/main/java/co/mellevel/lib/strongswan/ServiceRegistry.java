package co.mellevel.lib.strongswan;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each registered task once, one at a time, on a single worker thread, so a task that
 * registers itself again (as a proxy does when it reports an error) is queued, not re-entered.
 */
public class ServiceRegistry {
    private static final ServiceRegistry instance = new ServiceRegistry();
    /**
     * One thread runs tasks one after another, in the order they were registered.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public static ServiceRegistry getInstance() {
        return instance;
    }

    public void register(Runnable task) {
        // Returns at once. A task registered from a running task waits until that task returns.
        worker.execute(task);
    }
}
