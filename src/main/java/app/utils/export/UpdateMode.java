/*
 * The three choices for whether an existing target is updated: always, never, or ask the user the
 * next time.
 */
package app.utils.export;

public enum UpdateMode {ALWAYS_UPDATE, NEVER_UPDATE, ASK_NEXT_TIME }
