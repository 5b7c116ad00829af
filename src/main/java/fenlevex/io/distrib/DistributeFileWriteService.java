package fenlevex.io.distrib;

import fenlevex.CoreApplication;
import fenlevex.io.ParseUtil;
import fenlevex.io.StreamUtil;
import fenlevex.log.Logger;
import fenlevex.service.AbstractDaemonService;
import fenlevex.service.AbstractService;
import fenlevex.service.CoreService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;

public class DistributeFileWriteService extends AbstractDaemonService implements FrameworkFileWriteService, CoreService {

	/**
	 * Only a datagram of exactly this one byte ends a file; longer packets that start with this
	 * byte count as data.
	 */
	public byte END_MARK = -128;

	private String multicastIp = "239.1.1.1";
	private int multicastPort = 12000;

	private InetSocketAddress inetSockAddress;
	/**
	 * This 128 KB receive buffer sets the size of the largest data packet and the longest path
	 * length accepted; DatagramPacket cuts longer datagrams down to this size.
	 */
	private byte[] dataBuf = new byte[128 * 1024];
	/**
	 * Holds the header packet; only its first 4 bytes, the path length, are kept.
	 */
	private byte[] firstBuf = new byte[4];
	private DatagramPacket dataPacket;
	private DatagramPacket firstPacket;
	private MulticastSocket mcSocket;
	private boolean isSendMode = false;
	private boolean isDebugMode = false;
	private String rootDir = null;

	public void setDebugMode(boolean isDebugMode) {
		this.isDebugMode = isDebugMode;
	}

	/**
	 * @param rootDir the folder received files must be in (default: the work home FENLEVEX_WORK_HOME)
	 */
	public void setRootDir(String rootDir) {
		this.rootDir = rootDir;
	}

	public DistributeFileWriteService() throws IOException {
		init();
	}

	/**
	 * In debug mode files are saved even while this host is sending; otherwise, packets that
	 * arrive during a send are read but not saved.
	 */
	private synchronized boolean isReceiveMode() {
		if (isDebugMode) {
			return true;
		}
		return !isSendMode;
	}

	public synchronized OutputStream getOutputStream(String filepath) throws IOException, InterruptedException {
		// The loop handles spurious wakeups, and also the case where another sender sets the flag
		// again before this thread runs.
		while (isSendMode) {
			wait();
		}

		return new DistributeOutputStream(filepath, this);
	}

	private void init() throws IOException {
		InetAddress ia = InetAddress.getByName(multicastIp);
		inetSockAddress = new InetSocketAddress(ia, multicastPort);
		// Binding to the group port and joining the group lets the same socket both send to the
		// group and receive from it.
		mcSocket = new MulticastSocket(multicastPort);
		mcSocket.joinGroup(ia);
		mcSocket.setSendBufferSize(1024 * 1024);
		firstPacket = new DatagramPacket(firstBuf, firstBuf.length);
		dataPacket = new DatagramPacket(dataBuf, dataBuf.length);

		Logger.sys.println("<DistributeFileWriteService> START");
	}

