/*
 * Manages a file cache in the data/com.syvitia.galaxy2/caches folder of external storage. The
 * singleton resolves and creates that folder once when it is built, and saves, reads, lookups and
 * listings all resolve names against it. Writes need storage mounted read-write and return null
 * otherwise, while reads also accept a read-only mount. clearCache deletes the folder tree and
 * recreates it at the same path, so the stored root stays valid.
 */
package com.syvitia.galaxy2;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Caches
{

	/**
	 * volatile is needed for the double-checked locking in getInstance, so no thread sees a partly
	 * built instance.
	 */
	private static volatile Caches	manager;

	/**
	 * Cache folder, resolved once in the constructor.
	 */
	private File					root;

	private Caches()
	{
		root = getCacheFilePath();
	}

	public static Caches getInstance()
	{
		if (manager == null)
		{
			synchronized (Caches.class)
			{
				if (manager == null) manager = new Caches();
			}
		}
		return manager;
	}

	public String getRoot()
	{
		return this.root.getAbsolutePath();
	}

	/**
	 * Copies the stream into the named cache file, replacing any existing file, and closes both
	 * streams. Returns the full path, or null when storage is not mounted for writing. A failed
	 * create or delete throws IOException.
	 */
	public String saveToFile(InputStream io, String fileName) throws IOException
	{
		String path = null;
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status))
		{
			path = buildPath(fileName);
			File fileTemp = new File(path);
			if (!fileTemp.exists())
			{
				if (!fileTemp.createNewFile()) throw new IOException();
			} else
			{
				if (!fileTemp.delete() || !fileTemp.createNewFile()) { throw new IOException(); }
			}

			FileOutputStream fileout = new FileOutputStream(fileTemp);
			try
			{
				byte[] bytes = new byte[1024 * 10];
				int c;
				while ((c = io.read(bytes)) != -1)
					fileout.write(bytes, 0, c);
			} catch (IOException ioex)
			{
				// The partial file is only marked for deletion when the process exits; the error
				// is rethrown to the caller.
				fileTemp.deleteOnExit();
				throw ioex;
			} finally
			{
				fileout.flush();
				fileout.close();
				io.close();
			}
		}
		return path;
	}

	/**
	 * Writes the bitmap as PNG into the named cache file, overwriting any existing content.
	 * Returns the path, or null when storage is not mounted for writing.
	 */
	public String saveToFile(Bitmap bitmap, String fileName) throws IOException
	{
		String path = null;
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status))
		{
			path = buildPath(fileName);
			File fileTemp = new File(path);
			if (!fileTemp.exists()) fileTemp.createNewFile();
			FileOutputStream out = new FileOutputStream(path);
			try
			{
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally
			{
				out.flush();
				out.close();
			}
		}
		return path;
	}

	/**
	 * Opens the named cache file for reading. Returns null when storage is unavailable;
	 * FileInputStream throws FileNotFoundException if the file is missing.
	 */
	public InputStream getFileContent(String fileName) throws IOException
	{
		String path = buildPath(fileName);
		InputStream io = null;
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(status))
		{
			io = new FileInputStream(path);
		}

		return io;
	}

	/**
	 * Lists entry names in a subfolder of the cache; returns an empty array, never null, when the
	 * folder is missing, is not a folder or cannot be listed.
	 */
	public String[] files(String dir)
	{
		StringBuilder path = new StringBuilder();
		path.append(root.getAbsolutePath()).append("/").append(dir);
		File theDir = new File(path.toString());
		String[] strFiles = null;
		if (theDir.exists() && theDir.isDirectory())
		{
			strFiles = theDir.list();
		}
		if (strFiles == null) strFiles = new String[0];
		return strFiles;
	}

	private String buildPath(String fileName) throws IOException
	{
		String temp = root.getAbsolutePath();
		return temp + "/" + fileName;
	}

	/**
	 * Returns the full path when the file exists and null otherwise; errors are swallowed.
	 */
	public String hasFile(String fileName)
	{
		try
		{
			String path = buildPath(fileName);
			File file = new File(path);
			if (file.exists()) return path;
		} catch (Exception e)
		{
		}
		return null;
	}

	/**
	 * Deletes the cache folder and then rebuilds the folder chain at the same path with a second
	 * getCacheFilePath call.
	 */
	public void clearCache()
	{
		File cachePath = getCacheFilePath();
		if (cachePath != null)
		{
			if (cachePath.isDirectory())
			{
				deleteDirectory(cachePath);
			} else
			{
				cachePath.delete();
			}
		}
		getCacheFilePath();
	}

	/**
	 * Deletes the children depth-first, because File.delete removes only empty folders, then
	 * deletes the folder itself and returns the result of that last delete.
	 */
	private static boolean deleteDirectory(File path)
	{
		if (path.exists())
		{
			File[] files = path.listFiles();
			if (files == null) { return true; }
			for (int i = 0; i < files.length; i++)
			{
				if (files[i].isDirectory())
				{
					deleteDirectory(files[i]);
				} else
				{
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}

	/**
	 * Builds data, com.syvitia.galaxy2 and caches one level at a time under external storage. At
	 * each level, a plain file with that name is deleted and replaced by a folder.
	 */
	private File getCacheFilePath()
	{

		File mRetval = Environment.getExternalStorageDirectory();
		File temp = new File(mRetval.getAbsoluteFile() + "/data");
		if (!temp.exists())
		{
			temp.mkdirs();
		} else
		{
			if (!temp.isDirectory())
			{
				temp.delete();
				temp.mkdirs();
			}

		}
		mRetval = temp;
		temp = new File(mRetval.getAbsoluteFile() + "/com.syvitia.galaxy2");
		if (!temp.exists())
		{
			temp.mkdirs();
		} else
		{
			if (!temp.isDirectory())
			{
				temp.delete();
				temp.mkdirs();
			}

		}
		mRetval = temp;
		temp = new File(mRetval.getAbsoluteFile() + "/caches");
		if (!temp.exists())
		{
			temp.mkdirs();
		} else
		{
			if (!temp.isDirectory())
			{
				temp.delete();
				temp.mkdirs();
			}

		}
		mRetval = temp;

		return mRetval;

	}
}
