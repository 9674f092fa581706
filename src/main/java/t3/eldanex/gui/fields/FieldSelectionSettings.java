package t3.eldanex.gui.fields;

import java.util.List;

import app.utils.document.DocumentRoot;

/**
 * The fields to choose from (a document holding all of them) and the paths of those chosen.
 */
public class FieldSelectionSettings {
    private List<String> selected;
    private DocumentRoot defaults;

    /**
     * The chosen paths; null when nothing was chosen yet, which means all fields.
     */
    public List<String> getSelected() {
        return selected;
    }

    public void setSelected(List<String> selected) {
        this.selected = selected;
    }

    public DocumentRoot getDefaults() {
        return defaults;
    }

    public void setDefaults(DocumentRoot defaults) {
        this.defaults = defaults;
    }
}
