package zero.core.context.zones;

import java.util.List;

/** Interface to support interaction with globally consistent persistence
 * agents. 'Globally Consistent' means that the data on disk is never updated
 * unless there is a guarantee that it is the 'latest' value, and that all
 * service nodes can get to it.
 */
public interface GCPersistence {

        public byte[] load(String key);

        /**
         * @throws IllegalStateException if there are no writes due to someone changing the value
         */
        public byte[] store(String key, byte[] data, boolean forceOverwrite)
            throws IllegalStateException;

        public List<String> list(String prefix);

        public void delete(String key);

        /**
         * Pair with unlock(key) on the same key.
         */
        public void lock(String key, long expireTime);
        /**
         * With blind writes on, a changed value is overwritten instead of rejected.
         */
        public void allowBlindWrites(boolean enable);

        public void unlock(String key);

        public void clear(String path);
        public void enableCache(boolean enable);
        public void clearCache();
        /**
         * Drops per-thread read state for the calling thread.
         */
        public void clearThreadData();
        public boolean isRemote();
        public long lastModified(String key);

    }
