package app.utils.document;

import java.util.EnumSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

import t3.utils.gui.theming.Theme;

/**
 * Each base state has _SOURCE_SIDE and _TARGET_SIDE variants naming the pane an element is drawn
 * in; getOtherSideType maps between the two.
 */
public enum DiffState {
	IDENTICAL,
	SOURCE_ONLY,		// only present in source
	SOURCE_ONLY_SOURCE_SIDE,
	SOURCE_ONLY_TARGET_SIDE,
	TARGET_ONLY,		// only present in target
	TARGET_ONLY_SOURCE_SIDE,
	TARGET_ONLY_TARGET_SIDE,
	DIFFERING, 			// present in both source and target, but with differences
	DIFFERING_SOURCE_SIDE,
	DIFFERING_TARGET_SIDE,
	;

	private Color syncColour;

	public Color getSyncColour() {
		return syncColour;
	}

	/**
	 * Releases only the shared colours while the constants keep their references, so call
	 * initColours before rendering again.
	 */
	public static void dispose() {
		if (differingColour != null) {
			differingColour.dispose();
		}
		if (sourceOnlyColour != null) {
			sourceOnlyColour.dispose();
		}
		if (targetOnlyColour != null) {
			targetOnlyColour.dispose();
		}
	}

	public void setSyncColour(Color syncColour) {
		this.syncColour = syncColour;
	}

	public static Color differingColour = null;
	public static Color sourceOnlyColour = null;
	public static Color targetOnlyColour = null;

	/**
	 * Must run on the SWT UI thread, because Display.getCurrent() is null elsewhere and the next
	 * line would throw. IDENTICAL gets no colour, so its getSyncColour stays null.
	 */
	public static void initColours() {
		var display = Display.getCurrent();
		differingColour = Theme.getColor("dcs-differing-pair-background", display.getSystemColor(SWT.COLOR_YELLOW));
		sourceOnlyColour = Theme.getColor("dcs-no-target-match-background", display.getSystemColor(SWT.COLOR_GREEN));
		targetOnlyColour = Theme.getColor("dcs-no-source-match-background", display.getSystemColor(SWT.COLOR_RED));
		SOURCE_ONLY.setSyncColour(sourceOnlyColour);
		SOURCE_ONLY_SOURCE_SIDE.setSyncColour(sourceOnlyColour);
		SOURCE_ONLY_TARGET_SIDE.setSyncColour(sourceOnlyColour);
		TARGET_ONLY.setSyncColour(targetOnlyColour);
		TARGET_ONLY_SOURCE_SIDE.setSyncColour(targetOnlyColour);
		TARGET_ONLY_TARGET_SIDE.setSyncColour(targetOnlyColour);
		DIFFERING.setSyncColour(differingColour);
		DIFFERING_SOURCE_SIDE.setSyncColour(differingColour);
		DIFFERING_TARGET_SIDE.setSyncColour(differingColour);
	}

	/**
	 * If called on one of the DiffState instances used to render an element on one side when it doesn't exist on the other,
	 * then returns the companion instance used to render the same element on the other side.
	 *
	 * Otherwise returns the current element unchanged.
	 */
	public DiffState getOtherSideType() {
		// Base states and IDENTICAL fall through to return this.
		switch (this) {
			case SOURCE_ONLY_SOURCE_SIDE: return SOURCE_ONLY_TARGET_SIDE;
			case SOURCE_ONLY_TARGET_SIDE: return SOURCE_ONLY_SOURCE_SIDE;
			case TARGET_ONLY_SOURCE_SIDE: return TARGET_ONLY_TARGET_SIDE;
			case TARGET_ONLY_TARGET_SIDE: return TARGET_ONLY_SOURCE_SIDE;
			case DIFFERING_SOURCE_SIDE: return DIFFERING_TARGET_SIDE;
			case DIFFERING_TARGET_SIDE: return DIFFERING_SOURCE_SIDE;
		}
		return this;
	}

	public final static Set ONE_SIDE_ONLY = EnumSet.of(
		SOURCE_ONLY_SOURCE_SIDE,
		SOURCE_ONLY_TARGET_SIDE,
		TARGET_ONLY_SOURCE_SIDE,
		TARGET_ONLY_TARGET_SIDE
	);
	/**
	 * Subset of ONE_SIDE_ONLY for an element drawn on the side where it is absent.
	 */
	public final static Set ONE_SIDE_OTHER_SIDE_ONLY = EnumSet.of(
		  SOURCE_ONLY_TARGET_SIDE
		, TARGET_ONLY_SOURCE_SIDE
	);
	public final static Set IDENTICAL_OR_DIFFERING = EnumSet.of(
		IDENTICAL, DIFFERING, DIFFERING_SOURCE_SIDE, DIFFERING_TARGET_SIDE
	);
}
