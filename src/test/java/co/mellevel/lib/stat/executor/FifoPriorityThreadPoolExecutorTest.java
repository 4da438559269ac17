package co.mellevel.lib.stat.executor;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class FifoPriorityThreadPoolExecutorTest {

    private static class Task implements Runnable, Prioritized {
        private final String name;
        private final Priority priority;
        private final List<String> ran;

        Task(String name, Priority priority, List<String> ran) {
            this.name = name;
            this.priority = priority;
            this.ran = ran;
        }

        @Override
        public int getPriority() {
            return priority.ordinal();
        }

        @Override
        public void run() {
            ran.add(name);
        }
    }

    @Test
    public void queuedTasksRunByPriorityThenInSubmitOrder() throws Exception {
        FifoPriorityThreadPoolExecutor executor = new FifoPriorityThreadPoolExecutor(1);
        final CountDownLatch release = new CountDownLatch(1);
        // Holds the only thread so that the others queue up.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            }
        });
        List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        executor.submit(new Task("low", Priority.LOW, ran));
        executor.submit(new Task("normal1", Priority.NORMAL, ran));
        executor.submit(new Task("immediate", Priority.IMMEDIATE, ran));
        Future<?> last = executor.submit(new Task("normal2", Priority.NORMAL, ran));
        executor.submit(new Task("high", Priority.HIGH, ran));
        release.countDown();
        executor.shutdown();
        last.get();
        executor.awaitTermination(5, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("immediate", "high", "normal1", "normal2", "low"), ran);
    }
}
