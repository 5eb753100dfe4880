package zero.core.context.zones.support;

/**
 * Thrown when a zone serializer meets a value it cannot store.
 */
public class UnSupportedDataTypeException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    private final transient Object offender;

    public UnSupportedDataTypeException(Object offender) {
        super("Unsupported data type: " + (offender == null ? null : offender.getClass().getName()));
        this.offender = offender;
    }

    public Object getOffender() {
        return offender;
    }
}
