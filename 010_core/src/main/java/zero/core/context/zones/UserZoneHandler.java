/*
 * Keeps per-user session data in the persistent store, keying every path under the current session
 * id taken from the zsessionid request cookie. getSessionId resolves that id and caches it in a
 * thread-local for the request, creating a new id and outgoing cookie through setSessionId when
 * asked; requestEnd and deactivate clear the cache. Each session also has a metadata map under
 * zsessionid/<id> holding creation and access times. Reads and writes record the session in an
 * access set, and a shared daemon timer drains that set to stamp access times and periodically
 * removes sessions past the idle or absolute timeout.
 */
package zero.core.context.zones;

import java.util.ArrayList;
import java.util.Arrays;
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
	private static Logger logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

	public static final String SESSION_COOKIE_NAME = "zsessionid";

	/**
	 * Floor for idleTimeout in milliseconds; a configured idle timeout below 20 seconds is raised
	 * to it.
	 */
	public final long idleTimeoutMin = 1000 * 20;//20sec
	/**
	 * Floor for invalidationTimeout in milliseconds, ten minutes.
	 */
	public final long invalidationTimeoutMin = 1000 * 60 * 10;  // 10 mins
	
	/**
	 * Longest gap in milliseconds since the last recorded access before the reaper removes a
	 * session.
	 */
	protected final long idleTimeout;
	
	/**
	 * Longest age in milliseconds since creation before the reaper removes a session, however
	 * active it is.
	 */
	protected final long invalidationTimeout;
	
	public UserZoneHandler(final String zone) {
		super(zone);
		// Config values are in seconds; for example a configured 5 becomes 5000 ms and is raised
		// to the 20000 ms floor.
		Long lt=(Long) GlobalContext.zget("/config/userZone/idleTimeout");
		this.idleTimeout=Math.max(lt*1000, idleTimeoutMin);
		lt=(Long) GlobalContext.zget("/config/userZone/invalidationTimeout");
		this.invalidationTimeout = Math.max(lt*1000, invalidationTimeoutMin);
		if (logger.isLoggable(Level.FINE)) {
		    logger.fine("Userzone (approx)- idleTimeout:"+this.idleTimeout/1000 +" sec, invalidationTimeout:"+ this.invalidationTimeout/(60*1000)+ " mins");
		}
		// When set, this route is appended to every session id by addRoute.
		routeID = (String) GlobalContext.zget("/config/apacheRouteID");
		// The reaper runs eight times per idle timeout but at least every 30 seconds: idleTimeout
		// 60000 gives 7500 ms, while 600000 would give 75000 and is capped at 30000.
		reaperInterval=Math.min(this.idleTimeout/8,30*1000);
		if (logger.isLoggable(Level.FINE)) {
            logger.fine("Userzone - Reaper interval: "+reaperInterval/1000+" sec");
        }
		// Each run stamps access times, and removeExpired runs on every second run, starting with
		// the first. Each step catches everything it throws, so one failure does not skip the
		// other step; an exception escaping run would end the shared timer thread for every
		// handler.
		reaperTask=new TimerTask() {
			long cnt = 0;
			@Override
			public void run() {
				try {
					updateMetadata();
				} catch (Throwable t) {
					if (logger.isLoggable(Level.FINE)) {
	                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "updateMetadata", "Userzone - Reaper error",t);
	                }
				}
				if (cnt % 2 == 0) {
					try {
						removeExpired();
					} catch (Throwable t) {
						if (logger.isLoggable(Level.FINE)) {
		                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "removeExpired", "Userzone - Reaper error",t);
		                }
					}
				}
				cnt++;
			}
		};
		sessionTimeOutTimer.schedule(reaperTask, reaperInterval,reaperInterval);
	}
	protected boolean stopping=false;
	protected TimerTask reaperTask;
	/**
	 * Cancels only this handler's reaper task; the shared timer thread keeps running for other
	 * handlers.
	 */
	public void stop() {
		stopping=true;
		if (reaperTask!=null)reaperTask.cancel();
		stimer++;
	}


	// We want a VM wide reaper
	protected static int stimer = 0;
	/**
	 * One daemon timer thread for the whole VM, shared by all handlers, so it never keeps the VM
	 * alive.
	 */
	protected static Timer sessionTimeOutTimer =new Timer("UserSessionReaper",true);
	
	final long reaperInterval;

	/**
	 * Deletes only within the current session and does nothing when the request has no session; it
	 * never creates one.
	 */
	public void delete(String path) {
		String sessionid = getSessionId(false);
		if (sessionid != null) {
			super.delete(sessionid + '/' + path);
			if (logger.isLoggable(Level.FINEST)) {
                logger.finest("deleted session: " + sessionid);
            }
		}
	}

	/**
	 * Entries in _map take precedence over session data. Otherwise the zsessionid key answers with
	 * the id itself, other paths read sessionid/path from the store and mark the session accessed,
	 * and a request without a session gets Context.NO_VALUE.
	 */
	public <T> T get(String path) {
		Object ret=null;
		synchronized(_map) {
			ret = _map.get(path);
		}
		if (ret == null) {
			String sessionid = getSessionId(false);
			if (sessionid != null) {
				if (path.equals(SESSION_COOKIE_NAME)) {
					ret = sessionid;
				} else {
					ret = (Object) super.get(sessionid + '/' + path);
					addSession(sessionid);
				}
			} else {
				ret = (Object) Context.NO_VALUE;
			}
		}
		return (T) ret;
	}

	/**
	 * Requires a session already present for the request; checking never creates one.
	 */
	public boolean isAvailable() {
		return super.isAvailable() && getSessionId(false) != null;
	}

	/**
	 * Lists under the session prefix and rewrites each key to sit under the zone name: the first
	 * sessionid length + 1 + name length + 1 characters are cut, e.g. 3+1+5 = 9 for id abc and
	 * name user, then name and '/' are prepended. Without a session an empty list is returned.
	 */
	public List<String> list(String path) {
		String name = getName();
		int nameLength=name.length() + 1; // one extra for the '/'
		String sessionid = getSessionId(false);
		List<String> ret=Collections.<String>emptyList();
		if (sessionid != null) {
            if ("".equals(path)) {
                ret = (List<String>) super.list(sessionid);
            } else {
                ret = (List<String>) super.list(sessionid + '/' + path);
            }
        }
		if(ret !=null){
    		for (int i = 0; i < ret.size(); i++) {
    			String key = (String) ret.get(i);
    			key = key.substring(sessionid.length() + 1 + nameLength);
    			key = name + '/' + key;
    			ret.set(i, key);
    		}
		}
		return ret;
	}

	/**
	 * Unlike unlock, this may create a session, since it asks getSessionId with create set.
	 */
	public void lock(String key) {
		String sessionid = getSessionId(true);
		if (sessionid != null) {
			super.lock(sessionid + '/' + key);
		}
	}

	/**
	 * getSessionId(true) returns null only when the cookie id fails sanityCheck; then a fresh id
	 * is forced with setSessionId. Every write marks the session accessed so the reaper refreshes
	 * its access time.
	 */
	public <T, V> T put(String path, V value) {
		String sessionid = getSessionId(true);
		Object ret=null;
		if (sessionid == null) {
			sessionid = setSessionId();
			if (logger.isLoggable(Level.FINE)) {
                logger.fine("Created new session: " + sessionid);
                logger.throwing(CLASS_NAME, "put", new Exception("TP"));
            }
		}
		ret = (Object) super.put(sessionid + '/' + path, value);
		addSession(sessionid);
		return (T) ret;
	}

	/**
	 * Clears the cached id so a pooled thread does not carry this session into the next request.
	 */
	public void requestEnd() {
		_sessionId.remove();
		super.requestEnd();
	}

	public void unlock(String key) {
		String sessionid = getSessionId(false);
		if (sessionid != null) {
			super.unlock(sessionid + '/' + key);
		}
	}


	/**
	 * With a session: drops it from the access set, clears its fields and metadata under the ##
	 * lock, clears the cached id, removes any zsessionid cookie already queued for output and
	 * sends each incoming one back expired. Without a session it instead runs a reaper pass on the
	 * calling thread.
	 */
	public void invalidate() {
		String sessionid=getSessionId(false);
		if(sessionid!=null) {
			// Taken out of the access set first so the next updateMetadata does not stamp this
			// session; updateMetadata also takes the ## lock, so the two cannot interleave.
			removeSession(sessionid);
			// Lock the session #
			store.lock(sessionid + '/' + "##", 1000);
			// destroy session fields.
			store.clear(sessionid);
			store.delete(SESSION_COOKIE_NAME+'/'+sessionid);
			if (logger.isLoggable(Level.FINE)) {
                logger.fine("Invalidated session: " + sessionid);
            }
			store.unlock(sessionid + '/' + "##");
			// Have the session lost for this request too.
			deactivate();
			// Drop any zsessionid cookie already queued for output
			List<Cookie> setCookies = (List<Cookie>) GlobalContext.zget("/request/cookies/out");
			if (setCookies != null) {
				// Walks backwards so removing an element does not shift the ones still to be
				// checked.
				for (int i = setCookies.size() - 1; i >= 0; i--) {
					Cookie setCookie = setCookies.get(i);
					if ("zsessionid".equals(setCookie.getName())) {
						setCookies.remove(i);
					}
				}
				GlobalContext.zput("/request/cookies/out", setCookies);
			}
			// Get request zsessionid cookie and delete it.
			List<Cookie> cookies = (List<Cookie>) GlobalContext.zget("/request/cookies/in#" + SESSION_COOKIE_NAME);
			if (cookies != null) {
				// Set the context root for the cookie path
				String contextRoot = (String) GlobalContext.zget("/config/contextRoot");
				String path = contextRoot.equals("") ? "/" : contextRoot;
				for (Cookie cookie : cookies){
	            	// Max age 0 with the same path as when it was set tells the browser to delete
	            	// the cookie.
	            	cookie.setMaxAge(0);
	            	cookie.setPath(path);
					GlobalContext.zpost("/request/cookies/out",Arrays.asList(cookie));
				}
			}
		}
		else{
			removeExpired();
		}
	}


	/**
	 * Runs before super.activate, so the command is already in the map the superclass receives.
	 */
	public synchronized void activate(Map<String, Object> map) {
		// Register the command that handles setsession.
		map.put("", new UserZoneCommand(this));
		super.activate(map);
	}

	/**
	 * Only forgets the thread's cached id; stored session data stays.
	 */
	public synchronized void deactivate() {
		_sessionId.remove();
	}

	/**
	 * Session id resolved for the current request thread; set by getSessionId, setSession and
	 * setSessionId, cleared by requestEnd and deactivate.
	 */
	protected static final ThreadLocal<String> _sessionId=new ThreadLocal<String>();

	/**
	 * Returns the cached id if present. Otherwise it reads the zsessionid request cookies: none
	 * gives null, or a new session when create is true; more than one throws a RuntimeException
	 * listing each value; a single value is used only if it passes sanityCheck and has a metadata
	 * entry. Only a known id is cached and has its metadata ensured.
	 */
	public String getSessionId(boolean create) {
		String sessionId = _sessionId.get();
		if(sessionId!=null) return sessionId;
		final String path="/request/cookies/in#"+SESSION_COOKIE_NAME;
		List<Cookie> cookies = (List<Cookie>) GlobalContext.zget(path);
		if (cookies == null) {
            if (create) {
                return setSessionId();
            }
            return null;
        }
		if(cookies.size()>1){
			StringBuilder sb=new StringBuilder();
			for(int i=0;i<cookies.size();i++){
				sb.append(i);
				sb.append(" <");
				sb.append(cookies.get(i).getValue()).append(">");
			}
			throw new RuntimeException("Multiple Cookies Found: "+sb.toString());
		}
		sessionId = cookies.get(0).getValue();
		if (sanityCheck(sessionId)) {
			// An unknown session id is replaced when create is set, and is not used otherwise.
			if (!isValidSessionId(sessionId)) {
			    if (create) {
	                sessionId = setSessionId();
	            } else {
	                sessionId = null;
	            }
			} else {
				_sessionId.set(sessionId);
				storeSessionMetadata(sessionId);
			}
			return sessionId;
		} else {
			if (logger.isLoggable(Level.WARNING)) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "getSessionId",
                        "USERZONE_SANITYCHECK_FAILED", new Object[] { sessionId });
            }
			return null;
		}
	}

	/**
	 * Rejects only the reserved lock names # and ##; any other string passes.
	 */
	public boolean sanityCheck(String sessionid) {
	    boolean sanity = true;
	    // "#" and "##" are reserved names used for locking
	    if (sessionid.equals("#")|| sessionid.equals("##")) {
            sanity = false;
        }
	    return sanity;
	}

	/**
	 * If the thread already holds a session, a warning is logged and a new cookie is always added;
	 * otherwise the last queued zsessionid cookie is reused or a new one added. The routed id is
	 * written to the cookie even when it fails sanityCheck, but only a passing id is cached and
	 * given metadata.
	 */
	public void setSession(String newSessionID) {
		/*
		 * Check for a already present session, see if the req already has the
		 * zsessionid cookie
		 */
		String sessionId = _sessionId.get();
		Cookie currCookie = null;
		List<Cookie> outList = (List<Cookie>) GlobalContext.zget("/request/cookies/out");
		if (sessionId != null) {
			if (logger.isLoggable(Level.WARNING)) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "setSession",
                        "OVERRIDING_SESSION_COOKIE", new Object[] { sessionId, newSessionID });
            }
		} else {
			for (Cookie ck : outList) {
				if (ck.getName().equals(SESSION_COOKIE_NAME)) {
                    currCookie = ck;
                }
			}
		}
		if (currCookie == null) {
			currCookie = new Cookie(SESSION_COOKIE_NAME, newSessionID);
			outList.add(currCookie);
			// Set the context root for the cookie path
			String contextRoot = (String) GlobalContext.zget("/config/contextRoot");
			String path = contextRoot.equals("") ? "/" : contextRoot;
			currCookie.setPath(path);
		}
		newSessionID = addRoute(newSessionID);
		currCookie.setValue(newSessionID);
		if (sanityCheck(newSessionID)) {
			_sessionId.set(newSessionID);
			storeSessionMetadata(newSessionID);
		} else {
			if (logger.isLoggable(Level.WARNING)) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "setSession",
                        "USERZONE_SANITYCHECK_FAILED", new Object[] { newSessionID });
            }
		}
	}

	protected String routeID=null;
	
	protected SessionIdCreator idCreator=new SessionIdCreator();
	
	public final static String CREATIONTIME_KEY="ct";
    public final static String ACCESSTIME_KEY="at";

	

	/**
	 * Replaces any route after the first '.' with routeID: with routeID r2, abc.r1 and abc both
	 * become abc.r2. Without routeID the id is returned unchanged.
	 */
	public String addRoute(String sessionId) {
		// Route addition happens only if routeID exists.
		// if attribute is configured, "apacheRouteID",
		if (routeID != null) {
			int idx = sessionId.indexOf(".");
			if (idx != -1) {
				String oldRoute = sessionId.substring(idx);
				sessionId = sessionId.substring(0, idx);
				if (logger.isLoggable(Level.WARNING)) {
				    LogHelper.log(logger, Level.WARNING, CLASS_NAME, "addRoute",
				            "UPDATED_SESSION_ROUTE", new Object[] { oldRoute, routeID });
				}
			}
			sessionId = sessionId + "." + routeID;
		}
		return sessionId;
	}

	/**
	 * Always makes a new routed id, queues its cookie for output, caches it for the thread and
	 * records its creation time.
	 */
	public String setSessionId() {
		String sessionId = idCreator.getSessionID();

		sessionId = addRoute(sessionId);

		Cookie cookie = new Cookie(SESSION_COOKIE_NAME, sessionId);

		// Set the context root for the cookie path
		String contextRoot = (String) GlobalContext.zget("/config/contextRoot");
		String path = contextRoot.equals("") ? "/" : contextRoot;
		cookie.setPath(path);

		List<Cookie> list = new ArrayList<Cookie>();
		list.add(cookie);
		GlobalContext.zpost("/request/cookies/out", list);
		_sessionId.set(sessionId);
		storeSessionMetadata(sessionId);
		if (logger.isLoggable(Level.FINEST)) {
		    logger.finest("Created: " + sessionId);
		}
		return sessionId;
	}

	/**
	 * An id counts as valid only while its metadata entry exists in the store.
	 */
	protected boolean isValidSessionId(String sessionid) {
		return super.get(SESSION_COOKIE_NAME + '/'+sessionid)!=Context.NO_VALUE;
	}

	/**
	 * Writes a map holding only the creation time, and only when no entry exists, so repeated
	 * calls keep the first creation time.
	 */
	protected void storeSessionMetadata(String sessionid){
		    Object ob=super.get(SESSION_COOKIE_NAME+'/'+sessionid);
		    if (ob==Context.NO_VALUE){
    			Map<String,String> zsessionid=new HashMap<String,String>();
    			zsessionid.put(CREATIONTIME_KEY, System.currentTimeMillis()+"");
    			super.put(SESSION_COOKIE_NAME+'/'+sessionid, zsessionid);
		    }
	}
	protected ReentrantReadWriteLock accessLock=new ReentrantReadWriteLock();

	/**
	 * Many threads may add at once under the read lock since the set is synchronized; the write
	 * lock in drainSessions waits for them, so no id is added between copying and clearing the set
	 * and then lost.
	 */
	protected void addSession(String sessionid) {
		try{
			accessLock.readLock().lock();
			_accessSet.add(sessionid);
		}finally {
			accessLock.readLock().unlock();
		}
	}
	protected void removeSession(String sessionid){
		try{
			accessLock.readLock().lock();
			_accessSet.remove(sessionid);
		}finally {
			accessLock.readLock().unlock();
		}		
	}
	protected String[] drainSessions(){
		String[] sessions=new String[]{};
		try{
			accessLock.writeLock().lock();
			sessions = _accessSet.toArray(sessions);
			_accessSet.clear();
		}finally {
			accessLock.writeLock().unlock();
		}
		return sessions;
	}

	

	/**
	 * Ids read or written since the last reaper run; emptied by drainSessions.
	 */
	protected Set<String> _accessSet = Collections.synchronizedSet(new HashSet<String>());
	
	/**
	 * Gives every drained session the same access timestamp, rewriting its metadata map under the
	 * ## lock; sessions whose metadata is already gone are skipped and not counted.
	 */
	public void updateMetadata() {		
	    String[] sessions=drainSessions();
		String at=System.currentTimeMillis()+"";
		int cnt=0;
		for(String sessionid:sessions){
			store.lock(sessionid + '/' + "##", 1000);
			try {
				Object ob=super.get(SESSION_COOKIE_NAME+'/'+sessionid);
				Map<String,String> zsessionid=null;
				if (ob!=Context.NO_VALUE){
					zsessionid=(Map<String,String>) ob;
					zsessionid.put(ACCESSTIME_KEY,at);
					super.put(SESSION_COOKIE_NAME+'/'+sessionid, zsessionid);
					cnt++;
				}
			} finally {
				store.unlock(sessionid + '/' + "##");
			}
		}
		if(logger.isLoggable(Level.FINE)) {
            logger.fine("Updated "+cnt+" session accesstimes");
        }
	}
	
	/**
	 * Lists metadata entries and strips each name to its id using the offset after the last '/' of
	 * the first entry, so all entries are taken to share one prefix length.
	 */
	public void removeExpired() {
		int removed=0;
		long now = System.currentTimeMillis();
		List<String> sessions = store.list(SESSION_COOKIE_NAME);
		int start=0;
		if(sessions.size()>0) {
			start=sessions.get(0).lastIndexOf('/')+1;
		}
		for(String sessionid:sessions){
			sessionid = sessionid.substring(start);
			try{
				Object tz=super.get(SESSION_COOKIE_NAME + '/' + sessionid);
				if (tz==Context.NO_VALUE){
					continue;
				}
				Map<String, String> zsessionid = (Map<String, String>) tz;
				// Times are epoch milliseconds stored as strings; a session never stamped with at
				// counts as idle since creation. Example: with idleTimeout 20000, an access 25000
				// ms ago invalidates the session.
				long existduration = now - Long.parseLong(zsessionid.get(CREATIONTIME_KEY));
				long idleduration = existduration; //if accessTime does not exist
				if(zsessionid.containsKey(ACCESSTIME_KEY)){
					idleduration=now-Long.parseLong(zsessionid.get(ACCESSTIME_KEY));
				}
				boolean invalidate=false;
				if (idleduration > idleTimeout) {
					if(logger.isLoggable(Level.FINE)) {
                        logger.fine("session " + sessionid + " idle timed out. Idle for "+idleduration/(60*1000)+" mins");
                    }
					invalidate=true;
				}
				if (existduration > invalidationTimeout) {
					if (logger.isLoggable(Level.FINE)) {
                        logger.fine("session " + sessionid + " expired. existed for "+existduration/(60*1000)+" mins");
                    }
					invalidate=true;
				}
				if(invalidate){
					removed++;
					// Clears fields and metadata while holding a lock on the session id.
					store.lock(sessionid, 1000);
					store.clear(sessionid);
					store.delete(SESSION_COOKIE_NAME+'/'+sessionid);
					store.unlock(sessionid);
				}

			}catch(Throwable t){
				if (logger.isLoggable(Level.FINE)) {
				    LogHelper.log(logger, Level.FINE, CLASS_NAME, "removeExpired", "Error occured while processing "+sessionid ,t);
				}
			}
		}
		if(logger.isLoggable(Level.FINE)) {
            logger.fine("Destroyed "+removed+" sessions");
        }
	}
	

}
