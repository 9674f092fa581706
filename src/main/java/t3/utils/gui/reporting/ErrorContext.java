package t3.utils.gui.reporting;

import java.util.List;

/**
 * The details of an error report: blocks of facts and notes, as text.
 */
public final class ErrorContext {

    private final List<String> sections;
    private final List<String> notes;

    ErrorContext(List<String> sections, List<String> notes) {
        this.sections = List.copyOf(sections);
        this.notes = List.copyOf(notes);
    }

    public static ErrorContext empty() {
        return new ErrorContext(List.of(), List.of());
    }

    public List<String> getSections() {
        return sections;
    }

    public List<String> getNotes() {
        return notes;
    }

    /** The sections, then the notes, one per paragraph. */
    public String toText() {
        StringBuilder text = new StringBuilder();
        sections.forEach(s -> text.append(s).append("\n\n"));
        notes.forEach(n -> text.append(n).append('\n'));
        return text.toString().trim();
    }
}
