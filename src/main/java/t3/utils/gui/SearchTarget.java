package t3.utils.gui;

import org.eclipse.swt.widgets.Menu;

/**
 * A view that a {@link SearchBar} searches: it finds, marks and selects the matches.
 */
public interface SearchTarget {

    void showSearch(boolean forward, boolean locked);

    /** Marks the matches of the text and returns their number. */
    int search(String text, boolean caseSensitive, boolean wholeWord);

    void updateSearchBar();

    /** Selects the match at this index; false when the results no longer match the text. */
    boolean selectSearchResult(int index);

    void nextSearchMatch();

    void previousSearchMatch();

    boolean isSearchActive();

    /** The selection as text, to start a search with. */
    String getSelectedAsText();

    void addSearchMenuItems(Menu contextMenu);

    void setHighlightingEnabled(boolean enabled);

    boolean isTreeDisposedState();

    void refreshAfterSearch(boolean force);

    boolean isSearchVisibleState();
}
