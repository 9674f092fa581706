/*
 * Puts a find row above a SearchTarget: editing the text or toggling case reruns target.search,
 * stores the match count and selects the first match, while Enter, the buttons, F3 and the menu
 * step a wrapped index through the matches. count and index are the shared state, and every
 * refresh resets index to -1. Showing and hiding flip the GridData exclude flag and relayout the
 * parent, so the bar takes no space while hidden.
 */
package t3.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;

/**
 * Find bar over a view: the search text, the match count, previous/next and case sensitivity.
 * Hidden until shown; Escape hides it and F3 / Shift+F3 step through the matches.
 */
public class SearchBar extends Composite {

    private final SearchTarget target;
    private final Text text;
    private final Label matches;
    private final Button caseSensitive;
    /**
     * Direction Enter steps in, set by the last show call.
     */
    private boolean forward = true;
    /**
     * Number of matches of the last search; index is the 0-based current match, or -1 when none
     * has been selected since that search.
     */
    private int count;
    private int index = -1;

    public SearchBar(Composite parent, int style, SearchTarget target) {
        super(parent, style);
        this.target = target;
        // Six columns, one for each child: label, text, count, two buttons and the check box.
        setLayout(new GridLayout(6, false));
        new Label(this, SWT.NONE).setText("Find:");
        text = new Text(this, SWT.BORDER | SWT.SEARCH);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Each edit searches again and jumps to the first match.
        text.addModifyListener(e -> {
            refreshMatches();
            select(0);
        });
        text.addTraverseListener(e -> {
            if (e.detail == SWT.TRAVERSE_RETURN) {
                // doit=false keeps Enter and Escape from reaching the shell's default traversal.
                e.doit = false;
                if (forward) {
                    next();
                } else {
                    previous();
                }
            } else if (e.detail == SWT.TRAVERSE_ESCAPE) {
                e.doit = false;
                hide();
            }
        });
        matches = new Label(this, SWT.NONE);
        // A fixed width hint keeps a changing count such as "12 of 340" from shifting the other
        // controls.
        matches.setLayoutData(new GridData(90, SWT.DEFAULT));
        button("<", "Previous match (Shift+F3)", this::previous);
        button(">", "Next match (F3)", this::next);
        caseSensitive = new Button(this, SWT.CHECK);
        caseSensitive.setText("Match case");
        caseSensitive.addListener(SWT.Selection, e -> {
            refreshMatches();
            select(0);
        });
        setVisible(false);
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // Excluded from the parent's GridLayout until show, so the hidden bar takes no space.
        data.exclude = true;
        setLayoutData(data);
    }

    private void button(String label, String tip, Runnable action) {
        Button button = new Button(this, SWT.PUSH);
        button.setText(label);
        button.setToolTipText(tip);
        button.addListener(SWT.Selection, e -> action.run());
    }

    public void setMargins(int left, int right, int top, int bottom) {
        GridLayout layout = (GridLayout) getLayout();
        layout.marginLeft = left;
        layout.marginRight = right;
        layout.marginTop = top;
        layout.marginBottom = bottom;
    }

    /**
     * Opens the bar and searches again. Unless locked, an empty search starts from the
     * selection's text.
     */
    public void show(boolean forward, boolean locked) {
        this.forward = forward;
        if (!isVisible()) {
            setVisible(true);
            ((GridData) getLayoutData()).exclude = false;
            getParent().layout(true, true);
        }
        // Setting the text fires the modify listener, which searches and selects the first match;
        // otherwise only the count is refreshed and no match is selected.
        if (!locked && text.getText().isEmpty()) {
            text.setText(target.getSelectedAsText());
        } else {
            refreshMatches();
        }
    }

    public void hide() {
        setVisible(false);
        ((GridData) getLayoutData()).exclude = true;
        getParent().layout(true, true);
        // Highlighting is turned off only while the target's tree still exists.
        if (!target.isTreeDisposedState()) {
            target.setHighlightingEnabled(false);
        }
    }

    public void focusSearch() {
        text.setFocus();
        text.selectAll();
    }

    /** Searches the target again and shows the number of matches. */
    public void refreshMatches() {
        if (isDisposed() || target.isTreeDisposedState()) {
            return;
        }
        // An empty text skips the search and gives 0; whole-word matching is never asked for here.
        count = getSearchText().isEmpty() ? 0 : target.search(getSearchText(), isCaseSensitive(), false);
        index = -1;
        showCount();
    }

    public void next() {
        select(index + 1);
    }

    public void previous() {
        select(index - 1);
    }

    private void select(int position) {
        if (count == 0) {
            return;
        }
        // Wraps both ways: with count 5, position -1 gives (-1 % 5 + 5) % 5 = 4 and position 5
        // gives 0.
        int wrapped = (position % count + count) % count;
        // False means the target's results are stale, so search again and retry, clamped to the
        // new last match: wrapped 4 with a new count of 3 selects 2.
        if (!target.selectSearchResult(wrapped)) {
            refreshMatches();
            if (count == 0 || !target.selectSearchResult(wrapped = Math.min(wrapped, count - 1))) {
                return;
            }
        }
        index = wrapped;
        showCount();
    }

    private void showCount() {
        // Empty text shows nothing, no hits "No matches", before any step "N matches", after one
        // "i of N" with i counted from 1.
        matches.setText(count == 0 ? (getSearchText().isEmpty() ? "" : "No matches")
                : index < 0 ? count + " matches" : (index + 1) + " of " + count);
    }

    public String getSearchText() {
        return text.getText();
    }

    public boolean isCaseSensitive() {
        return caseSensitive.getSelection();
    }

    public boolean isSearchVisible() {
        return !isDisposed() && isVisible();
    }

    /** Visible with a search text. */
    public boolean isActive() {
        return isSearchVisible() && !getSearchText().isEmpty();
    }

    /** Escape hides the open bar; F3 and Shift+F3 go to the next and previous match. */
    public boolean handleKeyPressed(int keyCode, int stateMask) {
        // Returning true tells the caller the key was consumed; F3 without search text is left to
        // others.
        if (keyCode == SWT.F3 && isActive()) {
            if ((stateMask & SWT.SHIFT) != 0) {
                previous();
            } else {
                next();
            }
            return true;
        }
        return false;
    }

    public boolean handleTraverse(int keyCode, int stateMask) {
        // Escape is consumed only when the bar is open.
        if (keyCode == SWT.ESC && isSearchVisible()) {
            hide();
            return true;
        }
        return false;
    }

    public void addMenuItems(Menu menu) {
        // Find opens the bar through the target, forward and unlocked; the next and previous items
        // take isActive as it is when the menu is built.
        item(menu, "&Find...\tCtrl+F", () -> target.showSearch(true, false), true);
        item(menu, "Find &Next\tF3", this::next, isActive());
        item(menu, "Find &Previous\tShift+F3", this::previous, isActive());
    }

    private static void item(Menu menu, String label, Runnable action, boolean enabled) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(label);
        item.setEnabled(enabled);
        item.addListener(SWT.Selection, e -> action.run());
    }
}
