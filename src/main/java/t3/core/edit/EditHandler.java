package t3.core.edit;

/**
 * Decides which elements of a view may be edited in place.
 */
@FunctionalInterface
public interface EditHandler {

    boolean canEdit(Object element);
}
