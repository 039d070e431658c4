/*
 * Static helpers that run work either on a single shared pool, set up once by initFixedPool or
 * initPool, or on a newly started thread. The overloads taking a target and method name wrap a
 * reflective call in a Runnable built by invokeEx, which logs any exception instead of letting it
 * escape. Submitting to the pool before an init call fails the notNull check.
 */
package kr.tordetor.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kr.tordetor.logging.Logger;
import kr.tordetor.utils.Assert;
import kr.tordetor.utils.ClassUtils;
import kr.tordetor.utils.StringUtils;

public class ThreadUtils {

    private static Logger logger = Logger.getLogger();

    private static Executor pool;

    /**
     * Read by invoke when each thread is created, so a change affects only threads started
     * afterwards.
     */
    public static boolean ThBgMode = true;

    private ThreadUtils() {
    }

    public static void initFixedPool(int maxCount) {
        Assert.isNull(pool, "ThreadPool already inited");
        pool = Executors.newFixedThreadPool(maxCount);
    }

    public static void initPool(int keepAliveMinute) {
        Assert.isNull(pool, "ThreadPool already inited");
        pool = Executors.newCachedThreadPool();
        // A cached pool keeps no core threads, so this idle limit applies to every thread,
        // replacing the 60-second default.
        getPool().setKeepAliveTime(keepAliveMinute, TimeUnit.MINUTES);
    }

    public static ThreadPoolExecutor getPool() {
        return (ThreadPoolExecutor) pool;
    }

    public static void invokePool(Object target, String method, Object... args) {
        invokePool(null, target, method, args);
    }

    public static void invokePool(String thName, Object target, String method, Object... args) {
        Assert.notNull(pool, "Need initPool or initFixedPool");
        invokePool(invokeEx(thName, target, method, args));
    }

    public static void invokePool(Runnable command) {
        Assert.notNull(pool, "Need initPool or initFixedPool");
        pool.execute(command);
    }

    @Deprecated
    public static Thread invoke(Runnable command) {
        // Empty name means the thread keeps its default name.
        return invoke("", command);
    }

    @Deprecated
    public static Thread invoke(String thName, Runnable command) {
        var th = new Thread(command);
        th.setDaemon(ThBgMode);
        if (!StringUtils.nullOrEmpty(thName)) {
            th.setName(thName);
        }
        th.start();
        return th;
    }

    public static Thread invoke(Object target, String method, Object... args) {
        return invoke(null, target, method, args);
    }

    public static Thread invoke(String thName, Object target, String method, Object... args) {
        return invoke(invokeEx(thName, target, method, args));
    }

    /**
     * Renames the running thread itself, so a pool worker keeps this name for tasks it runs later.
     */
    private static Runnable invokeEx(String thName, Object target, String method, Object... args) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    if (!StringUtils.nullOrEmpty(thName)) {
                        chgName(thName);
                    }
                    ClassUtils.invoke(target, method, args);
                } catch (Exception e) {
                    logger.e(e);
                }
            }
        };
    }

    public static void interrupt(Thread thread) {
        // Null is ignored so callers can pass a thread field that was never started.
        if (null == thread) {
            return;
        }
        thread.interrupt();
    }

    public static void chgName(String thName) {
        Thread.currentThread().setName(thName);
    }

}
