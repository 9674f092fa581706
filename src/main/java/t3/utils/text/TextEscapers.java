package t3.utils.text;

import com.google.common.escape.Escaper;
import com.google.common.escape.Escapers;

/**
 * Escapers for text shown in widgets.
 */
public final class TextEscapers {

    /** Doubles '&amp;', which labels, buttons and menu items would otherwise take as a mnemonic. */
    public static final Escaper LABEL = Escapers.builder().addEscape('&', "&&").build();

    private TextEscapers() {
    }
}
