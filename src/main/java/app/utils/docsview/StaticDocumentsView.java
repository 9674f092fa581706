/*
 * A documents panel over a fixed list of documents rather than a live collection query. setItems
 * wraps the list in a DocumentQuery starting at offset 0 and passes it to applyQuery. applyQuery
 * clears the selection and filter, lets the base view render the list, expands a lone document and
 * moves focus to a control set beforehand. The toolbar gains a last-page button and a search item
 * whose states follow navigation and feature flags. The context menu offers copy and export items,
 * while the listener callbacks are left empty.
 */
package app.utils.docsview;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.eldanex.gui.DataManager;
import app.eldanex.gui.ExportTask;
import app.eldanex.gui.TaskRunner;
import t3.utils.DocumentQuery;
import t3.utils.keys.KeyBindings;
import t3.utils.actions.MenuActionId;
import t3.utils.columns.ColumnOptions;
import t3.utils.settings.view.ViewType;
import t3.text.TextUtils;
import app.utils.document.DocumentNode;
import t3.utils.export.sources.ItemsSource;
import t3.utils.export.sources.SelectedDocumentsSource;
import t3.utils.export.ui.wizard.ExportWizard;
import t3.utils.export.ui.wizard.options.ExportFormat;
import t3.utils.export.ui.wizard.options.ExportOptions;
import t3.utils.export.ui.wizard.options.ExportOptionsFactory;
import t3.utils.gui.TextMenuItem;
import t3.utils.gui.icons.IconType;
import t3.utils.gui.icons.ImageLoader;
import t3.utils.gui.wizard.AppWizardDialog;
import t3.utils.preferences.store.AppPreferences;
import t3.utils.state.State;
import t3.utils.text.TextRenderer;
import t3.utils.view.ViewContext;

public class StaticDocumentsView extends DocumentsViewBase implements DocumentsViewListener {

	/**
	 * One-shot focus target: applyQuery focuses it once and then resets it to null.
	 */
	protected Control focusControl = null;
	/**
	 * The documents last passed to setItems; export offers them as the full item set.
	 */
	protected List items = new ArrayList();
	/**
	 * Passed to addExportItem whenever the context menu is built; create sets it to true.
	 */
	protected boolean copyEnabled = false;
	/**
	 * Query text set through setQuery and passed to both export sources; empty by default.
	 */
	private String query = "";
	private ToolItem lastPageItem;
	private ToolItem searchItem;

	private static final String VIEW_NAME = "StaticDocumentsView";

	public void setCopyEnabled(boolean enabled){
		copyEnabled = enabled;
	}

	public void setQuery(String query){
		this.query=query;
	}

	public StaticDocumentsView(Composite parent,
			  ViewMode viewMode,
			  ViewContext context,
			  ViewType displayMode,
			  int pageSize){

		super(parent, SWT.NONE, context);

		// The label source is the context's value resolver, which create supplies as a new
		// TextRenderer.
		labelSource = context.getValueResolver();
		this.pageSize = pageSize;
		this.setLayout(t3.utils.swt.GridLayoutBuilder.create().build());
		registerView(this);

		this.createSearchToolbar();

		this.resultsView = new DocumentsPanel(this, viewMode, this, viewOptions);
		resultsView.setLayoutData (t3.utils.swt.GridDataBuilder.create().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true,true).build());
		resultsView.configure(false, false, false, displayMode, ColumnOptions.create().build());

		resultsView.setColumns(columns);

		addFocusListeners(this);

		// Refresh listeners are added only for display modes other than the tree view.
		if (displayMode!=ViewType.TREE_VIEW) {

			addRefreshListeners(this);
		}

