/*
 * Pairs one ReentrantLock with one Condition so threads can block in await until another thread
 * calls signal or signalAll. Each method takes and releases the lock around its single condition
 * call, so callers never hold it themselves.
 */
package kr.tordetor.concurrent;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class Lockable {

    private ReentrantLock lock = new ReentrantLock();
    private Condition condition = lock.newCondition();

    public void signalAll() {
        lock.lock();
        try {
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    public void signal() {
        lock.lock();
        try {
            condition.signal();
        } finally {
            lock.unlock();
        }
    }

    public boolean quietAwait() {
        return quietAwait(Long.MAX_VALUE);
    }

    public boolean quietAwait(long timeout) {
        try {
            return await(timeout);
        } catch (InterruptedException e) {
            // Interrupt clears the thread's flag; the method passes one signal on to another
            // waiter and reports true.
            signal();
        }
        return true;
    }

    public boolean await() throws InterruptedException {
        return await(Long.MAX_VALUE);
    }

    public boolean await(long timeout) throws InterruptedException {
        lock.lock();
        try {
            // Timeout is in milliseconds; returns false when it elapses, and Long.MAX_VALUE acts
            // as no limit.
            return condition.await(timeout, TimeUnit.MILLISECONDS);
        } finally {
            lock.unlock();
        }
    }

}
