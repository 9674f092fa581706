package app.utils.document;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Pair;
import org.pmw.tinylog.Logger;

import t3.utils.IdValidator;
import t3.utils.NodeVisitor;
import t3.utils.compare.ComparisonSide;
import t3.utils.text.TextRenderer;

public class DocumentNode {

	// path segment denoting the root
	public static final String ROOT_SEGMENT = "$";

	// a collection's validationLevel and validationAction values
	public static final String[] VALIDATION_LEVELS = {"off", "strict", "moderate"};
	public static final String[] VALIDATION_ACTIONS = {"error", "warn"};

	/**
	 * Keeps only type, name and value, in that order; parent, root, attributes and diff state are
	 * lost, and fromMap builds a parentless node.
	 */
	public Map toMap() {
		var result = new LinkedHashMap<>();
		result.put("type", type.getDescription());
		result.put("name", name);
		result.put("value", value);
		return result;
	}

	public static DocumentNode fromMap(Map input) {
		var t = FieldType.fromString((String)input.get("type"));
		var n = (String)input.get("name");
		var v = input.get("value");
		return new DocumentNode(n, t, v);
	}

	// attributes keyed by class
	private Map attributes = null;

	public <T> Optional<T> findAttribute(Class<T> k) {
		var v = attributes != null ? attributes.get(k) : null;
		return Optional.ofNullable(k.cast(v));
	}

	public <T> Optional<T> findAttributeUpwards(Class<T> k) {
		var n = this;
		while (n != null) {
			var v = n.findAttribute(k);
			if (v.isPresent()) {
				return v;
			}
			n = n.getParent();
		}
		return Optional.empty();
	}

	/**
	 * ConcurrentHashMap rejects null values, so a supplier returning null stores nothing, returns
	 * null and runs again on the next call.
	 */
	public <T> T computeAttribute(Class<T> k, Supplier<T> v) {
		initAttributes();
		return k.cast(attributes.computeIfAbsent(k, key -> v.get()));
	}

	public void setAttribute(Class k, Object v) {
		initAttributes();
		attributes.put(k, v);
	}

	/**
	 * Synchronized so concurrent first writes share one map instead of each replacing it and
	 * losing the other's entry.
	 */
	synchronized private void initAttributes() {
		if (attributes == null) {
			attributes = new ConcurrentHashMap();
		}
	}

	// reference to the root of the hierarchy
	protected DocumentRoot root = null;

	// reference to the parent node
	protected DocumentNode parent = null;

	protected boolean marked = false;

	protected boolean selected = false;

	// comment that can be associated with document element
	protected String comment = "";

	// the field's type (e.g. scalar, array etc.)
	protected FieldType type;

	// the name of the node, as specified in the hierarchical document
	protected String name;

	protected Object value;

	protected ArrayNode container = null;

	private DiffState diffState = DiffState.IDENTICAL;
	private ComparisonSide filter;
	private boolean expanded;
	private DocumentNode sibling;

	public DocumentNode(String s, FieldType t) {
		name = s;
		type = t;
	}

	public DocumentNode(String s, FieldType t, Object v) {
		this(s, t);
		value = v;
	}

	/**
	 * Only records the parent; the node is not added to the parent's children and root stays null.
	 */
	public DocumentNode(DocumentNode n, String s, FieldType t) {
		parent = n;
		name = s;
		type = t;
	}

	public DocumentNode(DocumentNode n, String s, FieldType t, Object v) {
		parent = n;
		name = s;
		type = t;
		value = v;
	}

	public void setParent(DocumentNode n) {
		parent = n;
	}

	public FieldType getType() {
		return type;
	}

	public void setType(FieldType t) {
		type = t;
	}

	public Object getValue() {
		return value;
	}

	public Object accept(NodeVisitor v) {
		return v.visit(this);
	}

	public void setValue(Object v) {
		value = v;
	}

	public String getName() {
		return name;
	}

