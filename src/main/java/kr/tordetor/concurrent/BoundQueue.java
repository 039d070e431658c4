package kr.tordetor.concurrent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kr.tordetor.logging.Logger;

// boolean offer ( E o) : Queue Size가 미리 지정한 Size 보다 크면 false.
// void put(E o) : Queue에 여유 공간이 생길 때 까지 기다린다.
// E poll(long timeout, TimeUnit unit) : 지정한 시간 동안 Queue에서 객체를 가져온다.
// E take() : Queue에 새로운 항목이 추가될 때 까지 기다린다.
public class BoundQueue<T> {
    private static Logger logger = Logger.getLogger();
    
    private LinkedBlockingQueue<T> queue;
    Thread dequeueThread;
    
    public BoundQueue() {
        // No capacity is given, so the bound is Integer.MAX_VALUE, and put blocks only at that
        // size.
        queue = new LinkedBlockingQueue<T>();
    }
    
    public void enqueue(T o) {
        try {
            queue.put(o);
        } catch (InterruptedException e) {
            // An interrupted put still adds the element, which the unbounded queue always takes,
            // and the thread keeps its interrupt.
            logger.d("BoundQueue enqueue " + e);
            queue.offer(o);
            Thread.currentThread().interrupt();
        }
    }
    
    public T dequeueThrow() throws InterruptedException {
        // Remembers the most recent consuming thread. With several consumers, only the last one is
        // kept.
        dequeueThread = Thread.currentThread();
        return queue.take();
    }
    
    public T dequeue() {
        try {
            return dequeueThrow();
        } catch (InterruptedException e) {
            // Null here means interrupted; the queue itself never holds null.
            return null;
        }
    }
    
    public T dequeue(int ms) {
        try {
            dequeueThread = Thread.currentThread();
            // Null means either the timeout passed or the wait was interrupted.
            return queue.poll(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }
    
    public void clear() {
        queue.clear();
    }
    
    @SuppressWarnings("unchecked")
    public List<T> pickAll() {
        // Returns a snapshot copy; the queue keeps its contents.
        return Arrays.stream(queue.toArray()).map(x -> (T) x).collect(Collectors.toList());
    }
    
    public List<T> drainAll() {
        var list = new ArrayList<T>();
        // Removes only what is present at that moment. Items enqueued concurrently may remain.
        queue.drainTo(list);
        return list;
    }
    
    public int size() {
        return queue.size();
    }
    
    public boolean isEmpty() {
        return 0 == size();
    }
    
}
