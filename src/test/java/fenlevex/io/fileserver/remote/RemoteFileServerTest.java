/*
 * Tests a TCP file server, both as separate server processes started through its main method and
 * as in-process servers. The first test writes one file to two servers at once and checks that the
 * file lands under each server's directory. It then reopens the file, reads it back after a close,
 * and writes a second file through a plain RemoteFile output stream. The other two tests check
 * that two requests for a unique name get different answers, and that a readonly server refuses an
 * upload. Each test uses a fresh temp root and free ports, and stops its servers in finally.
 */
package fenlevex.io.fileserver.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fenlevex.service.ServicesTestApp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class RemoteFileServerTest
{
	@Test
	void twoServersStartedByMainTakeAMultiRemoteFile() throws Exception
	{
		File root = Files.createTempDirectory("fileserver").toFile();
		// freePort closes its probe socket before returning, so each port is only known to have
		// been free at that moment.
		int[] ports = { ServicesTestApp.freePort(), ServicesTestApp.freePort() };
		Process[] servers = new Process[2];
		try
		{
			for (int i = 0; i < 2; i++)
			{
				// Each server runs in its own JVM, with the port and the directory dir0 or dir1 as
				// arguments. Its combined output goes to serverN.log inside the same temp root.
				servers[i] = new ProcessBuilder(ServicesTestApp.javaCommand(RemoteFileServer.class.getName(), String.valueOf(ports[i]),
						new File(root, "dir" + i).getPath())).redirectErrorStream(true).redirectOutput(new File(root, "server" + i + ".log")).start();
				// The port is copied into an effectively final local so the lambda can capture it.
				int port = ports[i];
				// Polls for up to 15 s until the server accepts connections, so the client below
				// does not connect before the server is listening.
				ServicesTestApp.waitFor(() -> ServicesTestApp.canConnect(port), "server " + i);
			}
			// The same host is given twice, paired with the two ports, so one write addresses both
			// servers under directory "m" and name "b.txt".
			MultiRemoteFile multi = new MultiRemoteFile(new String[] { "127.0.0.1", "127.0.0.1" }, ports, "m", "b.txt");
			multi.setContent(new ByteArrayInputStream("to both".getBytes(StandardCharsets.UTF_8)));
			multi.close();
			assertEquals("to both", ServicesTestApp.read(new File(root, "dir0/m/b.txt")));
			assertEquals("to both", ServicesTestApp.read(new File(root, "dir1/m/b.txt")));
			// each server answers every call: the second reply is read with the first
			MultiRemoteFile open = new MultiRemoteFile(new String[] { "127.0.0.1", "127.0.0.1" }, ports, "m", "b.txt");
			// "to both" is 7 bytes in UTF-8, which is the length each server must report.
			assertEquals(7, open.length());
			assertEquals("b.txt", open.getName());
			open.close();
			// after close the streams come from a new connection
			try (InputStream in = multi.getInputStream())
			{
				assertEquals("to both", new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			multi.close();

			// The file is closed before it is ever used, so the output stream below must work
			// without an earlier connection.
			RemoteFile file = new RemoteFile("127.0.0.1", ports[0], "m", "c.txt");
			file.close();
			try (OutputStream out = file.getOutputStream())
			{
				out.write("through the stream".getBytes(StandardCharsets.UTF_8));
			}
			File c = new File(root, "dir0/m/c.txt");
			// The server-side file is polled for up to 15 s instead of being read once.
			ServicesTestApp.waitFor(() -> "through the stream".equals(ServicesTestApp.read(c)), "c.txt written");
		}
		finally
		{
			// Servers are destroyed even when an assertion fails; a null entry means that server
			// never started.
			for (Process p : servers)
			{
				if (p != null)
				{
					p.destroy();
				}
			}
		}
	}

	@Test
	void twoRequestsForAUniqueNameGetTwoNames() throws Exception
	{
		File root = Files.createTempDirectory("fileserver").toFile();
		int port = ServicesTestApp.freePort();
		RemoteFileServer server = start(port, root, false);
		try
		{
			String first = new RemoteFile("127.0.0.1", port, "u", "a.txt").getUniqueFileName();
			String second = new RemoteFile("127.0.0.1", port, "u", "a.txt").getUniqueFileName();
			assertNotEquals(first, second);
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	void aReadonlyServerRefusesAnUpload() throws Exception
	{
		File root = Files.createTempDirectory("fileserver").toFile();
		int port = ServicesTestApp.freePort();
		RemoteFileServer server = start(port, root, true);
		try
		{
			RemoteFile file = new RemoteFile("127.0.0.1", port, "r", "a.txt");
			// An upload to the readonly server must fail with IOException and leave no file under
			// the root.
			assertThrows(IOException.class, () -> file.setContent(new ByteArrayInputStream("refused".getBytes(StandardCharsets.UTF_8))));
			assertFalse(new File(root, "r/a.txt").exists());
		}
		finally
		{
			server.stop();
		}
	}

	/**
	 * Creates the server and runs its start method on a daemon thread, so a blocking start does
	 * not keep the JVM alive. It returns once the port accepts connections, and the caller must
	 * stop the server.
	 */
	private static RemoteFileServer start(int port, File root, boolean readonly) throws Exception
	{
		RemoteFileServer server = new RemoteFileServer(port, root.getPath(), readonly);
		Thread t = new Thread(server::start);
		t.setDaemon(true);
		t.start();
		ServicesTestApp.waitFor(() -> ServicesTestApp.canConnect(port), "the file server");
		return server;
	}
}
