/*
 * Keeps a plugin directory of jar files in step with a plugins.info record and loads classes from
 * it. The root directory is the configured home plus a relative suffix unless it was set first,
 * and it is cached in a static field shared by every instance. checkChanged folds the modified
 * times of plugins.info and of every jar into one number. Start and reload run checkJarPlugin,
 * which deletes the extracted folders of jars that are gone, unzips new jars, and rewrites
 * plugins.info with one "jar|path" line per jar. getClass and getResource then load from the root
 * through a ReverseClassLoader.
 */
package fenlevex.service.plugin;

import fenlevex.Configuration;
import fenlevex.CoreApplication;
import fenlevex.beans.classloader.ReverseClassLoader;
import fenlevex.io.SmartFile;
import fenlevex.log.Logger;
import fenlevex.service.AbstractAutoReloadService;
import fenlevex.util.FileUtil;
import fenlevex.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;

public class PluginManager extends AbstractAutoReloadService {

	/**
	 * Cached root directory. It stays null until getPluginRootDirectory or setPluginPath fills it,
	 * and after that the configured home is not read again.
	 */
	private static String pluginPath = null;

	/**
	 * Suffix appended to the configured home to form the default root.
	 */
	private static String PLUGIN_PATH = "/../classes2";

	/**
	 * Sum stored by the last checkChanged call, starting at -1. It is static, so all instances
	 * share it.
	 */
	private static long lastModifiedTime = -1;

	public void setPluginPath(String path) {
		this.pluginPath = path;
	}

	/**
	 * Returns true when the summed time differs from the stored sum, and stores the new sum.
	 * Example: plugins.info at 1000 with jars at 200 and 300 gives 1500, and adding, touching or
	 * removing a jar changes that sum. When the root does not exist it returns false and stores
	 * nothing.
	 */
	protected boolean checkChanged() {
		String dir = getPluginRootDirectory();
		File f = new File(dir);
		if (f.exists() == false) {
			return false;
		}
		SmartFile metaFile = new SmartFile(dir, "plugins.info");
		long checkTime = metaFile.lastModified();

		// dir디렉토리의 하위에 있는 jar 파일 목록을 구해서 그 시간을 더한다.

		File[] flist = f.listFiles(new FileExtensionNameFilter("jar"));

		// 폴더 안에 있는 jar 파일들의 수정시간을 checkTime에 더한다.

		for (File cf : flist) {
			checkTime += cf.lastModified();
		}

		// 이전에 저장한 값과 다르면 값을 갱신하고 true를 반환한다.

		if (checkTime != lastModifiedTime) {
			lastModifiedTime = checkTime;
			return true;
		}
		return false;
	}

	protected void reloadService() {
		checkJarPlugin();
	}

	protected void startService() {
		checkJarPlugin();
	}

	protected void stopService() {
		System.err.println("STOP !!!!!!!!!!!!!!!!!!!!");
	}

