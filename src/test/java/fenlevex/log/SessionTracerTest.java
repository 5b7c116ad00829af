/*
 * Checks that a tracer started after System.gc, in the same thread as an already started tracer,
 * reports that earlier tracer as its parent. The trace runs on a thread with an id above 127.
 */
package fenlevex.log;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class SessionTracerTest
{
	@Test
	void aTracerStartedAfterAGarbageCollectionNestsUnderItsParent() throws Exception
	{
		// The AtomicReferences carry the two tracers out of the worker thread to the assertion.
		AtomicReference<SessionTracer> parent = new AtomicReference<>();
		AtomicReference<SessionTracer> child = new AtomicReference<>();
		Runnable trace = () -> {
			SessionTracer outer = SessionTracer.getInstance(this, "outer", true);
			outer.start();
			parent.set(outer);
			// The collection runs between the start of the outer tracer and the creation of the
			// inner one.
			System.gc();
			SessionTracer inner = SessionTracer.getInstance(this, "inner", true);
			inner.start();
			child.set(inner);
			inner.end();
		};
		Thread thread = new Thread(trace);
		while (thread.getId() <= 127)
		{
			thread = new Thread(trace);		// a thread id past the small cached Long values
		}
		thread.start();
		thread.join();
		// The inner tracer's parent must be the very same outer instance.
		assertSame(parent.get(), child.get().getParent());
	}
}
