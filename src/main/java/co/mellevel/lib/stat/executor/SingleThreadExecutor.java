/*
 * Provides one process-wide executor, created lazily, that runs submitted runnables one at a time,
 * in submission order, on a single worker thread.
 */
package co.mellevel.lib.stat.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SingleThreadExecutor {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile SingleThreadExecutor instance;
    private final ExecutorService executor;

    private SingleThreadExecutor() {
        executor = Executors.newSingleThreadExecutor();
    }

    public static SingleThreadExecutor getInstance() {
        if (instance == null) {
            synchronized (SingleThreadExecutor.class) {
                if(instance == null) {
                    instance = new SingleThreadExecutor();
                }
            }
        }

        return instance;
    }

    /**
     * Only failures of submit itself are rethrown, and only when exceptionHandle is true. An
     * exception thrown by the task is held in the discarded Future, and the worker goes on to run
     * later tasks.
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
