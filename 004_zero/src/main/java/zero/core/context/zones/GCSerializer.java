package zero.core.context.zones;

/**
 * Turns zone values into bytes for a GCPersistence store and back.
 */
public interface GCSerializer {
    public Object deserialize(byte[] data);

    public byte[] serialize(Object value);

    /** @return the type name, also the store's file suffix (e.g. "json") */
    public String getType();
}
