/*
 * Wraps an ExecutorService made by one of two factories and forwards submission, bulk waits,
 * shutdown and size queries to it. Both factories create a ThreadPoolExecutor, which is what lets
 * getExecutor cast it for the count and queue methods. waitAll and waitAny block the caller and
 * turn checked exceptions into RuntimeException.
 */
package kr.tordetor;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {
    
    private ExecutorService executor;
    
    private ThreadPool() {}
    
    public static ThreadPool ofFixed(int size) {
        final var tp = new ThreadPool();
        tp.executor = Executors.newFixedThreadPool(size);
        return tp;
    }
    
    /**
     * Threads idle for the given minutes end; zero minutes makes allowCoreThreadTimeOut throw
     * IllegalArgumentException, and a negative value makes setKeepAliveTime throw.
     */
    public static ThreadPool ofCached(int minute) {
        final var tp = new ThreadPool();
        
        var cachedPool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
        cachedPool.setKeepAliveTime(minute, TimeUnit.MINUTES);
        cachedPool.allowCoreThreadTimeOut(true);
        
        tp.executor = cachedPool;
        return tp;
    }
    
    public void execute(Runnable command) {
        getExecutor().execute(command);
    }
    
    public <T> List<Future<T>> waitAll(Collection<? extends Callable<T>> tasks) {
        try {
            // Blocks until every task finishes; a task's failure does not throw here but shows
            // when its Future's get is called.
            return getExecutor().invokeAll(tasks);
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by the exception so callers further up can still
            // see it.
            Thread.currentThread().interrupt();
            throw new RuntimeException("waitAll interrupted", e);
        }
    }
    
    public <T> T waitAny(Collection<? extends Callable<T>> tasks) {
        try {
            return getExecutor().invokeAny(tasks);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("waitAny interrupted", e);
        } catch (ExecutionException e) {
            // Throws with the failing task's own exception as cause, dropping the
            // ExecutionException wrapper.
            throw new RuntimeException("waitAny execution failed", e.getCause());
        }
    }
    
    public void shutdown() {
        getExecutor().shutdown();
    }
    
    public void shutdownNow() {
        getExecutor().shutdownNow();
    }
    
    private ThreadPoolExecutor getExecutor() {
        return (ThreadPoolExecutor) executor;
    }
    
    public int getActiveCount() {
        return getExecutor().getActiveCount();
    }
    
    public int getPoolSize() {
        return getExecutor().getPoolSize();
    }
    
    public int getQueueSize() {
        // A cached pool hands tasks straight to threads through a SynchronousQueue, so this stays
        // 0 for ofCached.
        return getExecutor().getQueue().size();
    }

}
