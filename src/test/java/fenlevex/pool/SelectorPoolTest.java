/*
 * Tests SelectorPool in two ways. A job that throws, and idle workers interrupted by waitingJob,
 * must both leave the running count at zero while the pool still runs the next job. A Selector
 * implemented by a dynamic proxy must run on pools of one and of two threads. Each pool is stopped
 * in finally.
 */
package fenlevex.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SelectorPoolTest
{
	/**
	 * Polls up to 30 times at 100 ms intervals (about 3 s) before asserting that no job is counted
	 * as running.
	 */
	private static void waitForNoRunningJob(SelectorPool pool) throws InterruptedException
	{
		for (int i = 0; i < 30 && pool.getRunningObjectCount() != 0; i++)
		{
			Thread.sleep(100);
		}
		assertEquals(0, pool.getRunningObjectCount());
	}

	@Test
	void aFailedOrInterruptedWaitLeavesTheRunningCountRight() throws Exception
	{
		SelectorPool pool = new SelectorPool("test-count", 2, 2);
		try
		{
			CountDownLatch ran = new CountDownLatch(1);
			pool.addSelector(() -> {
				ran.countDown();
				// The job counts down before throwing, so the latch proves it ran and the
				// exception then takes the failure path.
				throw new IllegalStateException("job failed");
			});
			assertTrue(ran.await(5, TimeUnit.SECONDS));
			waitForNoRunningJob(pool);

			// the idle workers are interrupted while they wait for a job
			pool.waitingJob(1000);
			// After the interruption the pool must still take and finish this job, and its count
			// must drop back to zero.
			CountDownLatch next = new CountDownLatch(1);
			pool.addSelector(() -> {
				next.countDown();
				return Selector.END_JOB;
			});
			assertTrue(next.await(5, TimeUnit.SECONDS));
			waitForNoRunningJob(pool);
		}
		finally
		{
			pool.stopTask();
		}
	}

	@Test
	void aPoolOfOneOrTwoThreadsRunsASelectorOfAnotherPackage() throws Exception
	{
		// Runs the same check for pool sizes 1 and 2, each with a new pool.
		for (int size = 1; size <= 2; size++)
		{
			SelectorPool pool = new SelectorPool("test-package", size, size);
			try
			{
				CountDownLatch ran = new CountDownLatch(1);
				// a proxy class lies outside the fenlevex, corelogic and coreview packages
				Selector other = (Selector) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Selector.class },
						(proxy, method, args) -> {
							ran.countDown();
							return Selector.END_JOB;
						});
				pool.addSelector(other);
				assertTrue(ran.await(3, TimeUnit.SECONDS), "pool size " + size);
			}
			finally
			{
				pool.stopTask();
			}
		}
	}
}
