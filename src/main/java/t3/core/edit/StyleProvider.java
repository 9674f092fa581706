package t3.core.edit;

import org.eclipse.swt.graphics.Color;

/**
 * The background colour of an element of a view; null for the default.
 */
@FunctionalInterface
public interface StyleProvider {

    Color getBackground(Object element);
}
