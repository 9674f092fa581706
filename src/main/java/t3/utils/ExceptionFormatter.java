package t3.utils;

/**
 * Writes an exception and its causes as text.
 */
public final class ExceptionFormatter {

    private ExceptionFormatter() {
    }

    /** The prefix, then each exception of the cause chain on its own line. */
    public static String format(String prefix, Throwable error) {
        StringBuilder text = new StringBuilder(prefix);
        for (Throwable e = error; e != null; e = e.getCause() == e ? null : e.getCause()) {
            text.append(text.length() > 0 ? "\n" : "").append(e);
        }
        return text.toString();
    }
}
