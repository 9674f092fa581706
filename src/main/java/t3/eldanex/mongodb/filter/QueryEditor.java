package t3.eldanex.mongodb.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import app.utils.document.DocumentModel;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import app.utils.document.FieldType;
import t3.utils.settings.AppSettings;
import t3.utils.state.Options;
import t3.utils.state.State;
import t3.utils.state.StateManager;
import t3.utils.state.Stateful;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.text.TextRenderer;

/**
 * The visual query builder of a collection's documents: rows of criteria on fields, which all
 * together make the filter that the view runs. "From Query" turns the view's filter back into
 * rows. The rows are saved with the view's key and come back when a view with that key opens.
 */
public class QueryEditor extends Composite implements RuleContainer, Stateful {

    private static final int MAX_HEIGHT = 240;

    private final String view;
    private final Consumer<String> runner;
    private final Supplier<Document> filter;
    private final Supplier<DocumentModel> documents;
    private final Label preview;
    private final ScrolledComposite scroller;
    Composite rows;
    final List<FieldRuleEditor> rules = new ArrayList<>();
    /** The rule being dragged, until the drag ends. */
    FieldRuleEditor dragged;

    /**
     * The builder saved for the view, or a new one: its filter runs through the runner, the
     * filter supplier gives the view's filter, the documents supplier the documents whose field
     * names the rows offer.
     */
    public static QueryEditor open(Composite parent, String view, Consumer<String> runner, Supplier<Document> filter,
            Supplier<DocumentModel> documents) {
        Options options = new Options("parent", parent, "view", view, "runner", runner, "filter", filter, "documents", documents);
        for (State state : (List<State>) StateManager.getInstance().findStatesByType(QueryEditorState.TYPE)) {
            if (view.equals(state.getValue("view"))) {
                QueryEditor editor = (QueryEditor) Stateful.instantiate(QueryEditor.class, state, options);
                if (editor != null) {
                    return editor;
                }
            }
        }
        QueryEditor editor = new QueryEditor(options);
        editor.init();
        return editor;
    }

    QueryEditor(Options options) {
        super((Composite) options.getOption("parent"), SWT.NONE);
        view = (String) options.getOption("view");
        runner = (Consumer<String>) options.getOption("runner");
        filter = (Supplier<Document>) options.getOption("filter");
        documents = (Supplier<DocumentModel>) options.getOption("documents");
        setLayout(GridLayoutBuilder.create().columns(6).margins(5, 0).build());
        setLayoutData(GridDataBuilder.create().grab(true, false).build());
        new Label(this, SWT.NONE).setText("Query Builder:");
        button("Add Criterion", "Add a criterion on a field", () -> {
            FieldRuleEditor rule = FieldRuleEditor.create(rows, this);
            add(rule, null);
            rule.focusValue();
        });
        button("From Query", "Turn the filter that the view ran last into criteria", () -> load(filter.get()));
        button("Clear", "Remove all criteria", this::clear);
        button("Run", "Find the documents that match the criteria (Enter)", this::runQuery);
        preview = new Label(this, SWT.NONE);
        preview.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        scroller = new ScrolledComposite(this, SWT.V_SCROLL);
        scroller.setLayoutData(GridDataBuilder.create().grab(true, false).span(6, 1).build());
        scroller.setExpandHorizontal(true);
        scroller.setExpandVertical(true);
        rows = new Composite(scroller, SWT.NONE);
        rows.setLayout(GridLayoutBuilder.create().margins(0, 0).build());
        scroller.setContent(rows);
        relayout();
        fieldChanged();
    }

    private void button(String text, String toolTip, Runnable action) {
        Button button = new Button(this, SWT.PUSH);
        button.setText(text);
        button.setToolTipText(toolTip);
        button.addListener(SWT.Selection, e -> action.run());
    }

    /** Adds the rule under the one given, or last; it takes the rules dropped on it. */
    void add(FieldRuleEditor rule, FieldRuleEditor after) {
        rule.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        DropTarget target = new DropTarget(rule, DND.DROP_MOVE);
        target.setTransfer(TextTransfer.getInstance());
        target.addDropListener(new DropTargetAdapter() {
            @Override
            public void drop(DropTargetEvent event) {
                move(dragged, rule);
            }
        });
        if (after == null) {
            rules.add(rule);
        } else {
            rule.moveBelow(after);
            rules.add(rules.indexOf(after) + 1, rule);
        }
        changed();
    }