	public void setName(String s) {
		name = s;
	}

	public DocumentNode getParent() {
		return parent;
	}

	public DocumentNode getTopmost() {
		var result = this;
		while (result != null && result.getParent() != null) {
			result = result.getParent();
		}
		return result;
	}

	public boolean isComplex() {
		return false;
	}

	public boolean hasAncestor(DocumentNode n) {
		var ancestor = parent;
		while (ancestor != null) {
			if (ancestor == n) {
				return true;
			}
			ancestor = ancestor.parent;
		}
		return false;
	}

	public int getSize() {
		return 0;
	}

	public DocumentNode getChild(String s) {
		return null;
	}

	/**
	 * Returns all child items of this nodes parent
	 */
	public Collection getSiblings() {
		// Needs a parent, since it is dereferenced without a null check. Identity, not equals,
		// excludes this node.
		var result = new ArrayList<DocumentNode>();
		for (var i : parent.getChildren()) {
			if (i instanceof DocumentNode && i != this) {
				result.add(i);
			}
		}
		return result;
	}

	public boolean getMarked() {
		return marked;
	}

	public void setMarked(boolean b) {
		marked = b;
	}

	public boolean getSelected() {
		return selected;
	}

	public void setSelected(boolean b) {
		selected = b;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String s) {
		comment = s;
	}

	public DocumentRoot getRoot() {
		return root;
	}

	public Object getRootDescription() {
		return root != null ? root.getKeyedChild() : null;
	}

	public Object getRootSource() {
		return root != null ? root.getKeyedValue() : null;
	}

	public Object acceptOnRoot(NodeVisitor v) {
		var root = this.root;
		return root != null ? root.resolve(v) : null;
	}

	/**
	 * The root's own name is omitted: root, a, b, c gives "a.b.c". resolvePath splits on dots, so
	 * a name containing one does not resolve back here.
	 */
	public String getPath() {
		var sb = new StringBuilder(name);
		var ancestor = parent;
		while (ancestor != null && !(ancestor instanceof DocumentRoot)) {
			sb.insert(0, '.');
			sb.insert(0, ancestor.name);
			ancestor = ancestor.parent;
		}
		return sb.toString();
	}

	public List getPathSegments() {
		List result = new ArrayList();
		result.add(name);
		var ancestor = parent;
		while (ancestor != null && !(ancestor instanceof DocumentRoot)) {
			result.add(0, ancestor.name);
			ancestor = ancestor.parent;
		}
		return result;
	}

	/**
	 * Outermost node first and root excluded, matching what resolveRange expects.
	 */
	public List getPathNodes() {
		List result = new ArrayList();
		result.add(this);
		var ancestor = parent;
		while (ancestor != null && !(ancestor instanceof DocumentRoot)) {
			result.add(0, ancestor);
			ancestor = ancestor.parent;
		}
		return result;
	}

	public boolean isParentDocument() {
		return parent != null && parent.getType() == FieldType.DOCUMENT;
	}

	public boolean hasRootPath() {
		var p = getPath();
		if (getRoot() == null) {
			return false;
		}
		return p.equals(getRoot().getKey());
	}

	public boolean isParentArray() {
		return parent != null && parent.getType() == FieldType.ARRAY;
	}

	public ArrayNode getContainer() {
		return container;
	}

	public DiffState getDiffState() {
		return diffState;
	}

	public void setDiffState(DiffState diffState) {
		this.diffState = diffState;
	}

	public ComparisonSide getFilter() {
		return filter;
	}

	public void setFilter(ComparisonSide value) {
		filter = value;
	}

	/**
	 * Use in equality matching to replace directionality based state values with absolutes,
	 * e.g. SOURCE_ONLY_TARGET_SIDE replaced with SOURCE_ONLY
	 * @param diffState
	 */
	public void replaceDiffState(DiffState diffState) {
		this.diffState = diffState;
	}

