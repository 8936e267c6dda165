package de.bramezo.util.rcp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class RCPUtilities
{
	/**
	 * Reads the stream to its end; the caller closes it.
	 */
	public static byte[] readAll(InputStream in) throws IOException
	{
		return in.readAllBytes();
	}

	/**
	 * Copies the stream to its end; the caller closes both.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException
	{
		in.transferTo(out);
	}

	/**
	 * Copies a file to dst, or a directory's files into the directory dst (made if missing),
	 * with its subdirectories when recursive.
	 */
	public static void copy(File src, File dst, boolean recursive) throws IOException
	{
		if (src.isDirectory())
		{
			dst.mkdirs();
			File[] children = src.listFiles();
			for (File child : children)
			{
				if (child.isFile() || recursive)
				{
					copy(child, new File(dst, child.getName()), recursive);
				}
			}
		}
		else
		{
			if (dst.getParentFile() != null)
			{
				dst.getParentFile().mkdirs();
			}
			try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst))
			{
				copy(in, out);
			}
		}
	}

	/**
	 * Deletes a file, or a directory with its content when recursive.
	 */
	public static void delete(File file, boolean recursive)
	{
		if (recursive && file.isDirectory())
		{
			for (File child : file.listFiles())
			{
				delete(child, true);
			}
		}
		file.delete();
	}

	/**
	 * A copy of the array with the new length, of the same component type (so a String[] stays a
	 * String[]).
	 */
	public static Object resizeArray(Object[] array, int length)
	{
		return Arrays.copyOf(array, length);
	}

	/**
	 * On Windows, true when writes to the program folder are redirected to
	 * %LOCALAPPDATA%\VirtualStore; false elsewhere.
	 */
	public static boolean isVirtualStoreUsed()
	{
		String localAppData = System.getenv("LOCALAPPDATA");
		if (!System.getProperty("os.name", "").startsWith("Windows") || localAppData == null)
		{
			return false;
		}
		String path = new File(".").getAbsoluteFile().getParentFile().getAbsolutePath();
		// "C:\Program Files\x" is redirected to "%LOCALAPPDATA%\VirtualStore\Program Files\x".
		int colon = path.indexOf(':');
		if (colon >= 0)
		{
			path = path.substring(colon + 1);
		}
		return new File(localAppData, "VirtualStore" + path).exists();
	}

	/**
	 * Nothing to set up: the program has no replaceable factories.
	 */
	public static void initFactories()
	{
	}
}
