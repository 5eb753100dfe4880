package zero.core.cookie;

/**
 * An HTTP cookie: received in the Cookie header (name and value), or set with Set-Cookie, where
 * a path and a maximum age (seconds; 0 deletes it, -1 keeps it for the browser session) apply.
 */
public class Cookie {
    private final String name;
    private String value;
    private String path = null;
    private int maxAge = -1;

    public Cookie(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
