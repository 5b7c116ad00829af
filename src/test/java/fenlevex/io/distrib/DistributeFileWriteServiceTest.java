package fenlevex.io.distrib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenlevex.CoreApplication;
import fenlevex.io.ParseUtil;
import fenlevex.service.ServicesTestApp;

import java.io.File;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * The service's multicast group and port are fixed, so the scenario (main) runs in a JVM inside a
 * network namespace of its own, with only loopback up and the multicast route on it.
 */
public class DistributeFileWriteServiceTest
{
	private static final List<String> NETNS = Arrays.asList("unshare", "-rn", "sh", "-c",
			"ip link set lo up && ip route add 224.0.0.0/4 dev lo && exec \"$0\" \"$@\"");

	@Test
	void aFileWrittenThroughTheManagerReachesTheOtherServers() throws Exception
	{
		String reason = checkNamespace();
		if (reason != null)
		{
			System.out.println("<DistributeFileWriteServiceTest> skipped: " + reason);
		}
		Assumptions.assumeTrue(reason == null, reason);

		List<String> cmd = new ArrayList<String>(NETNS);
		cmd.addAll(ServicesTestApp.javaCommand(DistributeFileWriteServiceTest.class.getName()));
		File log = File.createTempFile("distrib", ".log");
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		try
		{
			assertTrue(p.waitFor(60, TimeUnit.SECONDS), "timed out, see " + log);
			assertEquals(0, p.exitValue(), ServicesTestApp.read(log));
		}
		finally
		{
			p.destroyForcibly();
		}
	}

	/**
	 * @return why no network namespace can be made here, null if one can
	 */
	private static String checkNamespace()
	{
		List<String> cmd = new ArrayList<String>(NETNS);
		cmd.add("true");
		try
		{
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			return p.waitFor() == 0 ? null : "no network namespace (" + out.trim() + ")";
		}
		catch (Exception e)
		{
			return "no network namespace (" + e + ")";
		}
	}

	/**
	 * The scenario, inside the namespace: this server (the bean fenlevex.frameworkFileWriteService)
	 * and another one (debugMode, it saves what it receives as &lt;path&gt;_DUMP) in one JVM.
	 */
	public static void main(String[] args)
	{
		int rc = 1;
		try
		{
			File home = ServicesTestApp.home();
			String rootDir = "<property name=\"rootDir\" value=\"" + home.getParentFile().getPath() + "\"/>";
			CoreApplication app = ServicesTestApp.start(home,
					"<bean id=\"fenlevex.frameworkFileWriteService\" class=\"fenlevex.io.distrib.DistributeFileWriteService\">" + rootDir
							+ "<property name=\"serviceManager\" ref=\"fenlevex.serviceManager\"/></bean>"
							+ "<bean id=\"otherServer\" class=\"fenlevex.io.distrib.DistributeFileWriteService\">" + rootDir
							+ "<property name=\"debugMode\" value=\"true\"/>"
							+ "<property name=\"serviceManager\" ref=\"fenlevex.serviceManager\"/></bean>", "");
			FrameworkFileWriteService service = FrameworkFileWriteServiceManager.getInstance().getFrameworkFileWriteService();
			assertSame(app.getBean("fenlevex.frameworkFileWriteService"), service);

			// several chunks; the first byte equals the end mark
			byte[] data = new byte[20000];
			for (int i = 0; i < data.length; i++)
			{
				data[i] = (byte) (i * 7);
			}
			data[0] = (byte) 0x80;
			File a = new File(home.getParentFile(), "a.bin");
			try (OutputStream out = service.getOutputStream(a.getPath()))
			{
				out.write(data);
			}
			assertTrue(Arrays.equals(data, Files.readAllBytes(a.toPath())), "local file");
			File dump = new File(a.getPath() + "_DUMP");
			ServicesTestApp.waitFor(() -> dump.length() == data.length, "the file at the other server");
			assertTrue(Arrays.equals(data, Files.readAllBytes(dump.toPath())), "content at the other server");

			// a file sent by a third server reaches this one too, after it has sent one itself,
			// a stray end mark, a file outside the root folder and one in a folder missing here before it
			File b = new File(home.getParentFile(), "b.txt");
			File outside = new File(home.getParentFile().getParentFile(), home.getParentFile().getName() + "-outside.txt");
			try (MulticastSocket socket = new MulticastSocket())
			{
				InetSocketAddress group = new InetSocketAddress("239.1.1.1", 12000);
				socket.send(new DatagramPacket(new byte[] { -128 }, 1, group));
				for (File f : new File[] { outside, new File(home.getParentFile(), "missing/c.txt"), b })
				{
					byte[] path = f.getPath().getBytes();
					for (byte[] packet : new byte[][] { ParseUtil.transIntToBytes(path.length, 4), path,
							"from the third server".getBytes(StandardCharsets.UTF_8), { -128 } })
					{
						socket.send(new DatagramPacket(packet, packet.length, group));
					}
				}
			}
			ServicesTestApp.waitFor(() -> "from the third server".equals(ServicesTestApp.read(b)), "the third server's file");
			assertFalse(outside.exists(), "a file outside the root folder is not saved");
			System.out.println("<DistributeFileWriteServiceTest> OK");
			rc = 0;
		}
		catch (Throwable t)
		{
			t.printStackTrace(System.out);
		}
		System.exit(rc);
	}
}
