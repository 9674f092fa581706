package t3.eldanex.gui.query.grid;

import app.utils.docsview.DocumentEditor;

/**
 * A document editor whose table sits in a cell of a grid, so the table takes the width the grid
 * gives it rather than the width of its content.
 */
public interface GridEditor extends DocumentEditor {
}
