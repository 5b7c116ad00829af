/*
 * Checks that write with an offset and length sends only that slice, as one datagram, to the host
 * and port given. The receiver binds a free loopback port and gives up after five seconds instead
 * of blocking forever.
 */
package fenlevex.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class UDPOutputStreamTest
{
	@Test
	void aTwoByteSliceIsSent() throws Exception
	{
		try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress());
				UDPOutputStream out = new UDPOutputStream("127.0.0.1", receiver.getLocalPort()))
		{
			receiver.setSoTimeout(5000);
			// Offset 1 and length 2 of [ok] select the bytes o and k.
			out.write("[ok]".getBytes("US-ASCII"), 1, 2);
			DatagramPacket packet = new DatagramPacket(new byte[16], 16);
			receiver.receive(packet);
			assertEquals("ok", new String(packet.getData(), 0, packet.getLength(), "US-ASCII"));
		}
	}
}
