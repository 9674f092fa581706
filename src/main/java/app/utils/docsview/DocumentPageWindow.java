/*
 * Tracks how many children of a document node show as one page, and which child is selected. The
 * starting page size comes from the preferences, where -1 means the node's full size; a zero or
 * negative result falls back to 100.
 */
package app.utils.docsview;

import com.google.common.base.Preconditions;

import app.utils.document.DocumentNode;
import t3.utils.preferences.store.AppPreferences;

public class DocumentPageWindow {
	
	private final DocumentNode source;

	private int pageSize;

	private DocumentNode selected;
	
	public DocumentPageWindow(DocumentNode source) {
		Preconditions.checkNotNull(source);
		this.source = source;
		
        int sz = AppPreferences.getInstance().getPageSize();
        if (sz == -1) {
            pageSize = source.getSize();
        } else {
            pageSize = sz;
        }
        
        if (pageSize <= 0) {
        	pageSize = 100; // default page size
        }
	}
	
	public void increasePageSize() {
		// Grows by the preference page size, or by one when that preference is zero or negative.
		pageSize = Math.max(pageSize + 1, pageSize + AppPreferences.getInstance().getPageSize());
	}
	
	public int getRemaining() {
		return Math.max(0, source.getSize() - getVisibleCount());
	}
	
	public DocumentNode getSource() {
		return source;
	}
	
	public int getVisibleCount() {
        final double percent = 1.3; // 30% more
        // Example: with page size 100 and 120 children, 130 > 120 so all 120 show. With 200
        // children only 100 show, and getRemaining gives 100.
        if (pageSize * percent > source.getSize()) {
            return source.getSize();
        } else {
            return pageSize;
        }
    }
	
	public DocumentNode getSelected() {
		return selected;
	}
	
	public void setSelected(DocumentNode selected) {
		this.selected = selected;
	}

}
