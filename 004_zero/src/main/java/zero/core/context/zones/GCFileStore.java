package zero.core.context.zones;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;
import zero.core.utils.FileUtils;
import zero.core.utils.ThreadSafeFileLock;

/** File based storage for use by the ZoneHandler.
 <p>
 Each key is stored as a data file (key + suffix) with a companion version
 file (".v") under the zone store directory. Keys may be nested paths, so
 a key can both hold a value and contain further keys below it.
 <p>
 Each thread remembers the version it last read of a key; a store over a
 version changed since then is rejected unless blind writes are allowed
 or forced. Access to each file is guarded by a ThreadSafeFileLock, and
 versions are allocated from a shared "#" file in the zone store.
 */
public class GCFileStore
  implements GCPersistence
{
    private static final String CLASS_NAME = GCFileStore.class.getCanonicalName();
    private static Logger logger = Logger.getLogger(CLASS_NAME,"zero.kernel.messages");

    protected File zoneStore;
    protected String fileSuffix = ".json";
    protected String zonePrefix = "";
    protected boolean cacheEnabled = false;

    public GCFileStore(File fileStore,
                       String filePrefix,
                       String optionalSuffix,
                       boolean blindWrites)
    {
        zonePrefix = filePrefix;
        zoneStore = fileStore;
        fileSuffix = optionalSuffix;
        this.allowBlindWrite = blindWrites;
    }

    /**
     * @return the zonePrefix
     */
    public String getZonePrefix()
    {
        return zonePrefix;
    }

    /**
     * @param zonePrefix the zonePrefix to set
     */
    public void setZonePrefix(String zonePrefix)
    {
        this.zonePrefix = zonePrefix;
    }

    /**
     * @return the zoneStore
     */
    public File getZoneStore()
    {
        return zoneStore;
    }

    /**
     * @param zoneStore the zoneStore to set
     */
    public void setZoneStore(File zoneStore)
    {
        this.zoneStore = zoneStore;
    }

    /**
     * @return the fileSuffix
     */
    public String getFileSuffix()
    {
        return fileSuffix;
    }

    /**
     * @param fileSuffix the fileSuffix to set
     */
    public void setFileSuffix(String fileSuffix)
    {
        this.fileSuffix = fileSuffix;
    }

    public static class CacheEntry
    {
        public String key;
        public int version;
        public byte[] value;
    }

    /**
     * Shared by all threads and consulted only while cacheEnabled. delete removes the key here
     * either way.
     */
    protected HashMap<String, CacheEntry> cache = new HashMap<String, CacheEntry>();
    /**
     * Per thread: key → version this thread last loaded or stored. _store compares it with the
     * version on disk.
     */
    protected ThreadLocal<HashMap<String, Integer>> _localMap =
        new ThreadLocal<HashMap<String, Integer>>() {
            @Override
            protected HashMap<String, Integer> initialValue() {
                return new HashMap<String, Integer>();
            }
        };

    public void clearCache() {
        synchronized (cache) {
            cache.clear();
        }
    }

    /**
     * Delete a key from the store
     */
    public void delete(String key) {
        final File f = new File(getZoneStore(), key + getFileSuffix());

        // A key with no data file returns here, leaving its version file and cache entry
        // untouched.
        if (!f.exists())
            return;
        final ThreadSafeFileLock lock = ThreadSafeFileLock.getLock(f);
        try {
            lock.lock(false);
            // retry once after a gc in case an unreleased stream still holds the file
            if (!f.delete()) {
                System.gc();
                if (!f.delete()) {
                    LogHelper.log(logger,Level.SEVERE,CLASS_NAME, "delete","UNABLE_DELETE",f);
                }
            }

        }
        finally {
            lock.unlock(true);
        }
        // Cache entry and version file are removed after the data-file lock is released.
        synchronized (cache) {
            cache.remove(key);
        }
        File vf = new File(getZoneStore(), key + getFileSuffix() + ".v");
        vf.delete();
        // remove all empty subdirectories up to the zone root
        File d = f.getParentFile();
        boolean isDone = false;
        // Walks up from the key's directory, deleting each empty one, and stops at the zone root
        // or the first non-empty directory. For key "a/b/c": removes "a/b", then "a" if empty.
        while (!d.equals(getZoneStore()) && !isDone) {
            if (d.listFiles().length != 0) {
                isDone = true; // this one has entries, we're done
                continue;
            }
            d.delete();
            // get the next up and iterate
            d = d.getParentFile();
        }
        return;
    }

    public void enableCache(boolean enabled) {
        cacheEnabled = enabled;
    }

    /**
     * Whether the data is held remotely.
     */
    public boolean isRemote() {
        return false; // this is local!
    }

    /**
     *
     * @param path - path under the "zone store"
     * @return a List of all keys under the given 'path', including the
     * 'path' itself if it is a stored key
     */
    public List<String> list(String path) {

        List<String> keys = new ArrayList<String>();

        // Keys come back as zonePrefix + '/' + relative key without suffix, e.g. prefix "/app",
        // file "x/y.json" → "/app/x/y".
        File listRoot = new File(getZoneStore(), path);
        // add the path itself if it is a stored key

        File current = new File(listRoot.getParentFile(), listRoot.getName()+getFileSuffix());
        if(current.exists()){
             keys.add(getZonePrefix()+ '/' + path);
        }

        listd(listRoot, path, keys);
        return keys;
    }

    private void listd(File d, String path, List<String> list) {
        File[] files = d.listFiles();
        // Null when d is missing or not a directory, so such a path adds nothing.
        if (files == null)
            return;

        // An empty path yields top-level names without a leading '/'.
        String prefix = "".equals(path) ? "" : path + '/';

        for (File f : files) {
            if (f.isDirectory()) {
              listd(f, prefix + f.getName(), list);
            }
            else {
                // Version files ("name" + suffix + ".v") and the "#" counter don't end with the
                // suffix, so they are never listed.
                if(f.getName().endsWith(getFileSuffix())){
                    int end = f.getName().length() - getFileSuffix().length();
                    list.add(getZonePrefix()+  '/'+  prefix + f.getName().substring(0, end));
                }
            }
        }
    }

    /**
     * The version file is read before the data file. The entry is created first, so this never
     * returns null: on a read failure it holds whatever fields were set before the exception.
     */
    protected CacheEntry readValue(String key) {
        CacheEntry ce = null;
        File f = getKeyFile(key);
        FileInputStream fis = null;
        FileInputStream vfis = null;
        try {
            ce = new CacheEntry();

            vfis = new FileInputStream(getVersionFile(f));
            DataInputStream di = new DataInputStream(vfis);

            ce.key = key;
            ce.version = di.readInt();

            fis = new FileInputStream(f);
            ce.value = new byte[(int) f.length()];
            fis.read(ce.value);
            di.close();
        } catch (Exception e) {
          if (logger.isLoggable(Level.FINE)){
              LogHelper.log(logger,Level.FINE,CLASS_NAME,"readValue","Could not read value for " +
                            key,
                            e);
          }
        }
        finally{
            closeIS(fis);
            closeIS(vfis);
        }
        return ce;
    }


    /**
     * The version file sits beside the data file, e.g. "a/b.json" → "a/b.json.v".
     */
    protected File getVersionFile(File dataFile) {
        return new File(dataFile.getParentFile(), dataFile.getName() + ".v");
    }


    /**
     * A failure is logged and thrown as an IllegalStateException, so store does not report the
     * value as saved.
     */
    protected void writeValue(CacheEntry ce) {
        File f = getKeyFile(ce.key);
        FileOutputStream fos = null;
        FileOutputStream vfos = null;

        try {
            // write the version file first, then the data file
            vfos = new FileOutputStream(getVersionFile(f));
            DataOutputStream di = new DataOutputStream(vfos);
            di.writeInt( ce.version);
            di.close();
            fos = new FileOutputStream(f);
            fos.write(ce.value);
        } catch (Exception e) {
            LogHelper.log(logger,Level.SEVERE,CLASS_NAME,"writeValue","UNABLE_TO_STORE_ZONE",
                          getZonePrefix() + "/" + ce.key, e);
            throw new IllegalStateException(e);
        }
        finally{
            closeOS(fos);
            closeOS(vfos);

        }
    }

    private void closeOS(OutputStream os){
        if(os!=null){
            try {
                os.close();
            }
            catch (IOException e) {
                if (logger.isLoggable(Level.FINE)){
                    LogHelper.log(logger,Level.FINE,CLASS_NAME,
                                  "closeOS",
                                  "Could not close " +
                                  os,
                                  e);
                }
            }
        }
    }

    private void closeIS(InputStream is){
        if(is!=null){
            try {
                is.close();
            }
            catch (IOException e) {
                if (logger.isLoggable(Level.FINE)){
                   LogHelper.log(logger,Level.FINE,CLASS_NAME,"closeIS",
                       "Could not close " +
                       is,
                       e);
                }
            }
        }
    }

    /**
     * @return  null if the key does not exist, or the serialized data
     * for the key otherwise.
     */
    public byte[] load(String key)
    {
        final File f = new File(getZoneStore(), key + getFileSuffix());
        final ThreadSafeFileLock lock = ThreadSafeFileLock.getLock(f);

        // if the cache is enabled, check the cache
        CacheEntry ce = null;
        if (cacheEnabled) {
            synchronized (cache) {
                ce = cache.get(key);
            }
        }
        // A thread already holding the lock, e.g. between lock(key) and unlock(key), neither
        // relocks nor unlocks, so its outer hold survives.
        final boolean wasHeld = lock.isHeldByCurrentThread();
        if (!wasHeld) {
            lock.lock(true);
        }

        try {
        // With the cache on and an entry present, the file is not reread.
        if ((ce == null) && f.exists()) {
            // no cached data, so load it from the file
            ce = readValue(key);
        }
        if (ce != null) {
            // remember the version this thread has seen, for the check in _store
            remember(key, ce.version);

            if (cacheEnabled) {
                synchronized (cache) {
                    cache.put(key, ce);
                }
            }
        }
        }
        finally {
            if (!wasHeld) {
                // unlock only if we locked it
                lock.unlock(ce == null);
            }
        }

        // returns null if no result
        return ((ce == null) ? null : ce.value);
    }

    /**
     *
     * @param   key
     * @param   value
     * @return  the stored data
     * @throws IllegalStateException if we failed to allow a blind write
     */
    public byte[] store(String key, byte[] value, boolean overwriteOK)
        throws IllegalStateException
    {
        // A negative version makes _store allocate the next one from the "#" counter.
        final CacheEntry ce = _store(key, value, overwriteOK, -1); // generate a new version
        return ((ce == null) ? null : ce.value);
    }

    protected File getKeyFile(String key) {
        return new File(getZoneStore(), key + getFileSuffix());
    }

    /**
     * A setVersion of 0 or more is written verbatim; a negative one allocates a new version.
     */
    public CacheEntry _store(String key, byte[] value, boolean overwriteOK, int setVersion)
        throws IllegalStateException
    {
        final File f = getKeyFile(key);
        final ThreadSafeFileLock lock = ThreadSafeFileLock.getLock(f);
        // if the cache is enabled, check the cache
        CacheEntry ce = null;
        if (cacheEnabled) {
            synchronized (cache) {
                ce = cache.get(key);
            }
        }

        final boolean wasHeld = lock.isHeldByCurrentThread();
        if (!wasHeld) {
            lock.lock(false);
        }
        try {
        if ((ce == null) && f.exists()) {
            // no cached data, so load it from the file
            ce = readValue(key);
        }
        // if the file exists, make sure the thread hasn't read an older
        // version
        if (f.exists() &&(ce.version != recall(key))) {
            IllegalStateException ie = new IllegalStateException(
                                           "Read version of "+key+": "+recall(key)+" != "+ce.version+" (current)");
            // A thread that never read this key recalls -1, so overwriting an existing file
            // without loading it first fails unless blind writes are allowed or overwriteOK is
            // set.
            if (!allowBlindWrite && !overwriteOK) {
                throw ie;
            }
            else {
                if(logger.isLoggable(Level.FINE)){
                    LogHelper.log(logger,Level.FINE,CLASS_NAME, "store","BLIND_WRITE_WARNING",
                                  new Object [] {zonePrefix,key,recall(key),ce.version}
                                  ,
                                  ie);
                    logger.fine(CLASS_NAME+
                                " The value of the key changed since last time "+
                                "it was read by this thread");
                }
            }

        }
        final CacheEntry ceNew = new CacheEntry();
        ceNew.key = key;
        ceNew.version = (setVersion < 0) ? nextVersion() : setVersion;
        ceNew.value = value;
        // Remembered before writing, so this thread can store again without reloading.
        remember(key, ceNew.version);
        writeValue(ceNew);
        ce = ceNew;
        if (cacheEnabled) {
            synchronized (cache) {
                cache.put(key, ceNew);
            }
        }
        }
        finally {
            if(!wasHeld) {
                // unlock iff we locked it
                lock.unlock(false);
            }
        }

        return (ce == null) ?null :ce;
    }

    /**
     * The lock stays held until unlock(key) on the same key. While held, load and _store on this
     * thread skip their own locking.
     */
    public void lock(String key,
                     long duration)
    {
        File f = new File(getZoneStore(), key + getFileSuffix());
        ThreadSafeFileLock lock = ThreadSafeFileLock.getLock(f);
        lock.lock(false);
    }

    /**
     *
     * @param key - the key of the resource to unlock
     */
    public void unlock(String key)
    {
        File f = new File(getZoneStore(), key + getFileSuffix());
        ThreadSafeFileLock lock = ThreadSafeFileLock.getLock(f);
        lock.unlock(false);
    }

    /**
     * Forgets this thread's remembered versions. Afterwards, storing over an existing key needs a
     * fresh load unless blind writes apply.
     */
    public void clearThreadData() {
        _localMap.remove();
    }

    protected void remember(String key, int version) {
        fine(key+"="+version);
        _localMap.get().put(key, Integer.valueOf(version));
    }

    /**
     * -1 when this thread has neither loaded nor stored the key.
     */
    protected int recall(String key) {
        int version = -1;
        final Integer ver = _localMap.get().get(key);
        if( ver != null){
            version = ver.intValue();
        }
        fine(key+"="+version);
        return version;
    }

    protected MappedByteBuffer _buf = null;
    protected FileChannel channel = null;
    protected ThreadSafeFileLock vl;


    protected FileChannel getVersionChannel(){
        if(channel == null || !(channel.isOpen())){

            File vf = new File(getZoneStore(), "#");

                try{
                    vf.createNewFile();
                    RandomAccessFile rf = new RandomAccessFile(vf,"rws" );
                    channel = rf.getChannel();

                }catch(IOException e){
                    throw new RuntimeException(e);
                }
        }
        return channel;
    }

    protected MappedByteBuffer getVersionBuff(){

        if(_buf == null){
            final FileChannel fc = getVersionChannel();

            try{
               _buf = fc.map(FileChannel.MapMode.READ_WRITE,0,4);
            }
            catch (IOException e){
                throw new RuntimeException(e);
            }
        }

        return _buf;
    }

    protected ThreadSafeFileLock getVersionLock(){

        if(vl == null){
            File vf = new File(getZoneStore(), "#");
            vl = ThreadSafeFileLock.getLock(vf);
        }
        return vl;
    }

    protected RandomAccessFile rf;

    /**
     * Opens the "#" counter once in "rws" mode, which writes content and metadata synchronously.
     * Seeking to 0 on every call makes readInt and writeInt always address the first four bytes.
     */
    RandomAccessFile getRfile(){
        if(rf == null){
          try{
            File vf = new File(getZoneStore(),"#");
            vf.createNewFile();
            rf = new RandomAccessFile(vf, "rws");

          }catch(IOException e){
            throw new RuntimeException(e);
          }
        }
        try{
            rf.seek(0);
        }
        catch (IOException e){
            throw new RuntimeException(e);
        }

        return rf;
    }

    /**
     * Read, increment and write happen while holding the "#" file lock. An empty counter reads 0,
     * so the first version issued is 1.
     */
    public int nextVersion() {
        int version = 0;

        // Always true here; an override returning false skips the counter lock.
        if(isLockRequired()){
            getVersionLock().lock(false);
        }
        try {
          version = readVersion();
          version++;
          writeVersion(version);

        } catch(IOException e){
            throw new RuntimeException(e);
        }
        finally {
            if(isLockRequired()){
                getVersionLock().unlock(false);
            }
        }
        if(logger.isLoggable(Level.FINE))
            logger.exiting(CLASS_NAME, "nextVersion",Integer.valueOf(version));
        fine("version="+version);
        return version;
    }

    public int readVersion()
            throws IOException
    {

        final RandomAccessFile rfile = getRfile();
        int version = 0;
        try{
            version = rfile.readInt();
        }
        catch (EOFException e) {
            // A freshly created, empty "#" file counts as version 0.
            version = 0; // default for new file
        }
        return version;
    }

    public void writeVersion(int version)
            throws IOException
    {
        final RandomAccessFile rfile = getRfile();

        rfile.writeInt(version);
    }


    public boolean isLockRequired(){
        return true;
    }

    /**
     * The stack trace is captured only when FINE is enabled. stes[1] is the caller of fine, so the
     * message names e.g. remember or recall.
     */
    private void fine(String msg){
        if (logger.isLoggable(Level.FINE)){
            String name = Thread.currentThread().getName();
            StackTraceElement[] stes = new Throwable().fillInStackTrace().getStackTrace();
            StackTraceElement ste = stes[1]; // our parent
            String mn = ste.getMethodName();
            String fmsg = name+"  "+mn+" "+msg;
            logger.fine(fmsg);
        }
    }

    public long lastModified(String key)
    {
        long lm = 0;
        File f = new File(getZoneStore(), key + getFileSuffix());
        // 0 when the file doesn't exist.
        if(f.exists()){
            lm = f.lastModified();
        }
        return lm;
    }

    public void clear(String root)
    {
        // Removes the directory tree only; cache entries and thread-remembered versions stay.
        File delDir = new File(getZoneStore(), root);
        FileUtils.deleteDir(delDir);
    }

    /**
     * When true, a version mismatch in _store is logged at FINE instead of thrown.
     */
    protected boolean allowBlindWrite;

    public void allowBlindWrites(boolean allow) {
        allowBlindWrite = allow;
    }

}