	@Override
	public long runSelectJob() throws InterruptedException {
		try {
			mcSocket.receive(firstPacket);
			byte[] received = firstPacket.getData();
			int readSize = firstPacket.getLength();

			if (readSize > 0) {
				int filepathLen = ParseUtil.transBytesToInt(received, 0, 4);
				// Anything that is not a header of at least 4 bytes with a path length from 1 to
				// 131072 is skipped, and the job returns to wait for the next header.
				if (readSize < 4 || filepathLen <= 0 || filepathLen > dataBuf.length) {
					return 500; // not a file header
				}

				byte[] filenameBuf = new byte[filepathLen];
				DatagramPacket filenamePacket = new DatagramPacket(filenameBuf, filepathLen);

				// The next datagram on the socket is taken as the path; its packet length caps how
				// much of it is kept.
				mcSocket.receive(filenamePacket);

				received = filenamePacket.getData();
				readSize = filenamePacket.getLength();

				String filepath = ParseUtil.transBytesToString(received, 0, readSize);
				OutputStream os = null;

				// The suffix is added before the root check, so the dump path must also lie inside
				// rootDir.
				if (isDebugMode) {
					filepath += "_DUMP";
				}

				// When the file is not saved, os stays null, but the loop below still drains
				// packets up to the end mark so the socket stays in step with the sender.
				if (isReceiveMode() && isInsideRoot(filepath)) {
					try {
						os = new FileOutputStream(filepath);
						Logger.debug.println("<DistributeFileWriteService> save file:" + filepath);
					} catch (IOException ioe) {
						Logger.info.println("<f:DistributeFileWriteService> not saved: " + ioe.getMessage());
					}
				} else if (isReceiveMode()) {
					Logger.info.println("<f:DistributeFileWriteService> not saved, outside " + rootDir + ": " + filepath);
				}

				try {
					// Setting the status to stopped ends this loop; stop also closes the socket,
					// which makes a blocked receive throw and reach the outer catch.
					while (status != AbstractService.STOPPED) {
						mcSocket.receive(dataPacket);
						received = dataPacket.getData();
						readSize = dataPacket.getLength();

						if (readSize == 1 && received[0] == END_MARK) {
							Logger.debug.println("<DistributeFileWriteService> end of file:" + filepath);
							break;
						}
						if (os != null && readSize > 0) {
							os.write(received, 0, readSize);
						}
					}
				} finally {
					// The file is closed even if a receive fails mid-file, and it keeps whatever
					// arrived so far.
					StreamUtil.closeStream(os);
				}
			}

			return 500;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			// Any socket error, including the one that stop causes by closing the socket, ends the
			// daemon job.
			status = AbstractService.STOPPED;
		}

		return END_JOB;
	}

	/**
	 * Canonical paths resolve '..' and links before the prefix test; the added trailing separator
	 * means root /data/work matches /data/work/a but not /data/workx/a.
	 */
	private boolean isInsideRoot(String filepath) {
		// Falls back to the work home attribute and stores the result in rootDir.
		if (rootDir == null) {
			rootDir = coreApp.getAttributeText(CoreApplication.FENLEVEX_WORK_HOME);
		}
		try {
			String root = new File(rootDir).getCanonicalPath();
			String path = new File(filepath).getCanonicalPath();
			return path.startsWith(root.endsWith(File.separator) ? root : root + File.separator);
		} catch (IOException ioe) {
			return false; // not a path of this system
		}
	}

	@Override
	public void stop() throws Exception {
		mcSocket.close();
		status = AbstractService.STOPPED;
	}

	/**
	 * Sets send mode before sending so that getOutputStream callers wait; the path is encoded with
	 * the platform default charset, and its byte count, not its character count, goes in the
	 * header.
	 */
	synchronized void setFilepath(String filepath) throws IOException {
		isSendMode = true;
		byte[] filepathBytes = filepath.getBytes();
		byte[] lenBytes = ParseUtil.transIntToBytes(filepathBytes.length, 4);

		sendData(lenBytes);
		sendData(filepathBytes);
	}

	/**
	 * A failed send clears send mode before rethrowing, as the three-argument overload below also
	 * does.
	 */
	synchronized void sendData(byte[] b) throws IOException {
		try {
			DatagramPacket dp = new DatagramPacket(b, b.length, inetSockAddress);
			mcSocket.send(dp);
		} catch (IOException ioe) {
			isSendMode = false;
			throw ioe;
		}
	}

	synchronized void sendData(byte[] b, int off, int len) throws IOException {
		try {
			DatagramPacket dp = new DatagramPacket(b, off, len, inetSockAddress);
			mcSocket.send(dp);
		} catch (IOException ioe) {
			isSendMode = false;
			throw ioe;
		}
	}

	synchronized void release() {
		try {
			// Waits up to 100 ms, releasing this lock, before sending the end mark; a notifyAll
			// from another thread can end the wait early.
			this.wait(100);
			sendData(new byte[] { END_MARK });
		} catch (Exception e) {
			return;
		} finally {
			// Send mode is cleared and waiters are woken even if the end mark fails to send, and
			// that failure is swallowed.
			isSendMode = false;
			this.notifyAll();
		}
	}

}
