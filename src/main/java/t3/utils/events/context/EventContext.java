package t3.utils.events.context;

/**
 * What the user is working on at the moment.
 */
public interface EventContext {
}
