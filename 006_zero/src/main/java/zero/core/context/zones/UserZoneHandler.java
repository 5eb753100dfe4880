/*
 * Session-scoped zone that prefixes every key with the current session id, which is taken from a
 * thread-local cache or from the single zsessionid request cookie. put and lock create a session
 * when none exists, setting the cookie and writing a metadata map with creation time "ct" under
 * zsessionid/<id>. Reads and writes record the id in an access set. A daemon timer drains that set
 * to stamp the access time "at" and, on every second run, deletes sessions that have been idle or
 * alive too long. invalidate and removeExpired clear a session's data and its metadata entry
 * together.
 */
package zero.core.context.zones;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.core.context.zones.support.SessionIdCreator;
import zero.core.cookie.Cookie;
import zero.core.logging.LogHelper;

public class UserZoneHandler extends PersistentZoneHandler implements ZoneHandler {

    private static final String CLASS_NAME = UserZoneHandler.class.getCanonicalName();
    private static Logger logger = Logger.getLogger(UserZoneHandler.CLASS_NAME, "zero.kernel.messages");
    /**
     * Used both as the cookie name and as the store prefix for per-session metadata entries.
     */
    public final static String SESSION_COOKIE_NAME = "zsessionid";

    /**
     * Both timeouts are in milliseconds, converted from seconds in the configuration.
     */
    protected final long idleTimeout;
    protected final long invalidationTimeout;

    /**
     * Lower bounds applied in the constructor. Instance initializers run before the constructor
     * body, so these are already set when it uses them.
     */
    public final long idleTimeoutMin = 20000; //ms
    public final long invalidationTimeoutMin = 600000; //ms

    /**
     * Caches the session id for the current thread's request. It is cleared in requestEnd,
     * invalidate and deactivate so a reused thread cannot carry it into another request.
     */
    protected static final ThreadLocal<String> _sessionId = new ThreadLocal<String>();

