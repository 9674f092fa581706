/*
 * Base for the parse-tree visitors. It keeps the SQL text and recovers the source slice of any
 * rule context. Error nodes, unsupported nodes and exceptions thrown during translation are all
 * turned into TranslationException.
 */
package t3.utils.sql;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;

import t3.utils.error.TranslationException;
import t3.utils.sql.parser.SqlBaseVisitor;
import t3.utils.sql.parser.SqlParser.UnsupportedContext;

public class BaseTranslator extends SqlBaseVisitor {
    protected final String sourceText;

    public BaseTranslator(String sql) {
        sourceText = sql;
    }

    public String textOf(ParserRuleContext ctx) {
        // A missing start token counts from 0, and a missing stop token runs to the last
        // character. For example, a context covering "a" in "SELECT a FROM t" has start 7 and stop
        // 7, which gives substring(7, 8).
        int start = 0;
        if (ctx.getStart() != null) {
            start = ctx.getStart().getStartIndex();
        }

        int end = sourceText.length() - 1;
        if (ctx.getStop() != null) {
            end = ctx.getStop().getStopIndex();
        }

        // If start lies past end, the whole source is returned instead of an empty or invalid
        // slice.
        if (start <= end) {
            return sourceText.substring(start, end + 1);
        } else {
            return sourceText;
        }
    }

    @Override
    public Object visitErrorNode(ErrorNode errorNode) {
        throw new TranslationException(sourceText, null, "Unexpected token " + errorNode.getText());
    }

    @Override
    public Object visitUnsupported(UnsupportedContext ctx) {
        throw new TranslationException(sourceText, ctx, "Unexpected token: " + textOf(ctx));
    }

    protected TranslationException wrapError(ParserRuleContext ctx, Throwable e) {
        // An existing TranslationException has its context replaced, so when nested methods each
        // wrap it, the outermost caller's context is the one kept.
        if (e instanceof TranslationException) {
            TranslationException te = (TranslationException) e;
            te.setContext(ctx);
            return te;
        } else {
            TranslationException wrapper = new TranslationException(sourceText, ctx, null, e.getMessage(), e);
            // Copying the stack trace makes the wrapper point at the original throw site. The
            // exception is only returned here; callers must throw it.
            wrapper.setStackTrace(e.getStackTrace());
            return wrapper;
        }
    }
}
