/*
 * Runs the subclass's doWork inside construction, then closes every resource registered through
 * autoClose, newest first, and rethrows the first failure as an unchecked exception.
 */
package fenlevex.io;

import java.io.Closeable;
import java.util.LinkedList;
import java.util.List;

/**
 * 리소스(Stream)을 사용하고 해당 close메서드를 동시에 호출(조합)시키는 클래스.<br>
 * 
 * 클래스를 상속한 상태로 사용하면 되고, 리소스를 사용하는 doWork메서드를 overriding하여야 한다.<br>
 */
public abstract class AutoCloser {
	
	private List<Closeable> closeables_ = new LinkedList<Closeable>();
	
	protected abstract void doWork() throws Throwable;
	
	protected final <T extends Closeable> T autoClose(T closeable) {
		// Inserting at the front makes later resources close before earlier ones.
		closeables_.add(0, closeable);
		return closeable;
	}
	
	public AutoCloser() {
		Throwable pending = null;
		
		try {
			doWork();
		}
		catch(Throwable t) {
			pending = t;
		}
		finally {
			for (Closeable closeable : closeables_) {
				if (closeable != null) {
					try {
						closeable.close();
					}
					catch(Throwable t) {
						// A close failure is kept only when doWork itself succeeded.
						if (pending == null) {
							pending = t;
						}
					}
				}
			}
		}
		
		if (pending != null) {
			if (pending instanceof RuntimeException ) {
				throw (RuntimeException)pending;
			}
			else {
				throw new RuntimeException(pending);
			}
		}
	}	
}
