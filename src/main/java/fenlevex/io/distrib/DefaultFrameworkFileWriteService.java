/*
 * Opens a plain local FileOutputStream for the given path, which creates or truncates the file,
 * with no network involved.
 */
package fenlevex.io.distrib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DefaultFrameworkFileWriteService implements FrameworkFileWriteService {

	public OutputStream getOutputStream(String filepath) throws IOException, InterruptedException {
		File f = new File(filepath);
		return new FileOutputStream(f);
	}
}
