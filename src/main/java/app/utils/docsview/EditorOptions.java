package app.utils.docsview;

import t3.utils.editor.EditorMode;

/**
 * How a document's JSON editor is made: its language and its control's SWT style.
 */
record EditorOptions(EditorMode getMode, int getStyle) {
}
