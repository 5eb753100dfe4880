/*
 * Declares the contract for zone handlers: path-based get, list, put and delete plus an activate
 * and deactivate lifecycle, with Operation passed to autoActivate and DataSettlement passed to
 * deactivate.
 */
package zero.core.context.zones;

import java.util.List;
import java.util.Map;

public interface ZoneHandler {
    public enum Operation {DELETE, GET, LIST, PUT, NONE}

    ;
    public enum DataSettlement {RETURN, NO_RETURN}

    ;

    public String getName();

    public <T> T get(String path);

    public List<String> list(String path);

    public <T, V> T put(String path, V value);

    public void delete(String path);

    public boolean isAvailable();

    public void activate();

    public void activate(Map<String, Object> map);

    public void autoActivate(Operation operation);

    public void deactivate();

    public Map<String, Object> deactivate(DataSettlement request);
}
