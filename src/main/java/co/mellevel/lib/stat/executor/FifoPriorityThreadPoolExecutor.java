package co.mellevel.lib.stat.executor;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fixed pool that runs queued tasks by their Prioritized priority (lowest value first, so
 * IMMEDIATE before LOW), and tasks of equal priority in the order they were submitted. A task
 * that is not Prioritized counts as NORMAL.
 */
public class FifoPriorityThreadPoolExecutor extends ThreadPoolExecutor {
    /**
     * Submission counter that breaks ties between equal priorities, so the earlier task runs
     * first.
     */
    private final AtomicInteger ordering = new AtomicInteger();

    public FifoPriorityThreadPoolExecutor(int poolSize) {
        // The queue is unbounded, so nothing is rejected: tasks wait there in compareTo order.
        // They must come in through submit, which wraps them in a LoadTask; a plain Runnable given
        // to execute is not Comparable and cannot be queued.
        super(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>());
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        return new LoadTask<>(runnable, value, ordering.getAndIncrement());
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
        return new LoadTask<>(callable, ordering.getAndIncrement());
    }

    private static int priorityOf(Object task) {
        // Lower values run first, so IMMEDIATE comes before NORMAL.
        return task instanceof Prioritized ? ((Prioritized) task).getPriority() : Priority.NORMAL.ordinal();
    }

    static class LoadTask<T> extends FutureTask<T> implements Comparable<LoadTask<?>> {
        private final int priority;
        private final int order;

        LoadTask(Runnable runnable, T value, int order) {
            super(runnable, value);
            this.priority = priorityOf(runnable);
            this.order = order;
        }

        LoadTask(Callable<T> callable, int order) {
            super(callable);
            this.priority = priorityOf(callable);
            this.order = order;
        }

        @Override
        public int compareTo(LoadTask<?> other) {
            int result = Integer.compare(priority, other.priority);
            // On equal priority, order keeps them first-in, first-out.
            return result != 0 ? result : Integer.compare(order, other.order);
        }
    }
}
