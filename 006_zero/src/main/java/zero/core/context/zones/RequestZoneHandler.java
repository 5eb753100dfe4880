package zero.core.context.zones;

import java.util.ArrayList;
import java.util.List;

import zero.kernel.context.GlobalContextURIs;
import zero.core.context.zones.support.ThreadLocalZoneHandlerImpl;

public class RequestZoneHandler extends ThreadLocalZoneHandlerImpl {
    private final static String HEADERS_OUT = GlobalContextURIs.getRelativeUri("/request", "/request/headers/out");

    public RequestZoneHandler(String zoneName) {
        super(zoneName);
    }

    @Override
    public <T, V> T put(String path, V value) {
        // Header values are always stored as a fresh list: a List value is copied element by
        // element, and any other value is wrapped as a single-element list.
        if (path != null && path.startsWith(HEADERS_OUT)) { //are we adding header?
            List<Object> headerList = new ArrayList<Object>(10);
            if (value instanceof List) {
                headerList.addAll((List) value);
            } else {
                headerList.add(value);
            }
            return super.put(path, headerList);
        } else { //not adding header. behave as TL zone handler
            return super.put(path, value);
        }
    }
}
