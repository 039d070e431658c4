/*
 * Tests ThreadUtils' calls by name on new threads and a pool, ThreadPool's wait for all or any
 * task, the Thread8 builder, BoundQueue, Lockable and AtomicBool. Work is observed through the
 * shared calls queue, polled with a timeout so a missing call fails instead of hanging.
 */
package kr.tordetor.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kr.tordetor.AtomicBool;
import kr.tordetor.Thread8;
import kr.tordetor.ThreadPool;

import org.junit.jupiter.api.Test;

class ThreadsTest {
	final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

	/**
	 * Called by name through ThreadUtils; adds thread name, who and n, such as "TH1:t1", to calls.
	 */
	void work(String who, Integer n) {
		calls.add(Thread.currentThread().getName() + ":" + who + n);
	}

	@Test
	void threadUtilsInvokesByNameOnNewThreadsAndThePool() throws Exception {
		// invokePool before initPool throws IllegalArgumentException, and so does a second
		// initPool.
		assertThrows(IllegalArgumentException.class, () -> ThreadUtils.invokePool(this, "work", "p", 1));
		Thread th = ThreadUtils.invoke("TH1", this, "work", "t", 1);
		th.join(5000);
		assertTrue(th.isDaemon());
		assertEquals("TH1:t1", calls.poll(5, TimeUnit.SECONDS));
		ThreadUtils.initPool(1);
		ThreadUtils.invokePool("POOL1", this, "work", "p", 2);
		assertEquals("POOL1:p2", calls.poll(5, TimeUnit.SECONDS));
		assertThrows(IllegalArgumentException.class, () -> ThreadUtils.initPool(1));
	}

	@Test
	void threadPoolWaitsForAllOrAny() throws Exception {
		ThreadPool pool = ThreadPool.ofFixed(2);
		List<Callable<Integer>> tasks = List.of(() -> 1, () -> 2, () -> 3);
		int sum = 0;
		for (Future<Integer> f : pool.waitAll(tasks))
			sum += f.get();
		assertEquals(6, sum);
		// waitAny returns 7 though the other task throws; with only a failing task it throws a
		// RuntimeException.
		assertEquals(7, (int) pool.waitAny(List.<Callable<Integer>>of(() -> { throw new IllegalStateException(); }, () -> 7)));
		pool.execute(() -> calls.add("run"));
		assertEquals("run", calls.poll(5, TimeUnit.SECONDS));
		assertThrows(RuntimeException.class, () -> pool.waitAny(List.<Callable<Integer>>of(() -> { throw new IllegalStateException(); })));
		pool.shutdown();
	}

	@Test
	void thread8QueuesLocksAndAtomicBool() throws Exception {
		ThreadGroup group = new ThreadGroup("G");
		Thread t = Thread8.platform().name("N").group(group).daemonFalse()
				.start(() -> calls.add(Thread.currentThread().getThreadGroup().getName()));
		t.join(5000);
		assertEquals("N", t.getName());
		assertFalse(t.isDaemon());
		assertEquals("G", calls.poll(5, TimeUnit.SECONDS));
		assertTrue(Thread8.platform().start(() -> { }).isDaemon());

		BoundQueue<Integer> q = new BoundQueue<>();
		// dequeue on an empty queue returns null after its wait; pickAll leaves items in place
		// while drainAll removes them, as isEmpty shows.
		assertNull(q.dequeue(50));
		q.enqueue(1);
		q.enqueue(2);
		q.enqueue(3);
		assertEquals(1, q.dequeue(50));
		assertEquals(List.of(2, 3), q.pickAll());
		assertEquals(List.of(2, 3), q.drainAll());
		assertTrue(q.isEmpty());

		Lockable lock = new Lockable();
		// await without a signal returns false after its wait; a signal from another thread 100 ms
		// later makes await return true.
		assertFalse(lock.await(50));
		Thread8.platform().start(() -> {
			LockUtils.quietWait(100);
			lock.signal();
		});
		assertTrue(lock.await(5000));

		AtomicBool flag = new AtomicBool();
		// trySetTrue and trySetFalse succeed only when they change the value.
		assertTrue(flag.trySetTrue());
		assertFalse(flag.trySetTrue());
		assertTrue(flag.get());
		assertTrue(flag.trySetFalse());
		assertFalse(flag.trySetFalse());
	}
}
