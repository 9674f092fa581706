/*
 * ANTLR parse-tree context for its rule, linked to parent and invoking state.
 */
package t3.utils.parse.tree;

import org.antlr.v4.runtime.ParserRuleContext;

public class ValueContext extends ParserRuleContext {
	public ValueContext(ParserRuleContext parent, int invokingState) {
		super(parent, invokingState);
	}
}
