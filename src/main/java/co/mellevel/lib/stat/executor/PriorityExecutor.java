/*
 * Provides one process-wide executor, created lazily, that hands runnables to a
 * FifoPriorityThreadPoolExecutor sized to the CPU count, with at least one thread.
 */
package co.mellevel.lib.stat.executor;

import java.util.concurrent.ExecutorService;

public class PriorityExecutor {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile PriorityExecutor instance;
    private final ExecutorService executor;

    private PriorityExecutor() {
        int cpuCount = Runtime.getRuntime().availableProcessors();
        executor = new FifoPriorityThreadPoolExecutor(Math.max(1, cpuCount));
    }

    public static PriorityExecutor getInstance() {
        if(instance == null) {
            synchronized (PriorityExecutor.class) {
                if(instance == null) {
                    instance = new PriorityExecutor();
                }
            }
        }

        return instance;
    }

    /**
     * A failure of submit itself, such as a rejected task, is rethrown only when exceptionHandle
     * is true and is otherwise dropped silently. The single-argument form always drops it.
     */
    public void execute(final Runnable runnable, boolean exceptionHandle) {
        try {
            executor.submit(runnable);
        } catch (Throwable t) {
            if(exceptionHandle) {
                throw t;
            }
        }
    }

    public void execute(final Runnable runnable) {
        execute(runnable, false);
    }
}
