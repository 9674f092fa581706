/*
 * Represents the top of a document tree: its root points to itself, its type is DOCUMENT and its
 * path is empty. The child whose name equals the stored key is the keyed field; getKeyedValue and
 * resolve read or visit it, and sortFields keeps it first when it already is. addField raises the
 * modified flag, so copies made by copyDocument report modified when they have children.
 * registerConverters maps the fields for XStream.
 */
package app.utils.document;

import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

import t3.utils.NodeVisitor;

/**
 * Root node of a document. Its keyed field is kept first when the fields are sorted.
 */
public class DocumentRoot extends ArrayField {

  // name of the keyed child field
  private String key;

  /**
   * Starts at 0 and is changed through setIndex; copyDocument does not carry it over.
   */
  private int index;

  /**
   * flag to track if the DocumentRoot has been modified
   */
  protected volatile boolean modified = false;

  public boolean cmu = false;

  public DocumentRoot() {
    this("", "");
  }

  public DocumentRoot(String name, String key) {
    super(name);

    this.key = key;
    this.root = this;
    this.type = FieldType.DOCUMENT;
    this.index = 0;
  }

  public DocumentNode getKeyedChild() {
    // Returns null when no child carries the key name, and getKeyedValue and resolve then return
    // null too.
    return getChild(key);
  }

  public Object getKeyedValue() {
    DocumentNode node = getKeyedChild();
    return (node == null) ? null : node.getValue();
  }

  public Object resolve(NodeVisitor nodeVisitor) {
    DocumentNode node = getKeyedChild();
    return (node == null) ? null : node.accept(nodeVisitor);
  }

  public String getKey() {
    return key;
  }

  public List<DocumentNode> getAllNodes() {
    return getDescendants();
  }

  public Object convert(NodeVisitor v) {
    return accept(v);
  }

  /**
   * The node a drag of this document carries: the document itself, or the array it wraps.
   */
  public DocumentNode toValue() {
    // Returns this document itself; SingleElementArray overrides it to hand back its single
    // ArrayNode.
    return this;
  }

  public DocumentNode unwrap() {
    return toValue();
  }

  /**
   * Without recursion only direct children of the type are returned; with it, each container
   * child's findByType matches are appended after them.
   */
  public List collectByType(FieldType type, boolean recursive) {
    List nodeList = getChildren().stream()
        .filter(r -> r.getType() == type)
        .collect(Collectors.toList());

    if (recursive) {
      List containers = getChildren().stream()
          .filter(r -> r instanceof ContainerNode)
          .collect(Collectors.toList());

      for (DocumentNode d : (List<DocumentNode>) containers) {
        List containerNodes = ((ContainerNode) d).findByType(type);
        nodeList.addAll(containerNodes);
      }
    }

    return nodeList;
  }

  @Override
  protected void sortFields() {

    // Children are copied into sortedFields before sorting, so the child list itself keeps its
    // order.
    ArrayList<DocumentNode> fields = (ArrayList<DocumentNode>) value;
    sortedFields = new DocumentNode[0];
    sortedFields = fields.toArray(sortedFields);
    int toIndex = fields.size();
    int fromIndex = 0;
    // We shouldn't sort the keyed field (first child)
    if (!fields.isEmpty()) {
      DocumentNode record = fields.get(0);
      // If the first child is the keyed field, sorting starts at position 1: children id, c, b
      // with key id keep id first, followed by c and b in fieldComparator order.
      if (record.name.equals(key)) {
        fromIndex = 1;
      }
    }
    Arrays.sort(sortedFields, fromIndex, toIndex, fieldComparator);
  }

  @Override
  public void addField(DocumentNode field) {
    this.modified = true;
    super.addField(field);
  }

  public void setKey(String key) {
    this.key = key;
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public boolean isModified() {
    return modified;
  }

  @Override
  public String getPath() {
    return "";
  }

  public DocumentRoot copyDocument() {

    // The copy gets this document's key and name but keeps its own root and an index of 0. Each
    // child is shallow-copied and added through addField, so a copy with children reports modified
    // as true.
    DocumentRoot documentCopy = new DocumentRoot();
    documentCopy.key = key;
    documentCopy.root = documentCopy;
    documentCopy.name = name;

    List<DocumentNode> childNodes = getChildren();
    for (DocumentNode r : childNodes) {
      documentCopy.addField(r.shallowCopy());
    }

    return documentCopy;
  }

  /**
   * Registers the XStream aliases of this class and its fields.
   */
  public static void registerConverters(XStream xs) {
    // Each of the four fields key, index, modified and cmu is aliased three times. A missing field
    // name skips the registrations after it and is only logged.
    xs.alias("t3.utils.document.g", DocumentRoot.class);
    try {
      xs.aliasField("aWq", DocumentRoot.class, DocumentRoot.class.getDeclaredField("key").getName());
      xs.aliasField("bge", DocumentRoot.class, DocumentRoot.class.getDeclaredField("index").getName());
      xs.aliasField("bgf", DocumentRoot.class, DocumentRoot.class.getDeclaredField("modified").getName());
      xs.aliasField("bgg", DocumentRoot.class, DocumentRoot.class.getDeclaredField("cmu").getName());

      xs.aliasField("aXs", DocumentRoot.class, DocumentRoot.class.getDeclaredField("key").getName());
      xs.aliasField("bhg", DocumentRoot.class, DocumentRoot.class.getDeclaredField("index").getName());
      xs.aliasField("bhh", DocumentRoot.class, DocumentRoot.class.getDeclaredField("modified").getName());
      xs.aliasField("bhi", DocumentRoot.class, DocumentRoot.class.getDeclaredField("cmu").getName());

      xs.aliasField("aXO", DocumentRoot.class, DocumentRoot.class.getDeclaredField("key").getName());
      xs.aliasField("bhI", DocumentRoot.class, DocumentRoot.class.getDeclaredField("index").getName());
      xs.aliasField("bhJ", DocumentRoot.class, DocumentRoot.class.getDeclaredField("modified").getName());
      xs.aliasField("bhK", DocumentRoot.class, DocumentRoot.class.getDeclaredField("cmu").getName());
    } catch (NoSuchFieldException e) {
      Logger.error(e, "Field not found");
    }
  }

  @Override
  public DocumentNode shallowCopy() {
    return copyDocument();
  }
}
