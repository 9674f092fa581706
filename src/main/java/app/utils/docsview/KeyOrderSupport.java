package app.utils.docsview;

/**
 * A view whose keys can be shown in natural or alphabetical order.
 */
interface KeyOrderSupport {

    void setKeyOrder(SortOrder keyOrder);

    void applyKeyOrder(SortOrder keyOrder);

    SortOrder getKeyOrder();

    boolean isDefaultKeyOrder();
}
