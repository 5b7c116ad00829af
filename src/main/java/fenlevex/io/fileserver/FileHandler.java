/*
 * Operations on one stored file: its size, its name, a free name to avoid overwriting, deletion,
 * reading and writing its content, and close.
 */
package fenlevex.io.fileserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface FileHandler {

	public long length() throws IOException;
	
	public String getUniqueFileName() throws IOException;
	
	public boolean delete() throws IOException;
	
	public String getName() throws IOException;
	
	public void setContent(InputStream content) throws IOException;
	
	public InputStream getInputStream() throws IOException;
	
	public OutputStream getOutputStream() throws IOException;
	
	public void close();

}
