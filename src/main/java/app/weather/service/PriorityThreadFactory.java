/*
 * Creates named threads for the TaskExecutor pool that drop to the lowest priority before running
 * their task. The atomic counter starts at 1, so threads are named ThreadExecutor #1, #2 and so
 * on, and the names stay unique even when threads are created concurrently.
 */
package app.weather.service;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class PriorityThreadFactory implements ThreadFactory
{
    private final AtomicInteger threadCount = new AtomicInteger(1);

    @Override
    public final Thread newThread(final Runnable runner)
    {
        String name = "ThreadExecutor #" + threadCount.getAndIncrement();
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Lower the priority of the worker thread itself, not of the caller
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                runner.run();
            }
        }, name);
        return thread;
    }
}
