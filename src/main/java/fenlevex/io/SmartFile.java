/*
 * Wraps a File path with helpers for copying, rewriting and reading its contents, finding a free
 * name by prefixing "!", and computing relative paths. Most copy and write methods put their
 * stream work inside an anonymous AutoCloser whose doWork registers each opened stream through
 * autoClose. The copy methods turn a RuntimeException from that work into false, and replace turns
 * it into an IOException. The encoding field, when set, picks the charset for text reads and
 * writes; otherwise the platform default is used. ready and readLine share one lazily opened
 * reader, so successive calls walk the file line by line, while close touches only the stream from
 * getOutputStream.
 */
package fenlevex.io;

import fenlevex.io.fileserver.FileHandler;
import fenlevex.log.Logger;
import fenlevex.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Properties;

/**
 * 操作文件的智能类，可用来拷贝文件，获取uniqueFile等等
 * 
 */
public class SmartFile extends File implements FileHandler {
    private static final long serialVersionUID = 1L;

    /**
     * Opened on the first ready or readLine call and kept for later ones; transient so it is left
     * out when this File subclass is serialized.
     */
    private transient BufferedReader bReader = null;

    /**
     * Platform line separator, written after each line by replace and placed between lines by
     * getContent.
     */
    private final static String NEWLINE = System.getProperty("line.separator");

    /**
     * Charset name for text I/O; null means the platform default charset and the default reader
     * and writer classes.
     */
    private String encoding = null;

    /**
     * Unlike the two- and three-argument forms, this constructor does not create any parent
     * directory.
     */
    public SmartFile(String filename) {
        super(filename);
    }

    /**
     * 依指定的路径及文件名建 立一个 文件对象。<br>
     * 如果目录不存在，会尝试建立，若建立失败，不会抛出exception。
     * 
     * @param dir
     *            路径
     * @param filename
     *            文件名
     */
    public SmartFile(String dir, String filename) {
        this(dir, filename, null);
    }

    /**
     * 依指定的路径及文件名，enocding 建立一个 SmartFile 的实例。<br>
     * 如果目录不存在，会尝试建立，若建立失败，不会抛出exception。
     * 
     * @param dir
     *            路径
     * @param filename
     *            文件名
     * @param encoding
     *            编码的字符集
     */
    public SmartFile(String dir, String filename, String encoding) {
        super(dir, filename);
        // Creates dir up front so later writes into a new directory can succeed; a failure is only
        // logged.
        checkDirectory(dir);
        setEncoding(encoding);
    }

    public void setEncoding(String encoding) {
        // Only a value that StringUtil.hasText accepts replaces the current encoding; anything
        // else keeps the previous one, so this cannot reset it to null.
        if (StringUtil.hasText(encoding)) {
            this.encoding = encoding;
        }
    }

    /**
     * @return 取得此文件对象的唯一文件名，当此文件名称已存在时，会改名称并回传。
     */
    public SmartFile getUniqueFile() {
        if (!exists()) {
            return this;
        } else {
            String dir = getParent();
            String filename = getUniqueFileName(dir, getName());
            // The new SmartFile goes through the two-argument constructor, which also makes sure
            // the parent directory exists.
            return new SmartFile(dir, filename);
        }
    }

    /**
     * Adds one "!" per taken name by recursion: if "a.txt" and "!a.txt" both exist, the result is
     * "!!a.txt". Only the name is returned, not the path.
     */
    private static String getUniqueFileName(String dir, String filename) {
        File file = new File(dir, filename);
        if (file.exists()) {
            // 以叹号作为前缀，直到档名不存在为止
            return getUniqueFileName(dir, "!" + filename );
        }
        return filename;
    }

    public boolean copyTo(String dir) {
        // Keeps this file's own name in the target directory.
        return copyTo(dir, super.getName());
    }

