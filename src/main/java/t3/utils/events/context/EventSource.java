package t3.utils.events.context;

/**
 * Keeps the context the user of a view currently works in.
 */
public class EventSource {

    private EventContext currentContext;

    public EventContext getCurrentContext() {
        return currentContext;
    }

    public void setCurrentContext(EventContext currentContext) {
        this.currentContext = currentContext;
    }
}
