/*
 * Runs tasks on one shared pool of low-priority threads. The pool keeps 4 threads and queues up to
 * 50 waiting tasks. Only when the queue is full does it add threads, up to 50 in all, retiring the
 * extra ones after 10 idle seconds. When both limits are reached, execute rejects the task with an
 * exception.
 */
package app.weather.service;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor
{
    private static final String TAG = TaskExecutor.class.getSimpleName();
    
    private static final BlockingQueue workQueue = new LinkedBlockingQueue(50);
    
    private static final ThreadFactory threadFactory = new PriorityThreadFactory();
    
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 50, 10, TimeUnit.SECONDS, workQueue, threadFactory);

    public static void execute(Runnable task)
    {
        executor.execute(task);
    }
}
