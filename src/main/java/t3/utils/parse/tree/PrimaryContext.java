package t3.utils.parse.tree;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * A rule with labelled alternatives: each alternative's context replaces this one and copies
 * its state through copyFrom.
 */
public class PrimaryContext extends ParserRuleContext {
	public PrimaryContext() {
	}

	public PrimaryContext(ParserRuleContext parent, int invokingState) {
		super(parent, invokingState);
	}
}