    void duplicate(FieldRuleEditor rule) {
        add((FieldRuleEditor) Stateful.instantiate(FieldRuleEditor.class, rule.getSavedState().copy(),
                new Options("parent", rows, "container", this)), rule);
    }

    void remove(FieldRuleEditor rule) {
        rules.remove(rule);
        rule.valueEditor.release();
        rule.removeState();
        rule.dispose();
        changed();
    }

    /** Puts the rule in the place of the target. */
    void move(FieldRuleEditor rule, FieldRuleEditor target) {
        if (rule == null || rule == target) {
            return;
        }
        int to = rules.indexOf(target);
        if (rules.indexOf(rule) < to) {
            rule.moveBelow(target);
        } else {
            rule.moveAbove(target);
        }
        rules.remove(rule);
        rules.add(to, rule);
        changed();
    }

    void clear() {
        new ArrayList<>(rules).forEach(this::remove);
    }

    /** Replaces the rules with the criteria of the filter; those of an $and each become rules. */
    public void load(Document query) {
        clear();
        addCriteria(query);
    }

    private void addCriteria(Document query) {
        query.forEach((name, value) -> {
            if (name.equals("$and") && value instanceof List<?> parts) {
                parts.forEach(part -> addCriteria((Document) part));
            } else if (value instanceof List) {
                // a list is matched as it is written
                add(FieldRuleEditor.create(rows, this, new FieldCondition(new DocumentNode(name, FieldType.STRING,
                        new TextRenderer().formatValue(value)), CriterionOperator.CUSTOM)), null);
            } else {
                add(FieldRuleEditor.create(rows, this, FieldRuleEditor.fromQuery(name, value, null)), null);
            }
        });
    }

    private void changed() {
        relayout();
        captureState();
        fieldChanged();
    }

    /** The rows take the height they need, up to MAX_HEIGHT, and scroll beyond it. */
    void relayout() {
        int height = rows.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
        scroller.setMinHeight(height);
        ((GridData) scroller.getLayoutData()).heightHint = Math.min(height, MAX_HEIGHT);
        ((GridData) scroller.getLayoutData()).exclude = rules.isEmpty();
        scroller.setVisible(!rules.isEmpty());
        getParent().layout(true, true);
    }

    /** Shows the filter of the rules, and each rule's part on it. */
    void fieldChanged() {
        preview.setText(toQueryString());
        preview.setToolTipText(preview.getText());
        rules.forEach(RuleRowBase::flushCaption);
    }

    /**
     * The filter of the valid rules in shell syntax; joined by $and when two are on the same field.
     */
    public String toQueryString() {
        List<FieldRuleEditor> valid = rules.stream().filter(RuleRowBase::isValid).toList();
        if (valid.isEmpty()) {
            return "{}";
        }
        if (valid.stream().map(RuleRowBase::getText).distinct().count() == valid.size()) {
            return valid.stream().map(RuleRowBase::toQueryString).collect(Collectors.joining(", ", "{ ", " }"));
        }
        return valid.stream().map(rule -> "{ " + rule.toQueryString() + " }").collect(Collectors.joining(", ", "{ $and: [", "] }"));
    }

    public void runQuery() {
        runner.accept(toQueryString());
    }

    @Override
    public QueryEditor getQueryEditor() {
        return this;
    }

    /** The rules are on the documents' fields. */
    @Override
    public boolean isArrayContext() {
        return false;
    }

    /** The paths of the fields of the documents shown, array positions left out. */
    @Override
    public String[] getFieldNames() {
        Set<String> names = new TreeSet<>();
        DocumentModel model = documents.get();
        if (model != null) {
            for (DocumentRoot root : model.getDocuments()) {
                for (DocumentNode node : root.getDescendants()) {
                    if (node != root && !node.isArrayElement()) {
                        names.add(((List<DocumentNode>) node.getPathNodes()).stream().filter(n -> !n.isArrayElement())
                                .map(DocumentNode::getName).collect(Collectors.joining(".")));
                    }
                }
            }
        }
        return names.toArray(new String[0]);
    }

    @Override
    public boolean isCaseSensitive() {
        return AppSettings.getInstance().isQueryCompletionCaseSensitive();
    }

    /** A root state, kept across runs. */
    @Override
    public boolean isIdEmbedded() {
        return true;
    }

    @Override
    public State createState() {
        QueryEditorState state = new QueryEditorState();
        state.setValue("view", view);
        state.setValue("rows", new ArrayList<Map>(rules.stream().map(rule -> rule.createIdRef(state)).toList()));
        return state;
    }
}
