package zero.json.internal;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;

/** A bidirectional map, for use by ObjectToJson and JsonToObject to find an already mapped reference without having
 * to loop on the map's values. Each put(Object, Object) call stores the reference under a string key derived from the
 * object and the object under the reference.
 *
 *  The string key of an object is the object itself for strings, otherwise its class plus a number unique to that instance,
 *  so multiple calls with the same object always resolve to the same reference.
 */
public class ReferenceMap extends HashMap{
	
	private final IdentityHashMap ids = new IdentityHashMap();
	
	public ReferenceMap(){
		// The stack list is stored under the key "$jref:stack", so get("$jref:stack") returns it.
		put(new LinkedList(),"$jref:stack");
	}
	
	@Override
	public Object get(Object key) {
		if (key == null)
			return null;
		return super.get(getKeyStr(key));
	}

	/**
	 * Pass in the object as the first parameter and its jref (uri) as the second; the jref is
	 * stored under the object's key string and the object under the jref.
	 */
	@Override
	public Object put(Object key, Object value) {
		// The key string is taken from the object before either entry is written. A null object
		// throws here, unlike in get.
		String savedkey = getKeyStr(key); 
		super.put(value, key);
		return super.put(savedkey, value);
	}

	@Override
	public Object remove(Object key) {
		// Either side can be passed. Removing by object returns its jref, and the jref's key
		// string is the jref itself, so the reverse entry is removed too.
		key = getKeyStr(key);
		Object ret = super.remove(key);
		if (ret != null)
			super.remove(getKeyStr(ret));
		return ret;
	}

	private String getKeyStr(Object key) {
		String keyStr = null;
		if (key instanceof String)
			keyStr = (String)key;
		else
		{
			Integer id = (Integer) ids.get(key);
			if (id == null) {
				id = Integer.valueOf(ids.size());
				ids.put(key, id);
			}
			keyStr = key.getClass() + "@" + id;
		}
		return keyStr;
	}

	
	
}
