package zero.cli.tasks.concurrent;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;

/**
 * Locks that keep processes (and threads) from changing a directory, such as a module group's
 * repository, at the same time: an exclusive lock on the file ".lock" in the directory.
 */
public class ReadWriteLock {
	private static final long RETRY = 100;

	/**
	 * Waits until the directory's write lock is had, for at most timeout milliseconds.
	 */
	public static Lock writeLock(File dir, long timeout) throws InvalidLockException, TimeOutException {
		FileChannel channel;
		try {
			dir.mkdirs();
			channel = FileChannel.open(new File(dir, ".lock").toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
		} catch (IOException e) {
			throw new InvalidLockException("Cannot lock " + dir, e);
		}
		long end = System.currentTimeMillis() + timeout;
		while (true) {
			try {
				FileLock lock = channel.tryLock();
				if (lock != null) {
					return new Lock(channel, lock);
				}
			} catch (OverlappingFileLockException e) {
				// held by another thread of this process: wait as for another process
			} catch (IOException e) {
				close(channel);
				throw new InvalidLockException("Cannot lock " + dir, e);
			}
			if (System.currentTimeMillis() >= end) {
				close(channel);
				throw new TimeOutException("Timed out after " + timeout + " ms waiting for the lock of " + dir);
			}
			try {
				Thread.sleep(RETRY);
			} catch (InterruptedException e) {
				close(channel);
				throw new TimeOutException("Interrupted while waiting for the lock of " + dir);
			}
		}
	}

	private static void close(FileChannel channel) {
		try {
			channel.close();
		} catch (IOException e) {
			// nothing held
		}
	}
}
