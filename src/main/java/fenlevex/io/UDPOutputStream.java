/*
 * Adapts a DatagramSocket to the OutputStream interface, sending every write straight to one fixed
 * host and port as its own datagram. Nothing is buffered, so flush has no work to do and close
 * only closes the socket.
 */
package fenlevex.io;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * 包装一个udp socket成为OutputStream
 * 
 */
public final class UDPOutputStream extends OutputStream {
    private DatagramSocket out;

    private int port;

    private InetAddress inet;

    public UDPOutputStream(String ip, int port)
            throws UnknownHostException, SocketException {
        this.port = port;
        // The host name is resolved once here; the unbound socket gets a local port chosen by the
        // system.
        this.inet = InetAddress.getByName(ip);
        this.out = new DatagramSocket();
    }

    public void write(int b) throws IOException {
        // Sends a one-byte datagram per call, so byte-by-byte writing produces one packet per
        // byte.
        DatagramPacket packet = new DatagramPacket(new byte[] { (byte) b }, 1,
                inet, port);
        out.send(packet);
    }

    public void write(byte[] data, int offset, int len) throws IOException {
        // A zero or negative length sends nothing rather than an empty datagram.
        if (len < 1)
            return;
        DatagramPacket packet = new DatagramPacket(data, offset, len, inet,
                port);
        out.send(packet);
    }

    public void flush() throws IOException {
    }

    public synchronized void close() throws IOException {
        out.close();
    }
}