    /**
     * 存放档案至指定路径，并以指定档名存之
     * 
     * @param dir
     *            路径
     * @param newFilename
     *            档名
     */
    public boolean copyTo(final String dir, final String newFilename) {
        final File f = this;
        try {
            new AutoCloser() {
                protected void doWork() throws IOException {
                    byte[] buf = new byte[1024];
                    // File.mkdirs also returns false when dir already exists, so the warning can
                    // appear on ordinary runs; the copy goes ahead either way.
                    if (!new File(dir).mkdirs())
                        Logger.warn.println("mkdirs fail!");
                    String destName = dir + File.separator + newFilename;
                    BufferedInputStream bis = new BufferedInputStream(
                            new FileInputStream(f));
                    BufferedOutputStream bos = new BufferedOutputStream(
                            new FileOutputStream(destName));
                    // Both streams are registered with autoClose right after opening, so they are
                    // closed together with the AutoCloser's work.
                    bis = autoClose(bis);
                    bos = autoClose(bos);
                    int size;
                    // read returns -1 at end of file; only the size bytes actually read into each
                    // 1024-byte chunk are written.
                    while ((size = bis.read(buf)) > -1)
                        bos.write(buf, 0, size);
                }
            };
        } catch (RuntimeException e) {
            // Any RuntimeException from the copy work becomes a false result instead of
            // propagating.
            return false;
        }
        return true;
    }

