/*
 * Single-method interface that returns an SWT Color when asked, so a lambda can implement it.
 */
package app.utils.document;

import org.eclipse.swt.graphics.Color;

@FunctionalInterface
public interface ColorProvider {
	Color getColor();
}
