/*
 * Manages a temporary root directory and offers static helpers to create, read, write, copy, move
 * and delete files. prepareInstance tries the external cache first and then the internal cache,
 * creating a tmp subdirectory as the root of the shared singleton. getInstance without preparation
 * gives an instance whose root getRoot creates lazily in the default temp location. cleanup
 * deletes the root; destroy, finalization and a shutdown hook registered in the constructor all
 * call it. Instance methods are synchronized, so root is read and replaced under the instance
 * lock.
 */
package de.evlator.io;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;

import de.evlator.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

public final class FileManager {
	
	private static FileManager instance;
 
	public static synchronized void prepareInstance(final Context context) {
		if (instance == null) {
			boolean success = false;
			try {
				// The external cache is used only when storage is mounted or not removable, and
				// only when the context returns a directory.
				if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) && context.getExternalCacheDir() != null) {
					success = prepareInstance(context.getExternalCacheDir());
				}
			} catch (Throwable e) { Log.e(FileManager.class, e); }
			// Falls back to the internal cache when the external attempt returned false or threw.
			if (!success) try {
				success = prepareInstance(context.getCacheDir());
			} catch (Throwable e) { Log.e(FileManager.class, e); }
			if (!success) {
				new RuntimeException("failed to prepare root tmp directory");
			}
		}
	}
	
	private static synchronized boolean prepareInstance(final File parent) {
		if (instance == null) {
			if (parent == null) return false;
			
			final File root = new File(parent, "tmp");
			// Before the root is created, the save_tmp folder under the public Downloads directory
			// is removed with all its contents.
			deleteRecursive(getTmpExternalStorageForSaveData());
			if (!mkdir(root)) {
				Log.w(FileManager.class, "failed to prepare root tmp directory");
				return false;
			}
			// The instance is created only after its directory exists, so a prepared instance
			// starts with an existing root.
			instance = new FileManager();
			instance.root = root;
		}
		return true;
	}
	
	public static synchronized FileManager getInstance() {
		// Without a prior prepareInstance this gives an instance with no root; getRoot creates one
		// on first use.
		if (instance == null) instance = new FileManager();
		return instance;
	}
	
	public static synchronized void destroy() {
		if (instance != null) {
			// The root tree is deleted before the singleton is cleared, so a later prepareInstance
			// or getInstance builds a new instance.
			instance.cleanup();
			instance = null;
		}
	}
	
	public synchronized void cleanup() {
		if (root != null) {
			deleteRecursive(root);
			root = null;
		}
	}
	
	private File root;
	
	private FileManager() {
		// The hook holds this instance, so cleanup runs at shutdown even for an instance already
		// destroyed; it then finds root null and does nothing.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				cleanup();
			}
		}));
	}
	
	@Override
	protected void finalize() throws Throwable {
		cleanup();
		super.finalize();
	}
	
	public synchronized File getRoot() {
		if (root == null) {
			try {
				final File root = File.createTempFile("tmp_", "_" + SystemClock.elapsedRealtime());
				// createTempFile reserves a unique name as a file; deleting it and making a
				// directory with that name turns it into a unique directory. If either step fails,
				// the IOException is logged and root stays null.
				if (root.delete() && root.mkdir()) {
					this.root = root;
				} else {
					throw new IOException("failed to prepare root tmp directory");
				}
			} catch (IOException e) { Log.e(this, e); }
		}
		return root;
	}
	
	public File createTempFile() {
		return createTempFile("tmp_", "");
	}
	
	public File createTempFile(final String prefix) {
		return createTempFile(prefix, "");
	}
	
	public synchronized File createTempFile(final String prefix, final String suffix) {
		final File root = getRoot();
		// mkdir recreates the root when it was removed from disk after being set.
		if (root == null || !mkdir(root)) return null;
		
		try {
			return File.createTempFile(prefix, suffix, root);
		} catch (IOException e) { Log.e(this, e); }
		return null;
	}
	
	public File createTempDirectory() {
		return createTempDirectory("tmp_", "");
	}
	
	public File createTempDirectory(final String prefix) {
		return createTempDirectory(prefix, "");
	}
	
	public synchronized File createTempDirectory(final String prefix, final String suffix) {
		final File root = getRoot();
		if (root == null) return null;
		
		try {
			final File directory = File.createTempFile(prefix, suffix, root);
			// Same reserve, delete and mkdir sequence as getRoot, giving a uniquely named
			// subdirectory of the root or null.
			if (directory.delete() && directory.mkdir()) {
				return directory;
			} else {
				throw new IOException("failed to prepare root tmp directory");
			}
		} catch (IOException e) { Log.e(FileManager.class, e); }
		return null;
	}
	
	/**
	 * Deletes children depth-first and stops at the first failure with false; a missing file
	 * counts as success and null as failure.
	 */
	public static boolean deleteRecursive(final File file) {
		if (file == null) return false;
		if (!file.exists()) return true;
		if (file.isDirectory()) {
			final File[] list = file.listFiles();
			if (list != null) for (final File subfile: list) {
				if (!deleteRecursive(subfile)) return false;
			}
		}
		return file.delete();
	}
	
	public static boolean mkdir(final File directory) {
		if (directory == null) return false;
		if (!directory.exists()) {
			File root = directory;
			while (root != null && !root.exists()) root = root.getParentFile();
			if (!directory.mkdirs()) {
				for (File created = directory; created != null && !created.equals(root); created = created.getParentFile()) created.delete();
				return false;
			}
		}
		return true;
	}
	
	public static File createRandomDirectory(final String prefix, final String suffix, final File parent) {
		if (mkdir(parent)) try {
			File randomDirectory = File.createTempFile(prefix, suffix, parent);
			randomDirectory = new File(randomDirectory.getPath());
			// The reserved file is deleted so mkdir can create a directory under the same unique
			// name; an IOException or failed mkdir gives null.
			randomDirectory.delete();
			if (randomDirectory.mkdir()) return randomDirectory;
		} catch (IOException e) { }
		return null;
	}
	
	public static File createRandomFile(final String prefix, final String suffix, final File parent) {
		if (mkdir(parent)) try {
			File tmpFile = File.createTempFile(prefix, suffix, parent);
			tmpFile = new File(tmpFile.getPath());
			tmpFile.delete();
			if (tmpFile.createNewFile()) return tmpFile;
		} catch (IOException e) { }
		return null;
	}
	
	public static CharSequence getContent(final File file) throws IOException {
		return getContent(file, Charset.defaultCharset());
	}
	
	public static CharSequence getContent(final File file, final Charset charset) throws IOException {
		final FileInputStream fis = new FileInputStream(file);
		try {
			final FileChannel channel = fis.getChannel();
			try {
				final long size = channel.size();
				// The whole file is read into one buffer, so a size that does not fit in an int,
				// such as 3 GB, is rejected.
				if (size != (int)size) throw new IOException("file is too large");
				final ByteBuffer buffer = ByteBuffer.allocateDirect((int)size);
				// Each read result is subtracted until the full size is read; flip then limits
				// decoding to the bytes read.
				int read = (int)size;			
				while (read > 0) read -= channel.read(buffer);
				((Buffer) buffer).flip();
				return charset.decode(buffer);
			} finally {
				channel.close();
			}
		} finally {
			fis.close();
		}
	}
	
	public static boolean putContent(final File file, final String content) {
		if (mkdir(file.getParentFile())) try {
			final FileOutputStream fos = new FileOutputStream(file);
			try {
				// getBytes uses the platform default charset, matching getContent(File).
				fos.write(content.getBytes());
			} finally {
				fos.close();
			}
			return true;
		} catch (IOException e) { Log.e(FileManager.class, e); }
		return false;
	}
	
	public static boolean putContent(final File file, final InputStream inputStream) {
		if (file == null) return false;
		if (mkdir(file.getParentFile())) try {
			final FileOutputStream fos = new FileOutputStream(file);
			try {
				// On a failure while pumping, the stream is closed and the partial file deleted
				// before rethrowing; an IOException ends in the outer catch with false, other
				// throwables reach the caller.
				StreamUtil.pump(inputStream, fos);
			} catch (Throwable e) {
				// drop the partially written file
				try {
					fos.close();
				} catch (IOException e1) {
					file.delete();
					throw e1;
				}
				file.delete();
				throw e;
			}
			// A failing close also deletes the file and ends in false.
			try {
				fos.close();
			} catch (IOException e) {
				file.delete();
				throw e;
			}
			return true;
		} catch (IOException e) { Log.e(FileManager.class, e); }
		return false;
	}

	public static boolean copy(final File from, final File to) {
		if (!from.exists()) return false;
		// The parent directory is created only when the target does not exist yet; an existing
		// target is overwritten.
		if (!to.exists() && !mkdir(to.getParentFile())) return false;

		try {
			final FileInputStream fis = new FileInputStream(from);
			final FileChannel input = fis.getChannel();
			try {
				FileOutputStream fos = new FileOutputStream(to);
				final FileChannel output = fos.getChannel();
				try {
					try {
						// On an IOException from the transfer, the target is closed and deleted
						// and false is returned.
						input.transferTo(0, input.size(), output);
					} catch (IOException e) {
						Log.e(FileManager.class, e);
						fos.close();
						fos = null;
						to.delete();
						return false;
					}
				} catch (Throwable e) {
					if (fos != null) fos.close();
					throw e;
				}
				fos.close();
				return true;
			} catch (IOException e) {
				Log.e(FileManager.class, e);
				return false;
			} finally {
				fis.close();
			}
		} catch (IOException e) {
			Log.e(FileManager.class, e);
			return false;
		}
	}
	
	public static boolean move(final File from, final File to, final boolean overwrite) {
		if (!from.exists()) {
			Log.d(FileManager.class.getSimpleName(), ".move(" + from + ", " + to + ") - source does not exist");
			return false;
		}
		if (to.exists()) {
			if (!overwrite) {
				Log.d(FileManager.class.getSimpleName(), ".move(" + from + ", " + to + ") - target already exists");
				return false;
			}
			if (!to.delete()){
				Log.d(FileManager.class.getSimpleName(), ".move(" + from + ", " + to + ") - couldn't remove old target");
				return false;				
			}
		}

		if (!mkdir(to.getParentFile())) {
			Log.d(FileManager.class.getSimpleName(), ".move(" + from + ", " + to + ") - failed to create target parent directory");
			return false;
		}
		// renameTo can fail, for example across file systems; then the source is copied and
		// deleted, and if the copy fails the source stays in place and false is returned.
		if (!from.renameTo(to)) {
			if (copy(from, to)) {
				deleteRecursive(from);
			} else {
				Log.d(FileManager.class.getSimpleName(), ".move(" + from + ", " + to + ") - move to copy fallback failed");
				return false;
			}
		}
		return true;
	}

	public static String getDataSaveDir(final Context context) {
		// The returned path ends with a separator so callers can append file names directly.
		final File saves = new File(FileManager.getInstance().getRoot().getAbsolutePath()+ File.separator+"saves");
		if (!saves.exists()) {
			if (!FileManager.mkdir(saves)) {
				Log.e(FileManager.class.getSimpleName(), "Error creating folder for save files");
				return null;
			}
		}
		return saves.getAbsolutePath() + File.separator;
	}
	
	public static File getTmpExternalStorageForSaveData() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "/9Monate/save_tmp/");
	}

}