	public DocumentNode getSibling() {
		return sibling;
	}

	public void setSibling(DocumentNode value) {
		sibling = value;
	}

	public boolean getExpanded() {
		return expanded;
	}

	public void setExpanded(boolean value) {
		expanded = value;
	}

	public DocumentNode resolveFrom(List pathNodes, int from) {
		return resolveRange(pathNodes, from, pathNodes.size());
	}

	/**
	 * Follows pathNodes[from, to) by name and requires the same FieldType at each step, so a
	 * same-named node of another type counts as missing. A null list or empty range returns this;
	 * to is clamped to the size, but from must not be negative.
	 */
	public DocumentNode resolveRange(List pathNodes, int from, int to) {
		if (pathNodes == null) {
			return this;
		}

		var result = this;
		for (int i = from, ii = Math.min(pathNodes.size(), to); i < ii; ++i) {
			var node = (DocumentNode)pathNodes.get(i);

			// ArrayField is tested first, so a node that is both resolves by child name, not by
			// index name.
			if (result instanceof ArrayField) {
				result = result.getChild(node.name);
			} else if (result instanceof ArrayNode) {
				result = ((ArrayNode)result).getAtIndexName(node.name);
			} else {
				result = null;
			}

			// If the resolved node doesn't match the expected path node type, then it doesn't exist.
			if (result == null || result.getType() != node.type) {
				return null;
			}
		}
		return result;
	}

	/**
	 * Segments equal to ROOT_SEGMENT are skipped anywhere, so "$.a.b" and "a.b" resolve alike. Reaching a
	 * node that is neither ArrayField nor ArrayNode before the last segment yields null.
	 */
	public DocumentNode resolveSegments(List segments) {
		// An empty path resolves to the node itself
		if (segments.isEmpty()) {
			return this;
		}

		var result = this;
		for (int i = 0; i < segments.size(); ++i) {

			var p = (String)segments.get(i);

			if (p.equals(ROOT_SEGMENT)) {
				continue;
			}

			if (result instanceof ArrayField) {
				result = result.getChild(p);
			} else if (result instanceof ArrayNode) {
				result = ((ArrayNode)result).getAtIndexName(p);
			} else {
				result = null;
			}

			if (result == null) {
				return null;
			}
		}
		return result;
	}

	public DocumentNode resolvePath(String s) {
		if (s == null) {
			return null;
		}
		// split takes a regex, hence the escaped dot; trailing empty segments are dropped, so
		// "a.b." resolves like "a.b".
		return resolveSegments(Arrays.asList(s.split("\\.")));
	}

	public Object getValueAtPath(String s) {
		if (s == null) {
			return null;
		}
		var n = resolveSegments(Arrays.asList(s.split("\\.")));
		return n == null ? null : n.getValue();
	}

	/**
	 * Discovers the top-most ancestor of the current node which carries the same diff state.
	 * @return If the current node carries a one-side-only diff state then said node, or its top-most ancestor
	 * with the same state. If the current node is not a one-side-only diff state then null.
	 */
	public DocumentNode getTopSameDiffNode() {
		// Only ONE_SIDE_ONLY states qualify. The climb stops at the first parent whose state
		// differs: with c and b SOURCE_ONLY_SOURCE_SIDE under an IDENTICAL a, c returns b.
		if (diffState != null && DiffState.ONE_SIDE_ONLY.contains(diffState)) {
			var result = this;
			while (result.parent != null && diffState.equals(result.parent.diffState)) {
				result = result.parent;
			}
			return result;
		}
		return null;
	}

