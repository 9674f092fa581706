/*
 * Maps true to INDETERMINATE and false to DETERMINATE; isIndeterminate reverses that mapping.
 */
package app.utils.docsview;

public enum ProgressState {

	DETERMINATE, INDETERMINATE;

	public static ProgressState of(boolean showIndeterminateProgress) {

		return showIndeterminateProgress ? INDETERMINATE : DETERMINATE;
	}

	public boolean isIndeterminate() {

		return this == INDETERMINATE;
	}
}
