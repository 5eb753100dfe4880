package zero.cli.tasks.concurrent;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * A held lock on a directory's lock file; unlock releases it.
 */
public class Lock {
	private final FileChannel channel;
	private final FileLock lock;

	Lock(FileChannel channel, FileLock lock) {
		this.channel = channel;
		this.lock = lock;
	}

	public void unlock() {
		try {
			lock.release();
			channel.close();
		} catch (IOException e) {
			// the lock ends with the channel or the process anyway
		}
	}
}
