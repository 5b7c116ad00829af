/*
 * Serves files under one root directory to TCP clients, with one new thread per accepted
 * connection. start blocks in an accept loop that hands each socket to a SocketUnit. stop clears
 * the loop flag and closes the listening socket. Each connection first sends a directory and a
 * file name as UTF strings, and both must resolve inside the root. After that, one mode byte per
 * request selects download, delete, upload, unique name, length or name. The read-only flag
 * disables delete and upload, and keeps getUniqueFileName from creating files.
 */
package fenlevex.io.fileserver.remote;

import fenlevex.io.StreamUtil;
import fenlevex.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RemoteFileServer implements RemoteFileHandler {

	private int port;
	private String uploadRootDir = "";
	private boolean isReadonly = false;
	private ServerSocket ssock;
	
	
	/**
	 * The two-argument form always builds a read-only server.
	 */
	public RemoteFileServer(int port, String uploadRootDir) {
		this(port, uploadRootDir, true);
	}
	
	public RemoteFileServer(int port, String uploadRootDir, boolean isReadonly) {
		this.port = port;
		this.uploadRootDir = uploadRootDir;
		this.isReadonly = isReadonly;
		
		// Throws before any directory is created; the fields are already set, but the object is
		// never handed out.
		if(!StringUtil.hasText(uploadRootDir))
			throw new IllegalArgumentException("uploadRootDir is null");
		
		File f = new File(uploadRootDir);
		f.mkdirs();
		
		// The slash lets the client's directory string be appended directly, e.g. root "/data" and
		// client dir "a/b" give "/data/a/b". The log lines below print the argument without it.
		this.uploadRootDir = uploadRootDir + "/";
		
		log("<FileServer> init. listen port:" + port);
		log("<FileServer> init. uploadRootDir:" + uploadRootDir);
	}

	private static String getTimeString() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
		return formatter.format(new Date());
	}
	
	/**
	 * Day, hour, minute and second with no separators, e.g. the 5th at 14:03:09 gives "05140309".
	 */
	private static String getTimeStringFileName() {
		SimpleDateFormat formatter = new SimpleDateFormat("ddHHmmss", Locale.KOREA);
		return formatter.format(new Date());
	}


	private static void log(String content) {
		System.out.println(getTimeString() + " " + content);
	}

	/**
	 * Checked only between accepts, so clearing it alone does not end a blocked accept.
	 */
	private boolean isWork = true;

	public void start() {
		try {
			// A bind failure lands in the catch below, which prints the trace and returns from
			// start.
			ssock = new ServerSocket(port);
			log("<FileServer> start. listening port:" + port);
			while (isWork) {
				Socket sock = ssock.accept();
				SocketUnit unit = new SocketUnit(sock);

				new Thread(unit).start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Closing the socket makes the pending accept in start throw, which ends the loop.
	 */
	public void stop() {
		isWork = false;
		try {
			ssock.close();
		} catch (IOException ioe) {
		}
	}

	/*
	 * Usage: <port> <uploadRootDir> [readonly]
	 */
	public static void main(String[] args) {
		// Parsing stops at the first missing or bad argument and keeps the defaults for the rest.
		// A bad port leaves the root "", so the constructor throws.
		int port = 9999;
		String uploadRootDir = "";
		boolean isReadonly = false;

		try {
			port = Integer.parseInt(args[0]);
			uploadRootDir = args[1];
			if ("readonly".equals(args[2]))
				isReadonly = true;
		} catch (Exception e) {
		}

		RemoteFileServer server = new RemoteFileServer(port, uploadRootDir, isReadonly);
		server.start();
	}


	/**
	 * Handles one connection: reads the target path once, then serves requests on that path until
	 * a download, end of stream, timeout or error.
	 */
	public class SocketUnit implements Runnable {

		private Socket sock;
		private InputStream in;
		private OutputStream out;

		private DataInputStream dataIn;
		private DataOutputStream dataOut;

		public SocketUnit(Socket sock) throws IOException {
			this.sock = sock;
			log("<FileServer> connect");
		}

		@Override
		public void run() {
			try {
				// A client idle for 10 s between requests makes a read throw; this is logged below
				// and the socket is closed.
				sock.setSoTimeout(10 * 1000);
				out = new BufferedOutputStream(sock.getOutputStream(), 2048);
				in = new BufferedInputStream(sock.getInputStream(), 2048);

				dataOut = new DataOutputStream(out);
				dataIn = new DataInputStream(in);

				String dir = uploadRootDir + dataIn.readUTF();
				String filename = dataIn.readUTF();

				// Canonical paths are compared, so a ".." in either string that leaves the root
				// ends the connection with no reply.
				if (!isInsideRoot(new File(dir)) || !isInsideRoot(new File(dir, filename))) {
					log("<ERR> path outside uploadRootDir. {dir=" + dir + ",filename=" + filename + "}");
					return;
				}

				File readFile = null;
				boolean looping = true;
				while (looping) {

					// Reads through the same buffer that dataIn wraps, so no bytes are lost
					// between the raw and the data views.
					int mode = in.read();
					if (mode == -1) {
						return;
					}
					log("<REQUEST> mode:" + mode + "{dir=" + dir + ",filename=" + filename + "}");

					switch (mode) {
					// The file is sent with no length and the connection then closes, so end of
					// stream marks the end of the file.
					case READ_STREAM: // download
						readFile = readFile(dir, filename);
						writeFileToOutputStream(readFile, out);
						looping = false;
						break;

					// Sends no reply; on a read-only server the request is silently ignored.
					case DELETE: // delete
						if (!isReadonly)
							deleteFile(dir, filename);
						break;

					// The upload body has no length. Reading stops once the input pauses for about
					// half a second, and END then acknowledges it.
					case WRITE_STREAM: // upload
						if (!isReadonly) {
							checkDirectory(dir);

							File tmp = new File(dir, filename);
							writeInputStreamToFile(tmp, in);
							out.write(END);
							tmp = null;
						} else {
							looping = false; // the upload is not read: the connection ends without the end reply
						}

						break;

					case GET_UNIQUE: // unique file name
						String uniqueName = getUniqueFileName(dir, filename);
						dataOut.writeUTF(uniqueName);
						break;

					// File.length gives 0 for a missing file, so the reply cannot tell a missing
					// file from an empty one.
					case GET_LENGTH: // file size
						readFile = new File(dir, filename);
						long size = readFile.length();
						dataOut.writeLong(size);
						break;
						
					// Replies with only the last path element, e.g. filename "x/y.txt" gives
					// "y.txt".
					case GET_NAME: // file name
						readFile = new File(dir, filename);
						String name = readFile.getName();
						dataOut.writeUTF(name);
						break;
	
					}

					// Flushing after each request makes the reply reach the client before the next
					// mode byte is awaited.
					dataOut.flush();
					out.flush();
				}

			} catch (IOException ioe) {
				log("<ERR> " + ioe.toString());
				ioe.printStackTrace();
			} catch (Exception e) {
				System.err.println(e);
			} finally {
				try {
					sock.close();
				} catch (IOException ee) {
				}

				log("<FileServer> close");
			}
		}

		/**
		 * A separator is added to the root, so root "/data/up" accepts "/data/up/f" but not
		 * "/data/upload2".
		 */
		private boolean isInsideRoot(File file) throws IOException {
			String root = new File(uploadRootDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = root.endsWith(File.separator) ? root : root + File.separator;
			return path.equals(root) || path.startsWith(prefix);
		}

		private void checkDirectory(String dirName) {
			File dir = new File(dirName);
			if (!dir.exists()) {
				log("<FileServer> dir not exit. dir:" + dirName);
				dir.mkdirs();
				log("<FileServer> dir create. dir:" + dirName);
			}
		}

		/**
		 * Prefixes the timestamp and prepends "!" until the name is free, e.g. "a.txt" gives
		 * "05140309a.txt", or "!05140309a.txt" if that is taken.
		 */
		private String getUniqueFileName(String dir, String filename) throws IOException {
			String newFileName = RemoteFileServer.getTimeStringFileName() + filename;
			// a writable server takes the name at once (an empty file), so no other request gets it
			if (!isReadonly)
				checkDirectory(dir);
			// createNewFile returns false when another request created the file after the exists
			// check, so the loop tries again.
			while (new File(dir, newFileName).exists() || !isReadonly && !new File(dir, newFileName).createNewFile())
				newFileName = "!" + newFileName;

			return newFileName;
		}

		private File readFile(String dir, String filename) {
			return new File(dir, filename);
		}

		private void deleteFile(String dir, String filename) {
			File file = new File(dir, filename);
			file.delete();
		}

		/**
		 * A missing file is swallowed and nothing is sent; the client just sees the stream end.
		 */
		private void writeFileToOutputStream(File file, OutputStream out) throws IOException {
			FileInputStream fis = null;
			InputStream in = null;

			try {
				fis = new FileInputStream(file);
				in = new BufferedInputStream(fis);

				byte[] buf = new byte[4096];
				int len = 0;

				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}

			} catch (FileNotFoundException fne) {
			} finally {
				StreamUtil.closeStream(in);
				StreamUtil.closeStream(fis);
			}
		}

		/**
		 * Exceptions are rethrown after the streams close, so a partial file stays on disk.
		 */
		private void writeInputStreamToFile(File file, InputStream in) throws IOException {
			FileOutputStream fos = null;
			OutputStream bos = null;

			try {
				fos = new FileOutputStream(file);
				bos = new BufferedOutputStream(fos, 4096);

				byte[] buf = new byte[8192];
				int len = 0;

				// The first read blocks up to the socket timeout; later reads happen only after
				// isAvailableData sees data.
				while ((len = in.read(buf)) > 0) {
					bos.write(buf, 0, len);
					if (!isAvailableData(in))
						break;
				}
				bos.flush();
			} catch (IOException ioe) {
				throw ioe;
			} finally {
				StreamUtil.closeStream(bos);
				StreamUtil.closeStream(fos);
			}

		}

		/**
		 * Checks once, then every 5 ms for 100 rounds, about 0.5 s in all. An interrupt or other
		 * error counts as no data.
		 */
		private boolean isAvailableData(InputStream in) {
			try {
				if (in.available() > 0)
					return true;

				for (int i = 0; i < 100; i++) { // wait for 0.5s
					Thread.sleep(5L);

					if (in.available() > 0)
						return true;
				}
			} catch (Exception e) {
			}
			return false;
		}

	}

}