    public UserZoneHandler(String zone) {
        super(zone);

        Long lt = (Long) GlobalContext.zget("/config/userZone/idleTimeout");
        // The configured seconds are scaled and clamped. For example, 10 s gives max(10000, 20000)
        // = 20000 ms, and a 5 minute invalidation gives max(300000, 600000) = 600000 ms.
        idleTimeout = Math.max(lt * 1000, idleTimeoutMin);  //ms
        lt = (Long) GlobalContext.zget("/config/userZone/invalidationTimeout");
        invalidationTimeout = Math.max(lt * 1000, invalidationTimeoutMin);  //ms

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Userzone (approx)- idleTimeout:" + idleTimeout / 1000 + " sec, invalidationTimeout:" + invalidationTimeout
                    / 60000 + " mins");
        }

        // Errors are caught so the task keeps being scheduled; an uncaught throwable would cancel
        // the java.util.Timer and stop all further runs.
        TimerTask tt = new TimerTask() {

            // Because the counter starts at 0, the expiry sweep runs on the first run and on every
            // second run after it. That makes it run once every two reaper intervals.
            long cnt = 0;

            @Override
            public void run() {
                try {
                    updateMetadata();
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.FINE)) {
                        LogHelper.log(logger, Level.FINE, CLASS_NAME, "updateMetadata", "Userzone - Reaper error", t);
                    }
                }
                // expired sessions are reaped on every second run
                if (cnt % 2 == 0) {
                    try {
                        removeExpired();
                    } catch (Throwable t) {
                        if (logger.isLoggable(Level.FINE)) {
                            LogHelper.log(logger, Level.FINE, CLASS_NAME, "removeExpired", "Userzone - Reaper error", t);
                        }
                    }
                }
                cnt++;
            }
        };

        // The interval is an eighth of the idle timeout, capped at 30 s. For 1800 s idle that is
        // min(225000, 30000) = 30000 ms; at the 20000 ms minimum it is 2500 ms.
        long reaperInterval = idleTimeout / 8;
        reaperInterval = Math.min(reaperInterval, 30000);
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Userzone - Reaper interval: " + (reaperInterval / 1000) + " sec");
        }
        sessionTimeOutTimer.schedule(tt, reaperInterval, reaperInterval);

    }

    /**
     * A daemon thread, so it does not keep the JVM alive. Field initializers run before the
     * constructor body, so the timer exists when it is scheduled.
     */
    protected Timer sessionTimeOutTimer = new Timer("UserSessionReaper", true);

    @Override
    public void delete(String path) {
        // With no current session, nothing is deleted and no session is created.
        String sessionid = getSessionId();
        if (sessionid != null) {
            super.delete(sessionid + "/" + path);
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("deleted session: " + sessionid);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(String path) {
        Object ret = null;
        // Keys held directly in the base map take precedence over session values and are read
        // without the session prefix.
        synchronized (_map) {
            ret = _map.get(path);
        }

        if (ret == null) {
            String sessionid = getSessionId();
            if (sessionid != null) {
                // Asking for zsessionid returns the session id itself, not a stored value.
                if (path.equals(SESSION_COOKIE_NAME)) {
                    ret = sessionid;
                } else {
                    ret = super.get(sessionid + "/" + path);
                    // A read marks the session as accessed, so its access time is refreshed on the
                    // next metadata update.
                    addSession(sessionid);
                }
            } else {
                // Without a session, get returns NO_VALUE and does not create a session.
                ret = Context.NO_VALUE;
            }
        }
        return (T) ret;
    }

    public boolean isAvailable() {
        return _sessionId.get() != null;
    }

    @Override
    public List<String> list(String path) {
        String sessionid = getSessionId();
        // The empty list has size 0, so the stripping loop below never touches a null session id.
        List<String> ret = Collections.emptyList();
        if (sessionid != null) {
            ret = super.list(sessionid + "/" + path);
        }

        // Remove session-id from listed list-items
        if (ret != null) {
            for (int i = 0; i < ret.size(); i++) {
                String key = ret.get(i);
                // Strips "<id>/" from each key: with session "abc", "abc/cart/items" becomes
                // "cart/items".
                key = key.substring(sessionid.length() + 1);
                ret.set(i, key);
            }
        }

        return ret;
    }

    @Override
    public void lock(String key) {
        String sessionid = getSessionId();
        if (sessionid == null) {    //creates the zsessionid value for the first lock() call
            sessionid = setSessionId();
        }
        if (sessionid != null) {
            super.lock(sessionid + "/" + key);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T, V> T put(String path, V value) {
        String sessionid = getSessionId();
        Object ret = null;
        // Writing with no session starts a new one, which sets the outgoing cookie and the
        // metadata.
        if (sessionid == null) {
            sessionid = setSessionId();
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Created new session: " + sessionid);
                // Records the call stack that created the session. Logger.throwing logs at FINER,
                // so the entry is only emitted when FINER is enabled.
                logger.throwing(CLASS_NAME, "put", new Exception("TP"));
            }
        }
        ret = super.put(sessionid + "/" + path, value);
        addSession(sessionid);
        return (T) ret;
    }

    @Override
    public void requestEnd() {
        // The thread-local is cleared before the base class does its own end-of-request work.
        _sessionId.remove();
        super.requestEnd();
    }

    @Override
    public void unlock(String key) {
        String sessionid = getSessionId();
        if (sessionid != null) {
            super.unlock(sessionid + "/" + key);
        }
    }

    public void invalidate() {
        String sessionid = getSessionId();
        if (sessionid != null) {
            // The session leaves the access set first, so a pending metadata update has nothing
            // left to stamp for it.
            removeSession(sessionid);
            // updateMetadata takes the same "<id>/##" lock, so the clear and the delete cannot
            // interleave with an access-time write for this session.
            store.lock(sessionid + "/##", 1000);
            store.clear(sessionid);
            store.delete(SESSION_COOKIE_NAME + "/" + sessionid);
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Invalidated session: " + sessionid);
            }
            store.unlock(sessionid + "/##");
            _sessionId.remove();
        } else {
            // With no current session, invalidate runs a full expiry sweep instead.
            removeExpired();
        }
    }

    public synchronized void deactivate() {
        _sessionId.remove();
    }

    @SuppressWarnings("unchecked")
    public String getSessionId() {
        String sessionId;
        sessionId = _sessionId.get();
        if (sessionId != null) {
            return sessionId;
        }

        List<Cookie> cookies;
        // The incoming cookies are read on the first call of each request and the result is cached
        // only when the session is known.
        cookies = (List<Cookie>) GlobalContext.zget("/request/cookies/in#" + SESSION_COOKIE_NAME);
        if (cookies == null) {
            return null;
        }
        // More than one zsessionid cookie is an error whose message lists each index and value,
        // e.g. "0 <a>1 <b>".
        if (cookies.size() > 1) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < cookies.size(); i++) {
                sb.append(i);
                sb.append(" <");
                sb.append(cookies.get(i).getValue());
                sb.append(">");
            }
            throw new RuntimeException("Multiple Cookies Found: " + sb.toString());
        }

        sessionId = cookies.get(0).getValue();
        if (sanityCheck(sessionId)) {
            // A cookie id without a metadata entry is treated as unknown or expired. null is
            // returned and nothing is cached, so put or lock will create a new session.
            if (super.get(SESSION_COOKIE_NAME + "/" + sessionId) != Context.NO_VALUE) {
                _sessionId.set(sessionId);
            } else {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Unknown or expired session: " + sessionId);
                }
                sessionId = null;
            }
        } else {
            if (logger.isLoggable(Level.WARNING)) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "getSessionId", "USERZONE_SANITYCHECK_FAILED",
                        new Object[] { sessionId });
            }
            sessionId = null;
        }

        return sessionId;
    }

    public boolean sanityCheck(String sessionid) {
        boolean sanity = true;
        // Only the exact values "#" and "##" are rejected; "a#" passes.
        if (sessionid.equals("#") || sessionid.equals("##")) {
            sanity = false;
        }
        return sanity;
    }

    @SuppressWarnings("unchecked")
    public String setSessionId() {
        String sessionId;
        sessionId = idCreator.getSessionID();

        // A configured route id is appended after a dot, e.g. id "X" with route "r1" gives "X.r1".
        String routeID = (String) GlobalContext.zget("/config/apacheRouteID");
        if (routeID != null) {
            sessionId = sessionId + "." + routeID;
        }

        Cookie cookie = new Cookie(SESSION_COOKIE_NAME, sessionId);
        String contextRoot = (String) GlobalContext.zget("/config/contextRoot");
        // The cookie path is the context root, or "/" when the root is empty.
        String path = (contextRoot.equals("")) ? "/" : contextRoot;
        cookie.setPath(path);

        List<Cookie> list = new ArrayList<Cookie>();
        list.add(cookie);

        GlobalContext.zpost("/request/cookies/out", list);
        // The id is cached before the metadata is written, so calls made later in this request use
        // the new id without reading the cookie.
        _sessionId.set(sessionId);
        storeSessionMetadata(sessionId);
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Created: " + sessionId);
        }
        return sessionId;
    }

    protected SessionIdCreator idCreator = new SessionIdCreator();

    public static final String CREATIONTIME_KEY = "ct";
    public static final String ACCESSTIME_KEY = "at";

    @SuppressWarnings("unchecked")
    protected void storeSessionMetadata(String sessionid) {
        Object ob = super.get(SESSION_COOKIE_NAME + "/" + sessionid);
        Map<String, String> zsessionid;

        // Creation time is stored only when no entry exists, as a decimal string of epoch
        // milliseconds. There is no "at" yet, so the expiry sweep measures idle time from
        // creation.
        if (ob == Context.NO_VALUE) { //if creation time doesn't exist. create one
            zsessionid = new HashMap<String, String>();
            zsessionid.put(CREATIONTIME_KEY, System.currentTimeMillis() + "");
            super.put(SESSION_COOKIE_NAME + "/" + sessionid, zsessionid);
        }
    }

    /**
     * Multiple read locks enable concurrent access to different session-ids The updateMetadata task takes a write lock This lock prevents 1. Multiple concurrent updateMetadata runs 2. addSession()
     * during drainSessions() - This is a small block (compared to metadata store-writes) during which drainSession takes a copy of the access set and clears # 2 is an improbable scenario, since
     * updateMetadata intervals are of the order of seconds
     */
    protected ReentrantReadWriteLock accessLock = new ReentrantReadWriteLock();

    /**
     * The read lock only excludes drainSessions. Concurrent adders still share the lock and rely
     * on the synchronized set itself.
     */
    protected void addSession(String sessionid) {
        try {
            accessLock.readLock().lock();
            _accessSet.add(sessionid);
        } finally {
            accessLock.readLock().unlock();
        }
    }

    protected void removeSession(String sessionid) {
        try {
            accessLock.readLock().lock();
            _accessSet.remove(sessionid);
        } finally {
            accessLock.readLock().unlock();
        }
    }

    protected String[] drainSessions() {
        String[] sessions = new String[0];
        try {
            // The write lock keeps addSession out between toArray and clear, so no id added in
            // that gap is lost.
            accessLock.writeLock().lock();
            sessions = _accessSet.toArray(sessions);

            _accessSet.clear();
        } finally {
            accessLock.writeLock().unlock();
        }
        return sessions;
    }

    protected Set<String> _accessSet = Collections.synchronizedSet(new HashSet<String>());

    public void updateMetadata() {
        String[] sessions = drainSessions();
        // One timestamp is shared by the whole batch. The stored access time is therefore the
        // drain time and can lag the real access by up to one reaper interval.
        String at = System.currentTimeMillis() + "";
        int cnt = 0;
        @SuppressWarnings("unchecked")
        Map<String, String> zsessionid = null;
        for (String sessionid : sessions) {
            store.lock(sessionid + "/##", 1000);
            try {
                Object ob = super.get(SESSION_COOKIE_NAME + "/" + sessionid);
                // Sessions deleted since they were recorded have no metadata entry and are
                // skipped, not recreated.
                if ((ob != Context.NO_VALUE)) {
                    zsessionid = (Map) ob;
                    zsessionid.put(ACCESSTIME_KEY, at);
                    super.put(SESSION_COOKIE_NAME + "/" + sessionid, zsessionid);
                    cnt++;
                }
            } finally {
                store.unlock(sessionid + "/##");
            }
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Updated " + cnt + " session accesstimes");
        }

    }

    @SuppressWarnings("unchecked")
    public void removeExpired() {
        int removed = 0;
        long now = System.currentTimeMillis();

        // The listed keys carry the metadata prefix; the offset taken from the first entry is
        // applied to every entry. For example, "zsessionid/abc" gives start 11 and id "abc".
        List<String> sessions = store.list(SESSION_COOKIE_NAME);

        int start = 0;
        if (sessions.size() > 0) {
            start = sessions.get(0).lastIndexOf('/') + 1;
        }

        Object tz;
        Map<String, String> zsessionid;
        for (String sessionid : sessions) {
            sessionid = sessionid.substring(start);
            try {
                tz = super.get(SESSION_COOKIE_NAME + "/" + sessionid);
                if (tz == Context.NO_VALUE) { //if session entry is already null, move on to next
                    continue;
                }

                zsessionid = (Map) tz;

                // A missing or non-numeric "ct" throws here. The catch below logs it and the sweep
                // moves on to the next session.
                long existduration = now - Long.parseLong(zsessionid.get(CREATIONTIME_KEY));
                long idleduration = existduration;

                if (zsessionid.containsKey(ACCESSTIME_KEY)) {
                    idleduration = now - Long.parseLong(zsessionid.get(ACCESSTIME_KEY));
                }

                boolean invalidate = false;
                // Either limit alone expires a session. With a 1800000 ms idle limit, an access
                // 2000000 ms ago is over it even if the session is young.
                if (idleduration > idleTimeout) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine("session " + sessionid + " idle timed out. Idle for " + idleduration / 60000 + " mins");
                    }
                    invalidate = true;
                }
                if (existduration > invalidationTimeout) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine("session " + sessionid + " expired. existed for " + existduration / 60000 + " mins");
                    }
                    invalidate = true;
                }
                if (invalidate) {
                    removed++;
                    // Clears the session's data and its metadata entry while holding a lock on the
                    // bare session id.
                    store.lock(sessionid, 1000);
                    store.clear(sessionid);
                    store.delete(SESSION_COOKIE_NAME + "/" + sessionid);
                    store.unlock(sessionid);
                }

            } catch (Throwable t) {
                if (logger.isLoggable(Level.FINE)) {
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "removeExpired", "Error occured while processing " + sessionid, t);
                }
            }
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Destroyed " + removed + " sessions");
        }
    }
}
