package t3.utils.gui.icons;

/**
 * The icons the program shows, with their size in pixels. {@link ImageLoader} gives each one's
 * image.
 */
public enum IconType {
    Add(16),
    Blank(16),
    DCS(16),
    Delete(16),
    DeselectAll(16),
    LastPage(16),
    Reschema(16),
    SchemaExplorer(16),
    SelectAll(16),
    Warning(16),
    Document(16),
    Array(16),
    Field(16),
    Move(16),
    Duplicate(16);

    final int size;

    IconType(int size) {
        this.size = size;
    }
}
