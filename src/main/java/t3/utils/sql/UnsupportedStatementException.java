package t3.utils.sql;

import org.antlr.v4.runtime.ParserRuleContext;

import t3.utils.error.TranslationException;

/** A statement kind that is not translated, named by its label, e.g. "INSERT/REPLACE". */
public class UnsupportedStatementException extends TranslationException {
    public UnsupportedStatementException(BaseTranslator translator, ParserRuleContext ctx, String statement) {
        super(translator.sourceText, ctx, statement + " statements are not supported");
    }
}
