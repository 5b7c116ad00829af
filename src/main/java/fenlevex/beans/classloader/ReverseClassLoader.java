package fenlevex.beans.classloader;

import fenlevex.io.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Child-first class loader over its own class path (directories and jars). A class found there is
 * defined by this loader before the parent is asked, so a new loader picks up a changed class file.
 * <ul>
 * <li>With package prefixes, only classes under them are loaded child-first.</li>
 * <li>After setLocalClassPath, other classes the parent can load come from the parent, so a
 * reloaded class still shares its interfaces with the running application.</li>
 * <li>loadCls always defines the named class from the class path.</li>
 * </ul>
 */
public class ReverseClassLoader extends ClassLoader
{
	private List<String> classPathList = new ArrayList<String>();
	private List<String> packagePrefixList = new ArrayList<String>();
	private boolean useLocalClassPath = false;

	public ReverseClassLoader()
	{
		super();
	}

	public ReverseClassLoader(ClassLoader parent)
	{
		super(parent);
	}

	public void addClassPath(String path)
	{
		classPathList.add(path);
	}

	/**
	 * Replaces the class path with the one directory or jar.
	 */
	public void setClassPath(String path)
	{
		classPathList.clear();
		classPathList.add(path);
	}

	/**
	 * Classes outside the package prefixes are asked from the parent first.
	 */
	public void setLocalClassPath()
	{
		useLocalClassPath = true;
	}

	public void addPackagePrefix(String prefix)
	{
		packagePrefixList.add(prefix);
	}

	/**
	 * Defines the class from this loader's class path, even when the parent has it.
	 */
	public Class loadCls(String name) throws ClassNotFoundException
	{
		synchronized (getClassLoadingLock(name))
		{
			Class c = findLoadedClass(name);
			if (c == null)
			{
				c = findClass(name);
			}
			return c;
		}
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
	{
		synchronized (getClassLoadingLock(name))
		{
			Class<?> c = findLoadedClass(name);
			if (c == null && isChildFirst(name))
			{
				try
				{
					c = findClass(name);
				}
				catch (ClassNotFoundException e)
				{
					// not in the class path, ask the parent
				}
			}
			if (c == null)
			{
				c = super.loadClass(name, false);
			}
			if (resolve)
			{
				resolveClass(c);
			}
			return c;
		}
	}

	private boolean isChildFirst(String name)
	{
		if (name.startsWith("java."))
		{
			return false;
		}
		for (String prefix : packagePrefixList)
		{
			if (name.startsWith(prefix))
			{
				return true;
			}
		}
		return packagePrefixList.isEmpty() && !useLocalClassPath;
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException
	{
		String entryName = name.replace('.', '/') + ".class";
		for (String path : classPathList)
		{
			try
			{
				byte[] b = readEntry(new File(path), entryName);
				if (b != null)
				{
					return defineClass(name, b, 0, b.length);
				}
			}
			catch (IOException e)
			{
				throw new ClassNotFoundException(name, e);
			}
		}
		throw new ClassNotFoundException(name);
	}

	@Override
	protected URL findResource(String name)
	{
		for (String path : classPathList)
		{
			File f = new File(path);
			try
			{
				if (f.isDirectory())
				{
					File res = new File(f, name);
					if (res.exists())
					{
						return res.toURI().toURL();
					}
				}
				else if (f.isFile())
				{
					ZipFile zip = new ZipFile(f);
					try
					{
						if (zip.getEntry(name) != null)
						{
							return new URL("jar:" + f.toURI().toURL() + "!/" + name);
						}
					}
					finally
					{
						zip.close();
					}
				}
			}
			catch (IOException e)
			{
			}
		}
		return null;
	}

	private byte[] readEntry(File path, String entryName) throws IOException
	{
		InputStream in = null;
		ZipFile zip = null;
		try
		{
			if (path.isDirectory())
			{
				File f = new File(path, entryName);
				if (!f.exists())
				{
					return null;
				}
				in = new FileInputStream(f);
			}
			else if (path.isFile())
			{
				zip = new ZipFile(path);
				ZipEntry entry = zip.getEntry(entryName);
				if (entry == null)
				{
					return null;
				}
				in = zip.getInputStream(entry);
			}
			else
			{
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			StreamUtil.copy(in, out);
			return out.toByteArray();
		}
		finally
		{
			StreamUtil.closeStream(in);
			StreamUtil.closeStream(zip);
		}
	}
}
