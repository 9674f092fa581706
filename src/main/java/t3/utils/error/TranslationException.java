package t3.utils.error;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;

/**
 * A statement that could not be translated. The message names the position of the token, or
 * else of the context, in the source text.
 */
public class TranslationException extends RuntimeException {
    private final String sql;
    private final Token token;
    private ParserRuleContext context;

    public TranslationException(String sql, ParserRuleContext context, String message) {
        this(sql, context, null, message, null);
    }

    public TranslationException(String sql, ParserRuleContext context, Token token, String message, Throwable cause) {
        super(message, cause);
        this.sql = sql;
        this.context = context;
        this.token = token;
    }

    public void setContext(ParserRuleContext context) {
        this.context = context;
    }

    public String getSql() {
        return sql;
    }

    @Override
    public String getMessage() {
        Token at = token != null ? token : context != null ? context.getStart() : null;
        if (at == null) {
            return super.getMessage();
        }
        return super.getMessage() + " (line " + at.getLine() + ", column " + (at.getCharPositionInLine() + 1) + ")";
    }
}
