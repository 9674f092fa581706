/*
 * Supplies the text, colours, tooltips and styled text that a JFace viewer shows for document
 * elements. Document nodes are rendered through the supplied value formatter and cut to a fixed
 * length, and a document model shows its document count. When colours are enabled, the foreground
 * comes from the per-type colour settings and can be overridden by a ColorProvider attribute found
 * from the node upward. getStyledText builds on getText and highlights marked nodes, keeping one
 * compiled search pattern in fields between calls.
 */
package app.utils.docsview;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

import app.utils.document.ColorProvider;
import app.utils.document.DocumentModel;
import app.utils.document.DocumentNode;
import app.utils.document.FieldType;

public class DocumentLabelProvider extends ColumnLabelProvider
    implements DelegatingStyledCellLabelProvider.IStyledLabelProvider {

    /**
     * Length limit, 0x100 = 256, passed to truncate for every node label before it is shown or
     * searched.
     */
    private static final int MAX_TEXT_LENGTH = 0x100;
    /**
     * When false, getForeground ignores type colours and ColorProvider attributes and returns the
     * inherited colour.
     */
    protected boolean showColors;
    /**
     * Produces both the node labels and the ObjectId tooltips, so changing it changes both the
     * labels and the highlight offsets computed from them.
     */
    protected t3.utils.NodeVisitor valueFormatter;

    /**
     * Pattern compiled from a node comment; reused while lastSearch and lastCaseSensitive still
     * match the node being rendered.
     */
    private Pattern searchPattern;
    private boolean lastCaseSensitive;
    private String lastSearch;

    protected Display display;

    /**
     * One styler is shared by every highlighted range and every whole-label highlight.
     */
    private final t3.utils.gui.HighlightStyler matchStyler;

    public DocumentLabelProvider(boolean showColors, t3.utils.NodeVisitor valueFormatter) {
        this.showColors = showColors;
        this.valueFormatter = valueFormatter;
        matchStyler = new t3.utils.gui.HighlightStyler(null, t3.utils.gui.ColorPalette.getHighlightForeground(), t3.utils.gui.ColorPalette.getHighlightBackground());
    }

    @Override
    public Color getForeground(Object element) {
        if (!(element instanceof DocumentNode)) {
            return super.getForeground(element);
        }

        DocumentNode node = (DocumentNode) element;
        // Starting from the inherited colour lets a null type colour or a missing attribute fall
        // back to it.
        Color foreground = super.getForeground(element);

        if (showColors) {

            Color colour = typeColor(node.getType());
            if (colour != null) {
                foreground = colour;
            }
            // A ColorProvider attribute located by findAttributeUpwards replaces the type colour;
            // when none is found, the type colour, or the inherited one, is returned.
            return node.findAttributeUpwards(ColorProvider.class).map(ColorProvider::getColor).orElse(foreground);
        }

        return foreground;
    }

    @Override
    public Color getBackground(Object element) {
        return super.getBackground(element);
    }

    @Override
    public String getText(Object element) {
        if (element == null) {
            return "";
        } else if (element instanceof DocumentNode) {
            String text = valueFormatter.format(((DocumentNode) element));

            return t3.utils.IdValidator.truncate(text, MAX_TEXT_LENGTH);
        } else if (element instanceof DocumentModel) {
            // For example, a model whose size is 3 is shown as "3 documents".
            return ((DocumentModel) element).size() + " documents";
        } else if (element instanceof String) {
            return (String) element;
        }

        // Any other element type gets an empty label rather than its toString() text.
        return "";
    }

    @Override
    public String getToolTipText(Object element) {
        if (!(element instanceof DocumentNode)) {
            return super.getToolTipText(element);
        }
        DocumentNode node = (DocumentNode) element;
        // Only ObjectId nodes get a custom tooltip, built from the raw value rather than the
        // formatted label.
        if (node.getType() == FieldType.OBJECT_ID) {
            return valueFormatter.describeValue(node.getValue());
        }
        return super.getToolTipText(element);
    }

    /**
     * Looks up the configured colour for a field type; a null type yields null, so getForeground
     * keeps its earlier colour.
     */
    private Color typeColor(FieldType type) {
        if (type == null) {
            return null;
        }

        return t3.utils.gui.ColorPalette
            .getColor(
                t3.utils.settings.colors.ColorSettings.getInstance().getFieldTypeColors().colorFor(type).getRGB());
    }

    /**
     * Page windows are styled through their source node. Marked complex nodes are highlighted
     * whole. Marked simple nodes highlight matches of the node's comment taken literally, which
     * is case-insensitive unless the node is selected.
     */
    @Override
    public StyledString getStyledText(Object element) {
        DocumentNode node = null;

        if (element instanceof DocumentPageWindow) {
            node = ((DocumentPageWindow) element).getSource();
        } else if (element instanceof DocumentNode) {
            node = (DocumentNode) element;
        }

        StyledString text = new StyledString();

        // Without a node there is nothing to mark, so the label is appended unstyled.
        if (node == null) {
            text.append(getText(element));
        } else {

            if (node.getMarked()) {
                if (node.isComplex()) {
                    // Complex nodes are highlighted over their entire label, whatever their
                    // comment holds.
                    text.append(getText(element), matchStyler);
                } else {

                    text.append(getText(element));
                    // The comment is the search text; it is quoted below, so regex characters in
                    // it match only themselves.
                    String toMark = node.getComment();
                    String value = getText(element);

                    // the compiled pattern is cached until the search text or its case setting changes
                    if (searchPattern == null) {

                        int flags = 0;
                        // A selected node matches case-sensitively, and an unselected one ignores
                        // case.
                        if (!node.getSelected()) {
                            flags |= Pattern.CASE_INSENSITIVE;
                        }
                        // lastCaseSensitive and lastSearch record what the cached pattern was built from.
                        lastCaseSensitive = node.getSelected();
                        lastSearch = toMark;
                        searchPattern = Pattern.compile(Pattern.quote(toMark), flags);

                    } else if (node.getSelected() != lastCaseSensitive || !toMark.equals(lastSearch)) {
                        // Recompiles only when the selection state or the comment differs from the
                        // cached one; for example, comment "ab" first unselected and then selected
                        // is compiled again without CASE_INSENSITIVE.
                        int flags = 0;
                        if (!node.getSelected()) {
                            flags |= Pattern.CASE_INSENSITIVE;
                        }
                        lastCaseSensitive = node.getSelected();
                        lastSearch = toMark;
                        searchPattern = Pattern.compile(Pattern.quote(toMark), flags);
                    }

                    // Matching runs on the same formatted, truncated text that was appended, so
                    // the match offsets line up with the StyledString.
                    Matcher matcher = searchPattern.matcher(value);

                    List<Integer> index = new ArrayList<Integer>();

                    // find resumes after each previous match, so the collected offsets never
                    // overlap.
                    while (matcher.find()) {
                        index.add(matcher.start());
                    }
                    for (int i : index) {
                        // Each range spans the comment's length; for example, comment "id" in the
                        // label "grid id" styles two characters at offsets 2 and 5.
                        text.setStyle(i, toMark.length(), matchStyler);
                    }
                }
            } else {
                text.append(getText(element));
            }

        }

        return text;
    }

}
