/*
 * Checks which FileHandler the factory hands out, depending on the FileHandler element of the
 * configuration. With useLocalDisk set it gives a SmartFile under the site's document root.
 * Otherwise it gives a RemoteFile that talks to a RemoteFileServerService started in the same
 * framework on a free port. Each test starts the services with its own configuration and stops
 * them in finally.
 */
package fenlevex.io.fileserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenlevex.io.SmartFile;
import fenlevex.io.fileserver.remote.RemoteFile;
import fenlevex.service.ServicesTestApp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class FileHandlerFactoryTest
{
	@Test
	void localDiskGivesASmartFileUnderTheDocumentRoot() throws Exception
	{
		File home = ServicesTestApp.home();
		File docRoot = new File(home.getParentFile(), "www");
		ServicesTestApp.start(home, "", "<FileHandler useLocalDisk=\"true\"/><site documentRoot=\"" + docRoot.getPath() + "\"/>");
		try
		{
			// Folder /upload and file name a.txt resolve under the document root to upload/a.txt,
			// as the read below shows.
			FileHandler handler = FileHandlerFactory.getInstance("/upload").createFileHandler("a.txt");
			assertTrue(handler instanceof SmartFile, handler.getClass().getName());
			// The test creates the upload folder itself before any content is written.
			new File(docRoot, "upload").mkdirs();
			handler.setContent(new ByteArrayInputStream("local".getBytes(StandardCharsets.UTF_8)));
			assertEquals("local", ServicesTestApp.read(new File(docRoot, "upload/a.txt")));
		}
		finally
		{
			ServicesTestApp.stop();
		}
	}

	@Test
	void remoteGivesARemoteFileOnTheFileServerService() throws Exception
	{
		File home = ServicesTestApp.home();
		File uploadRoot = new File(home.getParentFile(), "upload");
		int port = ServicesTestApp.freePort();
		ServicesTestApp.start(home,
				"<bean id=\"fileServer\" class=\"fenlevex.io.fileserver.remote.RemoteFileServerService\">"
						+ "<property name=\"port\" value=\"" + port + "\"/>"
						+ "<property name=\"uploadRootDir\" value=\"" + uploadRoot.getPath() + "\"/>"
						+ "<property name=\"serviceManager\" ref=\"fenlevex.serviceManager\"/></bean>",
				"<FileHandler useLocalDisk=\"false\" ip=\"127.0.0.1\" port=\"" + port + "\"/>");
		try
		{
			// The server may not be listening yet when start returns, so the test polls until the
			// port accepts connections.
			ServicesTestApp.waitFor(() -> ServicesTestApp.canConnect(port), "the file server");
			FileHandler handler = FileHandlerFactory.getInstance("docs").createFileHandler("a.txt");
			assertTrue(handler instanceof RemoteFile, handler.getClass().getName());
			handler.setContent(new ByteArrayInputStream("hello remote".getBytes(StandardCharsets.UTF_8)));
			// Twelve bytes, the length of hello remote in UTF-8.
			assertEquals(12, handler.length());
			handler.close();
			// after close each call connects again
			try (InputStream in = handler.getInputStream())
			{
				assertEquals("hello remote", new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			// Deletion is confirmed by polling, since the file may still exist right after delete
			// returns.
			handler.delete();
			// The remote folder docs is placed under the server's upload root.
			File f = new File(uploadRoot, "docs/a.txt");
			ServicesTestApp.waitFor(() -> !f.exists(), "the file deleted");
		}
		finally
		{
			ServicesTestApp.stop();
		}
	}
}