	/**
	 * Runs in two phases whose order matters. plugins.info is read before it is cleared, because
	 * its lines are the only record of where a deleted jar was extracted. A read failure is
	 * printed, and the file is still cleared and rebuilt.
	 */
	private static void checkJarPlugin() {
		String dir = getPluginRootDirectory();
		File f = new File(dir);
		if (f.exists() == false) {
			return;
		}
		SmartFile metaFile = new SmartFile(dir, "plugins.info");
		try {
			// plugins.info 파일에는 [jar파일명]|[압축해제 경로] 형식으로 기록된다.
			if (metaFile.exists()) {
				try (BufferedReader br = new BufferedReader(new FileReader(metaFile))) {
					String line;
					while ((line = br.readLine()) != null) {
						String[] items = StringUtil.split(line, "|");
						// Lines that do not split into exactly two fields are skipped.
						if (items == null || items.length != 2) {
							continue;
						}
						String jarFileName = items[0];
						// 첫번째 인자가 jar파일명으로 되어있는 jar파일을 확인한다.(실재파일)
						// 만약 jar파일이 존재하지 않고 메타정보에만 있는 경우에는 압축해제 경로를 물리적으로 삭제하여준다.
						File jarFile = new File(dir, jarFileName);
						// A jar that is listed but no longer present has its extracted folder,
						// items[1] relative to the root, removed.
						if (jarFile.exists() == false) {
							FileUtil.deleteDir(new File(dir, items[1]));
							Logger.sys.println("<PluginManager> unload " + jarFileName);
						}
					}
				}
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		// Emptied here and rebuilt below, so after this call it lists only the jars present now.
		metaFile.setContent("");// clear

		// 디렉토리를 읽을 수 없으면 listFiles는 null을 반환할 수 있다.
		File[] flist = f.listFiles(new FileExtensionNameFilter("jar"));
		if (flist == null) {
			return;
		}

		// A failure on one jar is printed and the loop goes on, and that jar then gets no
		// plugins.info line.
		for (File cf : flist) {
			try {
				String jarFileName = cf.getName();
				// 이미 압축 풀었는지 확인하는 로직. 압축을 이미 풀었다면 true, 풀지않았다면 false
				if (checkPluginJarExtract(cf, dir) == false) {
					// 압축해제 해준다.
					FileUtil.unzip(cf, dir);
					Logger.sys.println("<PluginManager> load " + jarFileName);
				}
				// Every jar present gets a line, whether it was unzipped now or earlier. Only the
				// folder's existence is checked, so a jar whose folder already exists is not
				// unzipped again.
				String path = getPluginExtractPath(jarFileName);
				metaFile.appendContent(jarFileName + "|" + path + "\n");// add meta-data
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * Loads the first class that findClass reports and resolves name relative to it. Returns null
	 * when no class file is found or the class cannot be loaded.
	 */
	public static URL getResource(String name) {
		String className = findClass();
		try {
			Class c = getClass(className);
			if (c == null) {
				return null;
			}
			return c.getResource(name);
		} catch (ClassNotFoundException cnfe) {
			return null;
		}
	}

	/**
	 * Example: "a.b.c.jar" loses ".jar" to become "a.b.c", then dots become slashes, giving
	 * "a/b/c".
	 */
	private static String getPluginExtractPath(String jarFileName) {
		String path = StringUtil.removeStr(jarFileName, ".jar");
		path = StringUtil.replaceStr(path, ".", "/");
		return path;
	}

	// jar 파일명에 해당하는 디렉토리가 있는지 확인한다.
	private static boolean checkPluginJarExtract(File jarFile, String outputDir) {
		String jarFileName = jarFile.getName();
		String path = getPluginExtractPath(jarFileName);
		// True when the folder named from the jar, such as a/b/c for a.b.c.jar, exists under
		// outputDir; its contents are not inspected.
		File dir = new File(outputDir, path);
		return dir.exists();
	}

	public static Class getClass(String className) throws ClassNotFoundException {
		return getClass(className, null);
	}

	/**
	 * Builds a new loader on each call, with Configuration's loader as parent. Optional prefixes
	 * are added first, then the local class path and the plugin root. Returns null for a null
	 * name; an unknown name throws ClassNotFoundException.
	 */
	public static Class getClass(String className, String[] packagePrefix) throws ClassNotFoundException {
		Class cls = null;
		if (className != null) {
			ReverseClassLoader loader = new ReverseClassLoader(Configuration.class.getClassLoader());
			if (packagePrefix != null) {
				for (String prefix : packagePrefix) {
					loader.addPackagePrefix(prefix);
				}
			}
			loader.setLocalClassPath();
			loader.setClassPath(getPluginRootDirectory());
			cls = loader.loadClass(className);
		}
		return cls;
	}

	/**
	 * Walks the root depth first and returns the first class file found, as a dotted name. Which
	 * file comes first depends on the order listFiles returns.
	 */
	public static String findClass() {
		String dir = getPluginRootDirectory();
		File f = new File(dir);
		File[] files = f.listFiles();
		for (File cf : files) {
			String path = findClassFile(cf, "/" + cf.getName());
            if (path != null) {
				return path;
			}
		}
		return null;
	}

	private static String findClassFile(File f, String parentPath) {
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			for (File cf : files) {
				String path = findClassFile(cf, parentPath + "/" + cf.getName());
				if (path != null) {
					return path;
				}
			}
		} else {
			// Example: "/a/b/Foo.class" becomes ".a.b.Foo.class", then ".a.b.Foo", then "a.b.Foo"
			// once the leading dot is cut.
			if (f.getName().indexOf(".class") > 0) {
				String fullpath = parentPath;
				fullpath = StringUtil.replaceStr(fullpath, "/", ".");
				fullpath = StringUtil.removeStr(fullpath, ".class");
				return fullpath.substring(1);
			}
		}
		return null;
	}

	/**
	 * Built lazily on first use from the FENLEVEX_CONFIG_HOME attribute.
	 */
	public static String getPluginRootDirectory() {
		if (pluginPath == null) {
			pluginPath = CoreApplication.getInstance().getAttributeText("FENLEVEX_CONFIG_HOME") + PLUGIN_PATH;
		}
		return pluginPath;
	}

	/**
	 * Example: root "C:\web\conf\..\classes2" with document root "C:\web\" gives
	 * "/conf/../classes2" after the backslashes are turned into slashes.
	 */
	public static String getRelativePluginRootDirectory() {
		String path = getPluginRootDirectory();
		String docRoot = CoreApplication.getInstance().getAttributeText("WEB_DOCUMENT_ROOT");
		String returnPath = StringUtil.removeStr(path, docRoot);
		returnPath = StringUtil.replaceStr(returnPath, "\\", "/");
		return "/" + returnPath;
	}

	// jar 파일명을 경로 형식으로 바꾸어 반환한다.
	public static String[] getPluginPackageNameArray() {
		// Returns an empty array when the root is missing. Otherwise names follow listFiles order
		// and use the same transform as getPluginExtractPath.
		File dir = new File(getPluginRootDirectory());
		if (dir.exists() == false) {
			return new String[0];
		}

		// 확장자가 jar인 파일만 구한다.
		File[] files = dir.listFiles(new FileExtensionNameFilter("jar"));

		String[] result = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			name = StringUtil.removeStr(name, ".jar");// jar file명에서 .jar를 모두 빼서 name에 넣어준다,
			name = StringUtil.replaceStr(name, ".", "/");// '.'을 '/'로 바꾸어준다.
			result[i] = name;
		}
		return result;
	}

	/**
	 * Returns the modified time of the file behind a file or jar URL, which is 0 when that file
	 * does not exist.
	 */
	static public long getLatestModifiedTime(URL u) {
		String path = u.getFile();
		if ("jar".equals(u.getProtocol())) { // getFile() of jar:file:/x.jar!/entry is file:/x.jar!/entry
			int p = path.lastIndexOf("!");
			// Cuts the "file:" prefix and everything from "!", so "file:/x.jar!/entry" yields
			// "/x.jar".
			path = path.substring(5, p);
		}
		File f = new File(path);
		return f.lastModified();
	}

	/**
	 * Case-insensitive suffix match. With "jar", both "a.jar" and "B.JAR" pass, but "jar" alone
	 * and "a.jarx" do not.
	 */
	public static class FileExtensionNameFilter implements FilenameFilter {

		private String ext;

		public FileExtensionNameFilter(String ext) {
			this.ext = "." + ext.toLowerCase();
		}

		public boolean accept(File dir, String name) {
			return name.toLowerCase().endsWith(ext);
		}
	}
}
