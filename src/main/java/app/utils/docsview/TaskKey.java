package app.utils.docsview;

/**
 * Names a registered task: its name and a number that tells tasks of the same name apart.
 */
public record TaskKey(String name, long id) {
}
