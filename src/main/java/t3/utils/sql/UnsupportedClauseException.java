package t3.utils.sql;

import org.antlr.v4.runtime.ParserRuleContext;

import t3.utils.error.TranslationException;

/** A clause that is not translated, or one that is missing; the message says which. */
public class UnsupportedClauseException extends TranslationException {
    public UnsupportedClauseException(BaseTranslator translator, ParserRuleContext ctx, String message) {
        super(translator.sourceText, ctx, message);
    }
}
