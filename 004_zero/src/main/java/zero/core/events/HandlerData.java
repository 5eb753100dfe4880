package zero.core.events;

/**
 * One handler picked for an event (from /config/handlers or posted to /event/resolvedHandlers).
 */
public class HandlerData {
    public HandlerInfo handlerInfo;

    public HandlerData(HandlerInfo handlerInfo) {
        this.handlerInfo = handlerInfo;
    }

    @Override
    public String toString() {
        return String.valueOf(handlerInfo);
    }
}
