package zero.core.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

/**
 * <p>Title: ThreadSafeFileLock</p>
 *
 * <p>Provides one shared lock object per file for creating and using file locks that can be shared by multiple threads.
 * This is a wrapper for the java.nio.channels.FileLock stuff with a few modifications to allow it
 * to be used by multiple threads.
 */
public class ThreadSafeFileLock
{

    /**
     * Serializes the threads of this JVM. A FileLock is held on behalf of the whole JVM, so on its
     * own it cannot keep two threads of one process apart. It stays held from a successful lock()
     * until unlock().
     */
    protected ReentrantLock processLock = new ReentrantLock();
    protected FileLock fileLock = null;
    /**
     * The thread holding both processLock and the file lock; null when free.
     */
    protected Thread owner = null;
    private static final String CLASS_NAME = ThreadSafeFileLock.class.getCanonicalName();
    private static Logger logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

    /**
     * Private, so instances come only from getLock, one per canonical path. The lock is taken on a
     * sibling file: "/data/x.json" uses "/data/x.json.lck".
     */
    private ThreadSafeFileLock(String canonicalfilePath)
    {
    	lockedFilePath = canonicalfilePath;
        lockFile = new File(lockedFilePath + ".lck");
        lockFile.getParentFile().mkdirs();
        if(!lockFile.getParentFile().exists())
        	throw new RuntimeException("Failed to create lock file with name " + lockFile.getAbsolutePath() + " for file :  "+ canonicalfilePath);
    }

    /**
     * Returns true if the calling thread holds the lock, false otherwise.
     * @return true if the calling thread holds the lock, false otherwise.
     */
    public boolean isHeldByCurrentThread()
    {
        return Thread.currentThread() == owner;
    }

