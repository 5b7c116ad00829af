package fenlevex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Directory copy, delete and zip extraction.
 */
public class FileUtil
{
	/**
	 * Copies the directory tree (or a single file) to dst, replacing existing files.
	 */
	public static void copyFolder(File src, File dst) throws IOException
	{
		if (src.isDirectory())
		{
			dst.mkdirs();
			String[] names = src.list();
			if (names == null)
			{
				throw new IOException("<f:FileUtil> cannot list " + src);
			}
			for (String name : names)
			{
				copyFolder(new File(src, name), new File(dst, name));
			}
		}
		else
		{
			Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Deletes the directory with everything in it.
	 */
	public static void deleteDir(File dir)
	{
		File[] files = dir.listFiles();
		if (files != null)
		{
			for (File f : files)
			{
				if (f.isDirectory())
				{
					deleteDir(f);
				}
				else
				{
					f.delete();
				}
			}
		}
		dir.delete();
	}

	/**
	 * Extracts the zip (or jar) into destDir, keeping the entry paths.
	 */
	public static void unzip(File zip, String destDir) throws IOException
	{
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip)))
		{
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null)
			{
				File f = new File(destDir, entry.getName());
				if (entry.isDirectory())
				{
					f.mkdirs();
				}
				else
				{
					f.getParentFile().mkdirs();
					Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
