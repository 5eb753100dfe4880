package zero.core.context.zones.support;

import java.io.Serializable;

/**
 * Marks a null value stored in a zone; the context reads it as null.
 */
public final class GCNullObject implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final Object NULL_OBJECT = new GCNullObject();

    private GCNullObject() {
    }

    private Object readResolve() {
        return NULL_OBJECT;
    }

    @Override
    public String toString() {
        return "null";
    }
}