    /**
     * If there is no fileLock held by the current thread then we attempt to acquire one.
     * If the method is succesfull then the fileLock is associated to the thread by updating
     * the owner property with the current thread.
     */
    private void lockIfnotOwned()
    {
        if (owner==null)
        {
            try
            {
                if(!lockFile.getParentFile().exists()){
                	lockFile.getParentFile().mkdirs();
                }
                FileChannel fileChannel = new RandomAccessFile(lockFile, "rws").getChannel();
                // Takes an exclusive lock over the whole file range. This call blocks while
                // another process holds an overlapping lock.
                fileLock = fileChannel.lock(0, Long.MAX_VALUE, false);
                owner = Thread.currentThread();
            }
            catch(IOException e)
            {
                // On failure the owner stays null, and lock() may try again.
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "lock", "UNABLE_TO_LOCK_FILE", new Object[]{lockFile.getAbsolutePath()}, e);
            }
        }
    }

    /**
     * Blocking call to attempt to acquire the lock for this file.
     * Gives up after a limited number of attempts.
     * <br>NOTE: The shared attribute is not supported at this time.
     *
     * @param shared not supported
     * @return true if succesful false otherwise.
     */
    public boolean lock(boolean shared)
    {
    	// Re-entry returns at once without touching processLock, so nested lock() calls need only
    	// one unlock().
    	if(this.isHeldByCurrentThread()){
    		return true;
    	}
        boolean success = false;

        // Blocks while another thread of this JVM holds the lock.
        processLock.lock();
        int incrementor = 0 ;
        do{
        	// Makes at most 9 attempts and logs a warning before each retry. The tenth pass breaks
        	// out without trying.
        	if(incrementor++ > 0){
        		if(incrementor >= 10){
        			break;
        		}
        		LogHelper.log(logger, Level.WARNING, CLASS_NAME, "lock", "UNABLE_TO_LOCK_FILE_TRY_AGAIN", new Object[]{lockFile.getAbsolutePath()});
        	}
        	this.lockIfnotOwned();
        }
        while(fileLock == null);
        if (processLock!=null)
        {
            // On failure processLock is released here, so the caller holds nothing. On success it
            // stays held until unlock().
            if(fileLock != null)
                success = true;
            else
                processLock.unlock();
        }
        return success;
    }
    
    /**
     * Records the time at which the lock file was deleted.
     */
    public void deleted(){
    	// A non-zero value lets cleanup evict this entry once deletiontimeout has passed.
    	this.deleted = System.currentTimeMillis();
    }
    
    /**
     * Marks the lock as in use again, so it is not removed from the cache.
     */
    public void accessed(){
    	this.deleted = 0;
    }

    /**
     * How long do we keep around the file locks until they are cleared in the cache.
     * Expressed in milliseconds.
     */
    protected static long deletiontimeout = 15000L;
    
    /**
     * Attempt to release the lock and return the success of this method.
     *
     * @param deletelock whether to delete the lock file after releasing it
     * @return false if an exception occurs during the release process.
     * @throws IllegalStateException if the lock is not held by the current thread
     */
    public boolean unlock(boolean deletelock)
    {
        boolean success = false;

        // Only the owning thread may unlock. After a nested lock(), a second unlock() also throws,
        // because the first one cleared the owner.
        if (!isHeldByCurrentThread())
            throw new IllegalStateException(lockFile + "lock is not held by this thread");

        if (fileLock!=null)
        {
            FileChannel fileChannel = fileLock.channel();
            try
            {

                fileLock.release();
            }
            catch(IOException e)
            {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "unlock", "UNABLE_TO_UNLOCK_FILE", new Object[]{lockFile.getAbsolutePath()}, e);
            }
            finally{
                try
                {
                    // The channel is closed even if release failed. The lock file is deleted only
                    // after the close.
                    fileChannel.close();
                    if(deletelock){
                    	this.lockFile.delete();
                    	this.deleted();
                    }
                    success = true;
                }
                catch(Exception e)
                {
                    if(logger.isLoggable(Level.FINE))
                        LogHelper.log(logger, Level.FINE, CLASS_NAME, "unlock", "Unable to unlock", e);
                }
                finally{
                    // Cleared in finally so other threads can lock even if closing or deleting
                    // failed.
                    owner = null;
                    processLock.unlock();
                }
            }
        }
        return success;
    }
    protected String lockedFilePath = null;
    protected File lockFile = null;
    protected long deleted = 0; // 0 = not deleted
    /**
     * Cache keyed by canonical path. It is a plain HashMap, so access goes through
     * toBeDeletedLock.
     */
    protected static Map<String,ThreadSafeFileLock> locks = new HashMap<String,ThreadSafeFileLock>();
    
    protected static ReentrantReadWriteLock toBeDeletedLock = new ReentrantReadWriteLock();
    protected static ReentrantReadWriteLock.ReadLock toBeDeletedReadLock = toBeDeletedLock.readLock();
    protected static ReentrantReadWriteLock.WriteLock toBeDeletedWriteLock = toBeDeletedLock.writeLock();
    
    public static ThreadSafeFileLock getLock(File f)
    {
    	ThreadSafeFileLock tl = null;
    	String key;
		try{
			// A canonical key makes different spellings of one file share one instance.
			key = f.getCanonicalPath();
		}
		catch (IOException e){
			throw new RuntimeException(e);
		}
		
		// keeps the cleanup from removing entries while the cache is read
		toBeDeletedReadLock.lock();
		try{
			tl = locks.get(key);
		    if (tl==null){
		    	try  {
		        	// A read lock cannot be upgraded to a write lock, so it is dropped first.
		        	// Another thread may insert in that gap, hence the second lookup.
		        	toBeDeletedReadLock.unlock();
			        toBeDeletedWriteLock.lock();
				    tl = locks.get(key);
				    if(tl==null){
				    	tl = new ThreadSafeFileLock(key);
				    	locks.put(key, tl);
		            }
		        }
		        finally{
		        	// Re-taking the read lock before releasing the write lock keeps cleanup from
		        	// running between the insert and accessed().
		        	toBeDeletedReadLock.lock();
		            toBeDeletedWriteLock.unlock();
		        }
		    }
		}
		finally{
			if(tl != null){
				// Runs under the read lock, so cleanup, which needs the write lock, cannot remove
				// an entry just handed out. Clears any pending deletion mark.
				tl.accessed();
			}
			toBeDeletedReadLock.unlock();
		}
        return tl;
    }
    
    public static void cleanup(){
    	long now = System.currentTimeMillis();
    	Set<String> cl = new HashSet<String>();
    	try{
    		toBeDeletedReadLock.lock();
    		// Keys are copied under the read lock so that the map is not iterated while getLock
    		// inserts.
    		cl.addAll(locks.keySet());
    	}
    	finally{
    		toBeDeletedReadLock.unlock();
    	}
    	Iterator<String> keys = cl.iterator();
    	int rcnt = 0;
    	while(keys.hasNext()){
    		String key = keys.next();
    		ThreadSafeFileLock l = locks.get(key);
    		if(l.deleted == 0)continue;
    		if((l.deleted + deletiontimeout) < now){
    			boolean removed = false;
    			try{
    				toBeDeletedWriteLock.lock();
    				// Checked again under the write lock, because getLock may have called
    				// accessed() since the first check.
    				if(
    						(l.deleted != 0) &&
    						((l.deleted + deletiontimeout) < now)
    				){
    					locks.remove(key);
    					removed = true;
    					rcnt++;
    				}
    			}
    			finally{
    				toBeDeletedWriteLock.unlock();
    			}
    			if (removed && logger.isLoggable(Level.FINEST))
    				 logger.finest("cleanup: "+ key);
    		}
    	}
    	if (logger.isLoggable(Level.FINEST))
   		 logger.finest("cleanup: Removed "+ rcnt);
    }
    
    protected static TimerTask tt = new TimerTask(){public void run(){ThreadSafeFileLock.cleanup();} };
	/**
	 * A daemon timer, so it does not keep the JVM running.
	 */
	protected static Timer deletionTimer 
		= new Timer("ThreadSafeLockReaper", true);
	
	static{
		// The first run is after 7500 ms, then every 15000 ms, so an entry is evicted 15 to 30 s
		// after its deletion mark. deletiontimeout is declared above this block and is already set
		// here; a period of 0 would make schedule throw.
		deletionTimer.schedule(tt, deletiontimeout/2, deletiontimeout);
	}

    

}
