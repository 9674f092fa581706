package t3.utils.gui.reporting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects what is known about a failure: what the user was doing, named facts, and further
 * sections and notes.
 */
public class ErrorReport {

    private String context = "";
    private final Map<String, String> facts = new LinkedHashMap<>();
    private final List<String> sections = new ArrayList<>();
    private final List<String> notes = new ArrayList<>();

    public void setContext(String context) {
        this.context = context;
    }

    public void put(String key, String value) {
        facts.put(key, value);
    }

    public void addSection(String section) {
        sections.add(section);
    }

    public void addNote(String note) {
        notes.add(note);
    }

    /** The context and facts as the first section, then the added sections and notes. */
    public ErrorContext build() {
        StringBuilder first = new StringBuilder(context);
        facts.forEach((k, v) -> first.append('\n').append(k).append(": ").append(v));
        List<String> all = new ArrayList<>();
        all.add(first.toString().trim());
        all.addAll(sections);
        return new ErrorContext(all, notes);
    }
}