    /**
     * 复制这个档案到另一个档案中
     * 
     * @param newFilename
     *            新增档案名称
     */
    public boolean copy(final String newFilename) {
        final File f = this;
        try {
            new AutoCloser() {
                protected void doWork() throws IOException {
                    byte[] buf = new byte[1024];
                    BufferedInputStream bis = new BufferedInputStream(
                            new FileInputStream(f));
                    BufferedOutputStream bos = new BufferedOutputStream(
                            new FileOutputStream(newFilename));
                    bis = autoClose(bis);
                    bos = autoClose(bos);
                    int size;
                    while ((size = bis.read(buf)) > -1)
                        bos.write(buf, 0, size);
                }
            };
        } catch (RuntimeException e) {
            // Unlike the other copy methods, this one prints the stack trace before returning
            // false.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 复制这个档案到另一个档案中
     * 
     * @param newFile
     *            新增档案
     */
    public boolean copy(final File newFile) {
        final File f = this;
        try {
            new AutoCloser() {
                protected void doWork() throws IOException {
                    byte[] buf = new byte[1024];
                    BufferedInputStream bis = new BufferedInputStream(
                            new FileInputStream(f));
                    BufferedOutputStream bos = new BufferedOutputStream(
                            new FileOutputStream(newFile));
                    bis = autoClose(bis);
                    bos = autoClose(bos);
                    int size;
                    while ((size = bis.read(buf)) > -1)
                        bos.write(buf, 0, size);
                }
            };
        } catch (RuntimeException e) {
            return false;
        }
        return true;
    }

    /**
     * 替换此档案中一段字串。由 fromText 至 toText
     * 
     * @param fromText
     *            源字串
     * @param toText
     *            目标字串
     * @throws java.io.IOException
     */
    public void replace(final String fromText, final String toText) throws IOException {
        // The original is first copied to path + ".bak"; that copy is then read back while this
        // file is overwritten, so the backup still holds the old text if the rewrite fails.
        String newFileName = getPath() + ".bak";
        if (!copy(newFileName))
            throw new IOException("backup copy failed: " + newFileName);

        final File file = new File(newFileName);
        final File f = this;
        try {
            new AutoCloser() {
                protected void doWork() throws IOException {
                    BufferedReader fr = new BufferedReader(encoding != null ? new InputStreamReader(new FileInputStream(file), encoding) : new FileReader(file));
                    fr = autoClose(fr);
                    // Opening this writer truncates this file, which is why the lines must be read
                    // from the backup rather than from this file.
                    Writer fw = encoding != null ? new OutputStreamWriter(new FileOutputStream(f), encoding) : new FileWriter(f);
                    fw = autoClose(fw);

                    // Each line, including the last, is written followed by NEWLINE, so a final
                    // line without a terminator gains one and the original line endings become the
                    // platform separator.
                    while (fr.ready()) {
                        String readLn = fr.readLine();
                        if (readLn == null)
                            break;
                        readLn = StringUtil.replaceStr(readLn, fromText, toText);
                        fw.write(readLn);
                        fw.write(NEWLINE);
                    }
                }
            };
        } catch (RuntimeException e) {
            // Uses the RuntimeException's cause when it has one, so the underlying I/O error stays
            // attached to the IOException.
            throw new IOException("replace failed: " + getPath(), e.getCause() != null ? e.getCause() : e);
        }
    }

    /** @return 取得这个档案在字串里的档案内容 */
    public String getContent() {
        final BufferedReader source = getBufferedReader();
        // A file that cannot be opened gives a null reader and therefore a null result rather than
        // an exception.
        if (source == null)
            return null;

        final StringBuffer content = new StringBuffer();
        new AutoCloser() {
            protected void doWork() throws IOException {
                BufferedReader br = autoClose(source);
                boolean isFirst = true;
                while (br.ready()) {
                    // Separators go only between lines: lines "a" and "b" give "a" + NEWLINE +
                    // "b", with no trailing separator.
                    if (!isFirst)
                        content.append(NEWLINE);
                    else
                        isFirst = false;
                    content.append(br.readLine());
                }
            }
        };
        return content.toString();
    }

    public byte[] getBytes() throws IOException {
        InputStream is = getInputStream();
        long length = this.length();
        // A file longer than Integer.MAX_VALUE bytes cannot fit in one array, so null is returned.
        if (length > Integer.MAX_VALUE) {
            return null; // File is too large
        }
        byte[] bytes = new byte[(int) length];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        // read may return fewer bytes than requested, so offset advances until the array is full
        // or read returns -1; for example, 10 bytes arriving as 4 then 6 end with offset 10.
        while (offset < bytes.length
                && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += numRead;
        }

        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            throw new IOException("Could not completely read file "
                    + this.getName());
        }

        // Close the input stream and return bytes
        is.close();
        return bytes;
    }

    public void setContent(final String content) {
        final File f = this;
        // Copies the field into a final local so the anonymous class uses the value current when
        // setContent was called.
        final String encoding = this.encoding;
        new AutoCloser() {
            protected void doWork() throws IOException {
                // With an encoding, the string is encoded to bytes explicitly; without one,
                // FileWriter uses the platform default. Either way the file is overwritten.
                if (encoding != null) {
                    FileOutputStream fos = new FileOutputStream(f);
                    fos = autoClose(fos);
                    fos.write(content.getBytes(encoding));
                    fos.flush();
                } else {
                    FileWriter fw = new FileWriter(f); // use default encoding
                    fw = autoClose(fw);
                    fw.write(content);
                    fw.flush();
                }
            }
        };
    }

    /**
     * Overwrites the file with exactly the given bytes.
     */
    public void setContent(final byte[] content) {
        final File f = this;
        new AutoCloser() {
            protected void doWork() throws IOException {
                FileOutputStream fos = new FileOutputStream(f);
                fos = autoClose(fos);
                fos.write(content);
                fos.flush();
            }
        };
    }

    /**
     * Overwrites the file with whatever StreamUtil.copy moves from in; in is not closed by this
     * method.
     */
    public void setContent(final InputStream in) throws IOException {
        final File f = this;
        new AutoCloser() {
            protected void doWork() throws IOException {
                FileOutputStream fos = new FileOutputStream(f);
                fos = autoClose(fos);
                StreamUtil.copy(in, fos);
                fos.flush();
            }
        };
    }

    /**
     * 在档案末端加入指定的字串内容
     * 
     * @param content
     *            要附加到档案末端的字串
     */
    public void appendContent(final String content) {
        final File f = this;
        new AutoCloser() {
            protected void doWork() throws IOException {
                // The true flag opens the file in append mode so existing content is kept; both
                // the byte stream and the writer wrapping it are registered for closing.
                FileOutputStream out = autoClose(new FileOutputStream(f.getAbsolutePath(), true));
                Writer writer = encoding != null ? new OutputStreamWriter(out, encoding) : new OutputStreamWriter(out);
                writer = autoClose(writer);
                writer.write(content);
                writer.flush();
            }
        };
    }

    /**
     * 取得档案读取时的缓冲串流
     * 
     * @exception java.io.FileNotFoundException
     *                若档案找不到时会产生
     * @return 一个档案读取缓冲串流
     */
    public BufferedInputStream getBufferedInputStream()
            throws FileNotFoundException {
        // The caller owns the returned stream and must close it.
        return new BufferedInputStream(new FileInputStream(this));
    }

    /**
     * 取得档案读取时的缓冲读取器
     * 
     * @return 一个档案读取缓冲读取器，若档案找不到则回传 null
     */
    public final BufferedReader getBufferedReader() {
        try {
            // An unsupported encoding name falls through to a reader with the platform default
            // instead of failing.
            if (encoding != null) {
                try {
                    return new BufferedReader(
                            new InputStreamReader(new FileInputStream(this),
                                    encoding));
                } catch (UnsupportedEncodingException uee) {
                    // fall back to the default encoding below
                }
            }
            return new BufferedReader(new FileReader(this));
        } catch (FileNotFoundException fe) {
            // A file that cannot be opened gives null rather than an exception; getContent, ready
            // and readLine all check for that null.
            return null;
        }
    }

    public boolean ready() {
    	try {
            // The reader is opened only once; later calls reuse it, so its position carries over
            // between calls.
            if (bReader == null) {
                bReader = getBufferedReader();
            }
            // Returns false both when the file could not be opened and when no more input is
            // ready.
            return bReader != null && bReader.ready();
        } catch (IOException ex) {
            return false;
        }
    }

    public String readLine() {
    	try {
            if (bReader == null) {
                bReader = getBufferedReader();
            }
            // Returns null when the reader is not ready, which includes end of file; an I/O error
            // is logged and also gives null.
            if ( bReader != null && bReader.ready() ) {
                return bReader.readLine();
            }
            return null;
        } catch (IOException ex) {
            Logger.warn.println(ex.getMessage() );
            return null;
        }
    }

    /**
     * 存 放 Properties 档案
     * 
     * @param props
     *            Properties 档案对象
     */
    public void write(final Properties props) {
        final File f = this;
        new AutoCloser() {
            protected void doWork() throws IOException {
                FileOutputStream fos = new FileOutputStream(f);
                fos = autoClose(fos);
                // props.store writes "property" as the header comment and uses the ISO 8859-1
                // escaped format, ignoring the encoding field.
                props.store(fos, "property");
            }
        };
    }

    /** @return 取得一个 Properties 物件 */
    public Properties getProperties() {
        // Each call loads entries into a fresh Properties via Properties.load, which reads the
        // same ISO 8859-1 escaped format that write produces.
        final Properties props = new Properties();
        final File f = this;
        new AutoCloser() {
            protected void doWork() throws IOException {
                FileInputStream fin = new FileInputStream(f);
                fin = autoClose(fin);
                props.load(fin);
            }
        };
        return props;
    }

    /**
     * 删除档案或目录
     * 
     * @param dir
     *            路径
     * @param filename
     *            档名
     */
    public static void deleteFile(String dir, String filename) {
        File file = new File(dir, filename);
        // Does nothing when the file is absent, and a failed delete is only logged; File.delete
        // removes a directory only if it is empty.
        if (file.exists()) {
            if (!file.delete())
                Logger.warn.println("file delete fail"
                        + file.getName());
        }
    }

    public String getFileName() {
        return getName();
    }

    private void checkDirectory(String dirName) {
        // A null dirName means a bare file name relative to the current directory, so there is
        // nothing to create.
        if (dirName == null)
            return; // a bare file name: the current directory
        File dir = new File(dirName);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                Logger.warn.println("mkdirs fail!"
                        + dir.getName());
            }
        }
    }

    public void close() {
        try {
            // Closes only the stream from the latest getOutputStream call; a close error is
            // ignored, and the shared reader used by readLine stays open.
            if (os != null)
                os.close();
        } catch (IOException e) {
        }
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(this);
    }

    private transient OutputStream os = null;

    public OutputStream getOutputStream() throws IOException {
        // Each call opens and truncates the file and replaces os, so close reaches only the most
        // recent stream.
        os = new FileOutputStream(this);
        return os;
    }

    /** @return 取得此档案唯一的档案名称(当档案名称已存在时会做更名的回传) */
    public String getUniqueFileName() throws IOException {
        // Same rule as the static helper: returns this file's name, prefixed with "!" as often as
        // needed to get a name not yet taken in the parent directory.
        String dir = getParent();
        String filename = getName();
        File file = new File(dir, filename);
        if (file.exists()) {
            return getUniqueFileName(dir, "!" + filename );
        }
        return filename;
    }

    /** 建立资料夹 */
    public static void buildDir(String dir) {
        File d = new File(dir);
        if (!d.exists()) {
            if (!d.mkdirs()) {
                Logger.warn.println("mkdirs fail!"
                        + d.getName());
            }
        }
    }

    /** 移动 source 到 target */
    public static void move(String source, String target) {
        File sourcefile = new File(source);
        File targetfile = new File(target);
        // renameTo is platform-dependent and can fail, for example across file systems; the
        // failure is only logged.
        if (!sourcefile.renameTo(targetfile)) {
            Logger.warn.println("file move fail!");
        }
    }
    
    public static String getRelativePath(File file, File relativeTo, String aOutputFileSeparator) throws IOException {
		String outputFileSeparator = aOutputFileSeparator;
		// A null or empty separator defaults to the platform one; the input paths themselves are
		// always split on File.separator.
		if (outputFileSeparator == null || outputFileSeparator.length() == 0) {
			outputFileSeparator = File.separator;
		}
		String path1 = file.getAbsolutePath();
		String path2 = relativeTo.getAbsolutePath();
		String[] pathArray1 = StringUtil.split(path1, File.separator);
		String[] pathArray2 = StringUtil.split(path2, File.separator);
		StringBuffer result = new StringBuffer();
		// p ends as the index of the last leading component that both paths share; it stays 0 when
		// no component matches or when only the first does.
		int p =0;
		for (int i=0; i<pathArray1.length; i++) {
		    if (i<pathArray2.length) {
		    	if (pathArray1[i].equals(pathArray2[i])) {
		    	    p=i;
		    	} else {
		    	    break;
		    	}
		    }
		}

		// The -2 treats relativeTo's last component as a file name, so ".." is added once per
		// directory of relativeTo beyond the shared prefix. Example: components [x,a,c,g] for
		// relativeTo and [x,a,b,f] for file give p=1 and upLevels=4-1-2=1, and the method returns
		// "../b/f" with "/" as separator.
		int upLevels = pathArray2.length - p - 2;
		for (int j = 0; j < upLevels; j++) {
		   if (result.length() > 0) {
		      result.append(outputFileSeparator);
		   }
		   result.append("..");
		}		
		// Appends file's components after the shared prefix, joined by outputFileSeparator.
		for (int j=p+1; j< pathArray1.length; j++) {
		    if (result.length() > 0) {
		       result.append(outputFileSeparator);
		    }
		    result.append(pathArray1[j]);		    
		}
		return result.toString();
	}
}
