package phpt;

import java.util.HashSet;
import java.util.Set;

// Class to track our state of running threads, just so everything gets stopped or
// started just right..

public final class ThreadTracker
{
	// Tracking who runs what where
	private TestManager testManager;
	/**
	 * The constructor replaces this with twice the processor count, so 4 processors give 8
	 * threads.
	 */
	private int threadCount = 1;
	/**
	 * Holds the IDs of threads inside a test. onStartTest adds a thread and onEndTest removes it.
	 */
	private volatile Set <Long> threadsInProgress = new HashSet<Long>();
	/**
	 * The thread holding this runs alone. While it is set, onStartTest admits only that thread.
	 */
	private volatile Thread synchroniseToken = null;

	// Application defaults
	private static final int THREAD_SLEEP_TIME = 100;
	private static final int DEFAULT_THREAD_COUNT = 1;
	private static final int DEFAULT_THREAD_SCALE = 2;
	
	// Constructor
	public ThreadTracker (TestManager testManager)
	{
		// Remember the test manager
		this.testManager = testManager;

		// Default value
		Runtime runtime = Runtime.getRuntime ();
		int availableProcessors = runtime.availableProcessors ();

		// Twice the CPU count
		threadCount = availableProcessors * DEFAULT_THREAD_SCALE;
	}

	// Getter and Setter methods
	public int getThreadCount ()
	{
		return (threadCount);
	}

	public void setThreadCount (int threadCount)
	{
		this.threadCount = threadCount;
	}

	// Take the handover token to make sure a synchronised test is running by itself
	// Returns true if the thread can continue or false if the build was stopped while
	// waiting
	private boolean getSynchronisationToken ()
	{
		// Get our thread ID as this doesn't change
		Thread currentThread = Thread.currentThread ();
		long threadId = currentThread.getId ();

		// Diagnostics
		if (testManager.isDebug ())
		{
			System.out.println ("[" + threadId + "] About to run synchronised test");
		}

		// Loop until we no longer have the requirement to stop, to avoid hanging here,
		// when done, we have to return with the token held
		while (currentThread != null)
		{
			synchronized (this)
			{
				// Check that we aren't already running a test ourselves
				assert (!threadsInProgress.contains (threadId));

				// Is the build aborting..?
				if (testManager.getStopBuild ())
				{
					// Abort build
					return (false);
				}

				if (synchroniseToken != null)
				{
					// Someone else has this..
				}
				else
				{
					synchroniseToken = currentThread;
					break;
				}
			}

			// Didn't get this, so wait a bit and try again
			try
			{
				Thread.sleep (THREAD_SLEEP_TIME);
			}
			catch (InterruptedException exception)
			{
				// Argh...!
				System.err.println ("[" + threadId + "] Interrupted waiting for token..!");
				return (false);
			}
		}

		// When we get here we should have gotten the token, but the other threads need to subside
		// first before we return
		while (currentThread != null)
		{
			// With the token taken no new test can start, so this waits for the tests already
			// running to finish.
			synchronized (this)
			{
				assert (synchroniseToken == currentThread);

				// Is the build aborting..?
				if (testManager.getStopBuild ())
				{
					// Abort build
					synchroniseToken = null;
					// The token is given back before aborting, so no other thread keeps waiting on
					// it.
					return (false);
				}

				// Are other threads still running..?
				int threadsRunning = threadsInProgress.size ();

				if (threadsRunning == 0)
				{
					// We can go..
					break;
				}
			}

			// Didn't get this, so wait a bit and try again
			try
			{
				Thread.sleep (THREAD_SLEEP_TIME);
			}
			catch (InterruptedException exception)
			{
				// Argh...!
				synchroniseToken = null;
				System.err.println ("[" + threadId + "] Interrupted waiting for threads..!");
				return (false);
			}
		}

		if (testManager.isDebug ())
		{
			System.out.println ("[" + threadId + "] Synchronised test cleared for runway");
		}

		// Yay, we have this
		return (true);
	}

	// Release the token after finishing a synchronised test
	private void releaseSynchronisationToken ()
	{
		// Get our thread ID as this doesn't change
		Thread currentThread = Thread.currentThread ();
		long threadId = currentThread.getId ();

		// Diagnostics
		if (testManager.isDebug ())
		{
			System.out.println ("[" + threadId + "] Finished running synchronised test");
		}

		// Called from onEndTest while that method holds this lock. The lock is reentrant, and the
		// thread was already removed from threadsInProgress there.
		synchronized (this)
		{
			// We must hold the token, and no longer be running a test
			assert (synchroniseToken == currentThread);
			synchroniseToken = null;
			assert (!threadsInProgress.contains (threadId));
		}
	}

	// Called on the start of a test, synchronised tests also take the synchronisation token first
	public boolean onStartTest (boolean synchroniseThreads)
	{
		if (synchroniseThreads)
		{
			// This test needs the synchronisation token, so go try to get it
			boolean returnValue = getSynchronisationToken ();
			// On failure the thread is not added to threadsInProgress, so the caller must not call
			// onEndTest.
			if (returnValue == false)
			{
				// We failed to get this, so bail out
				return (false);
			}
		}

		// Get our thread ID as this doesn't change
		Thread currentThread = Thread.currentThread ();
		long threadId = currentThread.getId ();

		// Loop until we are allowed to start, or the build is stopped
		while (currentThread != null)
		{
			// A test may start only when no thread holds the token or this thread holds it.
			synchronized (this)
			{
				// Check we can go..
				assert (!threadsInProgress.contains (threadId));

				// Is the build aborting..?
				if (testManager.getStopBuild ())
				{
					// Abort build
					if (synchroniseToken == currentThread)
					{
						synchroniseToken = null;
					}
					return (false);
				}

				// Can we go too..?
				if (synchroniseToken == currentThread || synchroniseToken == null)
				{
					// Carry on
					threadsInProgress.add (threadId);
					return (true);
				}
			}

			// Didn't get this, so wait a bit and try again
			try
			{
				Thread.sleep (THREAD_SLEEP_TIME);
			}
			catch (InterruptedException exception)
			{
				// Argh...!
				synchronized (this)
				{
					if (synchroniseToken == currentThread)
					{
						synchroniseToken = null;
					}
				}
				System.err.println ("[" + threadId + "] Interrupted waiting to start..!");
				return (false);
			}
		}

		// All done..!
		return (true);
	}

	// Called to release the thread, if it held the synchronisation token, it will
	// release it
	public void onEndTest ()
	{
		// Get our thread ID as this doesn't change
		Thread currentThread = Thread.currentThread ();
		long threadId = currentThread.getId ();

		synchronized (this)
		{
			// Bye...!
			assert (currentThread != null);
			// Each onEndTest must follow a successful onStartTest on the same thread.
			assert (threadsInProgress.contains (threadId));

			// Now we can remove the entry
			threadsInProgress.remove (threadId);
			
			// Should we let a synchronised test get in now..?
			if (synchroniseToken == currentThread)
			{
				// The thread is removed first because the release asserts it is no longer running
				// a test.
				releaseSynchronisationToken ();			
			}			
		}
	}
}