		this.setViewMode(displayMode);
		this.updateView();
		addKeyListeners(this);
	}

	/**
	 * A view of the documents (document roots or maps) in a tree, a page at a time, with the copy
	 * and export items; not on a collection, so not editable.
	 */
	public static StaticDocumentsView create(Composite parent, List documents){

		// The first three ViewContext arguments are null, and the page size comes from the user
		// preferences.
		StaticDocumentsView view = new StaticDocumentsView(parent, ViewMode.DEFAULT, new ViewContext(null, null, null, new TextRenderer()),
				ViewType.TREE_VIEW, AppPreferences.getInstance().getPageSize());
		view.setCopyEnabled(true);
		view.setItems(documents);
		return view;
	}

	@Override
	protected void createToolbarItems(){

		super.createToolbarItems();

		this.toolBarItems.add(t3.utils.swt.LayoutHelper.createSpacer(toolBar, 4));

		this.lastPageItem=new ToolItem(toolBar, SWT.PUSH);
		lastPageItem.setImage(ImageLoader.load(IconType.LastPage));

		lastPageItem.setToolTipText("Skip to last page");
		lastPageItem.addSelectionListener(new LastPageListener(this));
		// Disabled at creation; setNavigationEnabled and updateToolbarState enable it once
		// navigation is not blocked.
		lastPageItem.setEnabled(false);
	}

	@Override
	public void setNavigationEnabled(boolean enabled){

		super.setNavigationEnabled(enabled);

		if (!t3.utils.swt.LayoutHelper.isDisposed(lastPageItem)){

			// Here both the requested flag and the blocked state count, whereas updateToolbarState
			// looks only at the blocked state.
			lastPageItem.setEnabled(enabled && !isNavigationBlocked());
		}
	}

	protected void createSearchToolbar(){

		// The composite gets a two-column grid and a width hint of 8, and the search item sits on
		// a ToolBar of its own inside it.
		this.toolBarComposite.setLayout(t3.utils.swt.LayoutHelper.gridLayout(2));
		t3.utils.swt.LayoutHelper.applyLayoutData(this.toolBarComposite, t3.utils.swt.GridDataBuilder.createDefault().hint(8, SWT.DEFAULT).align(SWT.FILL, SWT.CENTER).grab(false, false).build());

		ToolBar toolBar = (ToolBar) t3.utils.swt.ControlFactory.TOOL_BAR.create(toolBarComposite);
		toolBar.setLayoutData ( t3.utils.swt.GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(false, false).build());

		this.searchItem = addSearchItem(toolBar);
	}

	public void setItemsWithDuration(List items, Duration duration){
		this.items=items;

		DocumentQuery query = new DocumentQuery();

		// A null duration falls back to defaultDuration; setItems always takes this path.
		if (duration==null){
			duration = defaultDuration;
		}

		query.setDuration(duration);
		// The query covers the list from offset 0, the items are handed in directly, and
		// applyQuery is asked to set the page size.
		query.setOffset(0);
		query.setLimit(0);

		query.getItems().setItems(items);

		this.applyQuery(query, true);
	}

	public void setItems(List items){

		setItemsWithDuration(items, null);
	}

	@Override
	protected void populateContextMenu(Menu parent, ContextMenuInfo menuInfo) {

		// itemAdded records whether the menu holds any item so far and is passed to each
		// addSeparator call and to addExportItem.
		boolean itemAdded = DocumentMenuBuilder.populateContextMenu(this, parent, menuInfo, false);

		// Single and multiple selections get differently labelled copy items bound to the same
		// action id; with no document selected, neither appears.
		if (menuInfo.isSingleDocumentSelected()){

			DocumentMenuBuilder.addSeparator(parent, itemAdded);
			itemAdded=true;

			MenuItem copy = new TextMenuItem(parent, SWT.PUSH);
			copy.setText("Copy Document");
			KeyBindings.bind(copy, MenuActionId.MAIN_MENU_EDIT_COPY_DOCUMENT);
			copy.setImage(copyImage);
			copy.addSelectionListener(new CopyDocumentListener(this));
		} else if (menuInfo.isMultipleDocumentsSelected()){

			DocumentMenuBuilder.addSeparator(parent, itemAdded);
			itemAdded=true;

			MenuItem copyMultiple = new TextMenuItem(parent, SWT.PUSH);
			copyMultiple.setText("Copy Selected Documents");
			KeyBindings.bind(copyMultiple, MenuActionId.MAIN_MENU_EDIT_COPY_DOCUMENT);
			copyMultiple.setImage(copyImage);
			copyMultiple.addSelectionListener(new CopySelectedDocumentsListener(this));
		}

		if (this.resultsView.hasTextSelection()){

			// The text-copy item needs both a text selection in the results view and non-empty
			// query editor text, and it is enabled only when that selection can be copied.
			if (!TextUtils.isEmpty(this.getQueryEditor().getText())){

				DocumentMenuBuilder.addSeparator(parent, itemAdded);
				itemAdded=true;

				MenuItem copyText = new TextMenuItem(parent, SWT.PUSH);
				copyText.setText("&Copy Text Selection");
				KeyBindings.bind(copyText, MenuActionId.CODE_EDITORS_COPY);
				copyText.setImage(copyTextImage);
				copyText.addSelectionListener(new CopyTextSelectionListener(this));
				copyText.setEnabled(resultsView.getTextSelection().getSelection().canCopy());
			}
		}

		DocumentMenuBuilder.addExportItem(parent, this, copyEnabled, itemAdded);
	}

	@Override
	public void exportDocuments(){

		ExportOptions options = ExportOptionsFactory.create();
		// The wizard is offered two sources, the documents selected in the results view and the
		// whole items list, each tagged with the query text, database and collection.
		options.documentSource = new SelectedDocumentsSource(this.resultsView.getSelectedDocuments(), this.query, database, collection);
		options.itemsSource = new ItemsSource("", items, null, this.query, database, collection);

		ExportWizard exportWizard = new ExportWizard(options);
		AppWizardDialog dialog = new AppWizardDialog(this.getShell(), exportWizard);

		// Only an OK result submits an ExportTask, with the items and format chosen in the wizard;
		// cancelling exports nothing.
		if (dialog.open()==Window.OK){

			DataManager eldanex = DataManager.getInstance();

			List selectedItems = exportWizard.getSelectedItems();
			ExportFormat exportFormat = exportWizard.getOutputOptions();

			TaskRunner.submit(new ExportTask(eldanex,selectedItems,exportFormat, "T3WizardDialog",eldanex.getSettings().getName()));
		}
	}

	public void setFocusControl(Control control){

		this.focusControl=control;
	}

	@Override
	public void applyQuery(DocumentQuery query, boolean setPageSize){

		this.setSelectedNode((NodeSelection)null);
		// Clear any filter carried by the query
		query.setFilter(null);
		super.applyQuery(query, setPageSize);

		// When the query holds exactly one item it is shown expanded, so create with a single
		// document opens it straight away.
		if (query.getItems().size()==1){

			Object firstItem = query.getItems().getFirst();
			resultsView.getTreeView().getViewer().setExpandedState(firstItem, true);
		}

		// The pending focus control gets focus only while it is not disposed, and it is then
		// cleared so that later queries leave focus alone.
		if (this.focusControl!=null && !this.focusControl.isDisposed()){

			this.focusControl.setFocus();
			this.focusControl = null;
		}
	}

	/**
	 * These setters and the callbacks below have empty bodies, so saving, loading, paging, search,
	 * sort and the other events change nothing in this view.
	 */
	public void setSaving(boolean saving){}

	public void setLoading(boolean loading){}

	public void onRefresh(RefreshEvent event){

	}

	public void onFieldEdited(DocumentNode node, String previousValue){

	}

	public void onExpandAll(){

	}

	public void onCollapseAll(){

	}

	public void onFirstPage(){

	}

	public void onLastPage(){

	}

	public void onPreviousPage(){

	}

	public void onNextPage(){

	}

	public void onSearch(){

	}

	public void onClearSearch(){

	}

	public void onSort(){

	}

	public void onFilter(){

	}

	public void onRefreshAll(){

	}

	public void onResize(int width, int height){

	}

	public void onSelectionChanged(){

	}

	public void onRowClick(){

	}

	public void onRowDoubleClick(){

	}

	@Override
	public void updateToolbarState(){

		super.updateToolbarState();

		if (!t3.utils.swt.LayoutHelper.isDisposed(lastPageItem)){

			lastPageItem.setEnabled(!this.isNavigationBlocked());
		}

		if (!t3.utils.swt.LayoutHelper.isDisposed(searchItem)){

			// The search item follows the TREE_VIEW_SEARCH feature in tree mode and
			// TABLE_VIEW_SEARCH in table mode; any other mode enables it unconditionally.
			if (this.resultsView.isTreeMode()){

				searchItem.setEnabled(t3.utils.AppInfo.hasFeature(t3.utils.AppFeature.TREE_VIEW_SEARCH));
			} else if (this.resultsView.isTableMode()){

				searchItem.setEnabled(t3.utils.AppInfo.hasFeature(t3.utils.AppFeature.TABLE_VIEW_SEARCH));
			} else {

				searchItem.setEnabled(true);
			}
		}
	}

	@Override
	public final State createNodeAdapter(){

		// Each call returns a new StaticDocumentsState bound to this view, and because the method
		// is final, subclasses cannot replace it.
		return new StaticDocumentsState(this);
	}
}