	/**
	 * A null other never matches. Object arrays other than byte[] fall through to Objects.equals
	 * and so match only when they are the same instance.
	 */
	public boolean valueEquals(DocumentNode other) {
		if (other == null) {
			return false;
		}

		// value is stored using weak typing, so we can't rely on calling equals
		// directly here

		// patterns and byte arrays are compared by content,
		// everything else via Objects.equals

		if (value instanceof Pattern) {
			if (other.value instanceof Pattern) {
				var thisPattern = (Pattern)value;
				var otherPattern = (Pattern)other.value;
				// The same source text with different flags, e.g. CASE_INSENSITIVE on one side
				// only, counts as unequal.
				return thisPattern.flags() == otherPattern.flags() && thisPattern.pattern().equals(otherPattern.pattern());
			} else {
				return false;
			}
		}

		if (value instanceof byte[]) {
			if (other.value instanceof byte[]) {
				return Arrays.equals((byte[])value, (byte[])other.value);
			} else {
				return false;
			}
		}

		return Objects.equals(value, other.value);
	}

	/**
	 * Determines whether the current node's value is null or an empty string, array or collection.
	 */
	public boolean isEmpty() {
		// byte[] and other primitive arrays are not Object[], so they count as non-empty even at
		// length zero; a Map is not a Collection and likewise never counts as empty.
		if (value == null) {
			return true;
		} else if (value instanceof String) {
			return ((String)value).isEmpty();
		} else if (value instanceof Object[]) {
			return ((Object[])value).length == 0;
		} else if (value instanceof Collection) {
			return ((Collection)value).isEmpty();
		} else {
			return false;
		}
	}

	public final boolean isNotEmpty() {
		return !isEmpty();
	}

	@Override
	public String toString() {
		if (value == null) {
			return "null";
		} else {
			return value.toString();
		}
	}

	public List<DocumentNode> getChildren() {
		return Lists.newArrayList();
	}

	public List<DocumentNode> getDescendants() {
		var tx = new NodeTraverser(this);
		return Lists.newArrayList(tx.preOrderTraversal(this));
	}

	/**
	 * Finds all scalar nodes within the current node's graph.
	 */
	public List getLeaves() {
		// Depth-first in getChildren order. Scalar is decided by type, so a scalar's children are
		// never consulted, and a non-scalar with no children adds nothing.
		var result = new ArrayList<DocumentNode>();
		if (!isScalar()) {
			for (var i : getChildren()) {
				result.addAll(i.getLeaves());
			}
		} else {
			result.add(this);
		}
		return result;
	}

	public boolean isRoot() {
		return getRoot() == this;
	}

	/**
	 * Returns true if this node holds a single scalar value only.
	 */
	public boolean isScalar() {
		// Any type other than DOCUMENT, ARRAY and OBJECT counts as scalar.
		return !getType().equals(FieldType.DOCUMENT)
			&& !getType().equals(FieldType.ARRAY)
			&& !getType().equals(FieldType.OBJECT)
		;
	}

	private String renderText(boolean caseSensitive) {
		var t = new TextRenderer();
		var result = t.render(this);
		if (!caseSensitive) {
			result = result.toLowerCase(Locale.ROOT);
		}
		return result;
	}

	public Object applyToText(String search, boolean caseSensitive, TextFunction f) {
		var query = search;
		if (!caseSensitive) {
			query = query.toLowerCase(Locale.ROOT);
		}
		return f.apply(query, renderText(caseSensitive));
	}

