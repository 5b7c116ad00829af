/*
 * Supplies an output stream for writing a file at the given path.
 */
package fenlevex.io.distrib;

import java.io.IOException;
import java.io.OutputStream;

public interface FrameworkFileWriteService {
	
	public OutputStream getOutputStream(String filepath) throws IOException, InterruptedException;
	
}
