package co.mellevel.lib.stat.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PriorityExecutorTest {

    /**
     * Runs as one of the queued tasks. Its priority is the enum ordinal, and it records its name
     * and counts down the shared latch.
     */
    private static class Task implements Runnable, Prioritized {
        private final String name;
        private final Priority priority;
        private final List<String> ran;
        private final CountDownLatch done;

        Task(String name, Priority priority, List<String> ran, CountDownLatch done) {
            this.name = name;
            this.priority = priority;
            this.ran = ran;
            this.done = done;
        }

        @Override
        public int getPriority() {
            return priority.ordinal();
        }

        @Override
        public void run() {
            ran.add(name);
            done.countDown();
        }
    }

    @Test
    public void queuedTasksRunByPriorityThenInSubmitOrder() throws Exception {
        PriorityExecutor executor = PriorityExecutor.getInstance();
        // The pool has a thread per processor; each is held so that the tasks below queue up.
        int threads = Math.max(1, Runtime.getRuntime().availableProcessors());
        final CountDownLatch started = new CountDownLatch(threads);
        final CountDownLatch releaseOne = new CountDownLatch(1);
        final CountDownLatch releaseRest = new CountDownLatch(1);
        for (int i = 0; i < threads; i++) {
            // Only the first blocker is freed before the tasks run, so a single thread drains the
            // queue and the recorded order is the queue's order.
            final CountDownLatch release = i == 0 ? releaseOne : releaseRest;
            executor.execute(() -> {
                started.countDown();
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            });
        }
        // Every pool thread must be blocked before the tasks go in; an idle thread would take
        // "low" at once and spoil the order.
        assertTrue(started.await(5, TimeUnit.SECONDS));

        List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        CountDownLatch done = new CountDownLatch(5);
        executor.execute(new Task("low", Priority.LOW, ran, done));
        executor.execute(new Task("normal1", Priority.NORMAL, ran, done));
        executor.execute(new Task("immediate", Priority.IMMEDIATE, ran, done));
        executor.execute(new Task("normal2", Priority.NORMAL, ran, done));
        executor.execute(new Task("high", Priority.HIGH, ran, done));
        // One thread takes the queue in order while the others stay held.
        releaseOne.countDown();
        // The other threads stay held until all five have run, so none of them can take a task out
        // of turn.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        releaseRest.countDown();
        // The two NORMAL tasks keep their submission order: normal1 before normal2.
        assertEquals(Arrays.asList("immediate", "high", "normal1", "normal2", "low"), ran);
    }
}