	/**
	 * Currently works by flattening the node graph to a string, then applying a naive substring search.
	 */
	public boolean containsText(String search, boolean caseSensitive) {
		// Any exception while rendering or matching, including one from a null search, yields
		// false.
		try {
			return (Boolean)applyToText(search, caseSensitive, (query, target) -> target.contains(query));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Currently works by flattening the node graph to a string, then searching it for the term.
	 */
	public List findTextMatches(String search, boolean caseSensitive) {
		List result = new ArrayList();

		// A null, empty or whitespace-only search returns an empty list without rendering.
		if (StringUtils.isBlank(search)) {
			return result;
		}

		try {
			return (List)applyToText(search, caseSensitive, (query, target) -> IdValidator.findOccurrences(target, query));
		} catch (Exception e) {
			return result;
		}
	}

	/**
	 * Currently works by flattening the node graph to a string, then applying the regular expression.
	 *
	 * @return A list of pairs where each entry describes a range within the current nodes flattened form that corresponds to a search term match.
	 * Each pair carries the start and end positions of the matching portion of the flattened string.
	 */
	public List findRegexMatches(String search, boolean caseSensitive) {
		List result = new ArrayList();

		if (StringUtils.isBlank(search)) {
			return result;
		}

		// Compiled outside the try, so an invalid expression throws PatternSyntaxException to the
		// caller. UNICODE_CHARACTER_CLASS lets classes such as \w match non-ASCII letters.
		Pattern pattern;
		if (caseSensitive) {
			pattern = Pattern.compile(search, Pattern.UNICODE_CHARACTER_CLASS);
		} else {
			pattern = Pattern.compile(search, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CHARACTER_CLASS);
		}
		var renderer = new TextRenderer();

		try {
			// Offsets refer to the unaltered rendered text, start inclusive and end exclusive;
			// e.g. "bc" in "abcabc" gives (1,3) and (4,6).
			for (var j = pattern.matcher(renderer.render(this)); j.find();) {
				result.add(new Pair(j.start(), j.end()));
			}
		} catch (Exception e) {
			// Matches found before the failure are still returned.
			return result;
		}

		return result;
	}

	/**
	 * Copies only the name, type and value.
	 */
	public DocumentNode shallowCopy() {
		// The value reference is shared, not copied; the comment resets to empty, the diff state
		// to IDENTICAL, and parent, root and attributes stay null.
		var result = new DocumentNode(name, type);
		result.value = value;
		return result;
	}

	// the names other views call these members by
	public FieldType getFieldType() {
		return getType();
	}

	public FieldType getValueType() {
		return getType();
	}

	public DocumentRoot getDocumentRoot() {
		return getRoot();
	}

	public void setRoot(DocumentRoot root) {
		this.root = root;
	}

	public boolean isArrayElement() {
		return isParentArray();
	}

	public boolean isSearchMarked() {
		return getMarked();
	}

	public void setSearchMarked(boolean b) {
		setMarked(b);
	}

	public String getSearchText() {
		return getComment();
	}

	public void setSearchText(String s) {
		setComment(s);
	}

	public void setSearchCaseSensitive(boolean b) {
		setSelected(b);
	}

	public boolean matches(String search, boolean caseSensitive) {
		return containsText(search, caseSensitive);
	}

	public Object render(NodeVisitor v) {
		return accept(v);
	}

	// set on the elements that ArrayNode(name, size) fills in before the real ones are known
	boolean placeholder;

	public boolean isPlaceholder() {
		return placeholder;
	}

	/**
	 * Each field gets three serialized aliases, so XML using any of those names maps onto it.
	 * Looking each field up by reflection makes a renamed field throw here rather than alias a
	 * name that no longer exists.
	 */
	public static void registerConverters(XStream xstream) {
		xstream.alias("t3.utils.document.h", DocumentNode.class);
		try {
			xstream.aliasField("bgh", DocumentNode.class, (DocumentNode.class.getDeclaredField("ROOT_SEGMENT")).getName());
			xstream.aliasField("bgi", DocumentNode.class, (DocumentNode.class.getDeclaredField("attributes")).getName());
			xstream.aliasField("bgj", DocumentNode.class, (DocumentNode.class.getDeclaredField("root")).getName());
			xstream.aliasField("bgk", DocumentNode.class, (DocumentNode.class.getDeclaredField("parent")).getName());
			xstream.aliasField("bgl", DocumentNode.class, (DocumentNode.class.getDeclaredField("marked")).getName());
			xstream.aliasField("wB", DocumentNode.class, (DocumentNode.class.getDeclaredField("selected")).getName());
			xstream.aliasField("bgm", DocumentNode.class, (DocumentNode.class.getDeclaredField("comment")).getName());
			xstream.aliasField("bgn", DocumentNode.class, (DocumentNode.class.getDeclaredField("container")).getName());
			xstream.aliasField("bgo", DocumentNode.class, (DocumentNode.class.getDeclaredField("diffState")).getName());
			xstream.aliasField("bgp", DocumentNode.class, (DocumentNode.class.getDeclaredField("filter")).getName());
			xstream.aliasField("bgq", DocumentNode.class, (DocumentNode.class.getDeclaredField("expanded")).getName());
			xstream.aliasField("bgr", DocumentNode.class, (DocumentNode.class.getDeclaredField("sibling")).getName());
			xstream.aliasField("bhj", DocumentNode.class, (DocumentNode.class.getDeclaredField("ROOT_SEGMENT")).getName());
			xstream.aliasField("bhk", DocumentNode.class, (DocumentNode.class.getDeclaredField("attributes")).getName());
			xstream.aliasField("bhl", DocumentNode.class, (DocumentNode.class.getDeclaredField("root")).getName());
			xstream.aliasField("bhm", DocumentNode.class, (DocumentNode.class.getDeclaredField("parent")).getName());
			xstream.aliasField("bhn", DocumentNode.class, (DocumentNode.class.getDeclaredField("marked")).getName());
			xstream.aliasField("wQ", DocumentNode.class, (DocumentNode.class.getDeclaredField("selected")).getName());
			xstream.aliasField("bho", DocumentNode.class, (DocumentNode.class.getDeclaredField("comment")).getName());
			xstream.aliasField("bhp", DocumentNode.class, (DocumentNode.class.getDeclaredField("container")).getName());
			xstream.aliasField("bhq", DocumentNode.class, (DocumentNode.class.getDeclaredField("diffState")).getName());
			xstream.aliasField("bhr", DocumentNode.class, (DocumentNode.class.getDeclaredField("filter")).getName());
			xstream.aliasField("bhs", DocumentNode.class, (DocumentNode.class.getDeclaredField("expanded")).getName());
			xstream.aliasField("bht", DocumentNode.class, (DocumentNode.class.getDeclaredField("sibling")).getName());
			xstream.aliasField("bhL", DocumentNode.class, (DocumentNode.class.getDeclaredField("ROOT_SEGMENT")).getName());
			xstream.aliasField("bhM", DocumentNode.class, (DocumentNode.class.getDeclaredField("attributes")).getName());
			xstream.aliasField("bhN", DocumentNode.class, (DocumentNode.class.getDeclaredField("root")).getName());
			xstream.aliasField("bhO", DocumentNode.class, (DocumentNode.class.getDeclaredField("parent")).getName());
			xstream.aliasField("bhP", DocumentNode.class, (DocumentNode.class.getDeclaredField("marked")).getName());
			xstream.aliasField("wR", DocumentNode.class, (DocumentNode.class.getDeclaredField("selected")).getName());
			xstream.aliasField("bhQ", DocumentNode.class, (DocumentNode.class.getDeclaredField("comment")).getName());
			xstream.aliasField("bhR", DocumentNode.class, (DocumentNode.class.getDeclaredField("container")).getName());
			xstream.aliasField("bhS", DocumentNode.class, (DocumentNode.class.getDeclaredField("diffState")).getName());
			xstream.aliasField("bhT", DocumentNode.class, (DocumentNode.class.getDeclaredField("filter")).getName());
			xstream.aliasField("bhU", DocumentNode.class, (DocumentNode.class.getDeclaredField("expanded")).getName());
			xstream.aliasField("bhV", DocumentNode.class, (DocumentNode.class.getDeclaredField("sibling")).getName());
		} catch (NoSuchFieldException e) {
			// One missing field ends the block, so aliases on later lines are not registered.
			Logger.error(e, "Field not found");
		}
	}
}
