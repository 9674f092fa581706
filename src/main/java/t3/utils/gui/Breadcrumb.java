package t3.utils.gui;

/**
 * A step of the path a {@link PathToolbar} shows, with what choosing it opens (null for nothing).
 */
public interface Breadcrumb {

    String getText();

    Object getTarget();
}
