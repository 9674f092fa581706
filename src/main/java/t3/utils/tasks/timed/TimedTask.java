package t3.utils.tasks.timed;

/**
 * A task that runs after its delay, in milliseconds.
 */
public interface TimedTask extends Runnable {

    long getDelay();
}
