package t3.utils.masking.services.api;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Random;

import org.bson.Document;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskedValueShuffler;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingUnit;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.ValueChangeLogger;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import app.utils.document.FieldType;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.settings.MaskingSettings;
import t3.utils.analysis.FieldTypeStats;
import t3.utils.bson.DocumentConverter;
import t3.utils.sqlexport.schema.SchemaContainerType;
import t3.utils.sqlexport.schema.SchemaField;

/**
 * Masks documents by masking units: the fields come from the schema of sample documents, the
 * units' rules change the values, then the values of the units that shuffle are shuffled among
 * the documents.
 */
public class DataMaskingServices {
    /** The shuffler holds fewer values than this. */
    private static final int SHUFFLE_BATCH = 999;
    private final List<Document> samples;
    private final Random random = new Random();

    public DataMaskingServices(List<Document> samples) {
        this.samples = samples;
    }

    public List<Document> getSamples() {
        return samples;
    }

    /**
     * The fields of the samples that hold values (not objects or arrays); array elements are
     * named by their type, as in items.Object.sku.
     */
    public SchemaField[] getFields() {
        List<SchemaField> fields = new ArrayList<>();
        addLeaves(SchemaField.createField(FieldTypeStats.analyze("", samples.stream().map(DocumentConverter::fromDocument).toList()), false), fields);
        return fields.toArray(new SchemaField[0]);
    }

    private static void addLeaves(SchemaField field, List<SchemaField> fields) {
        if (field.getType() instanceof SchemaContainerType container) {
            container.getFields().forEach(child -> addLeaves(child, fields));
        } else {
            fields.add(field);
        }
    }

    /**
     * Masked copies of the documents, read as they are iterated: the enabled units' rules apply in
     * the units' order, then the values of the shuffling units are shuffled among the documents
     * of each batch of fewer than 1000 such values.
     */
    public Iterable<Document> mask(Iterable<Document> documents, List<MaskingUnit> units, MaskingSettings settings) {
        List<MaskingUnit> enabled = units.stream().filter(MaskingUnit::isEnabled).toList();
        return () -> new Iterator<>() {
            final Iterator<Document> source = documents.iterator();
            final Deque<DocumentRoot> batch = new ArrayDeque<>();
            DocumentRoot pending;
            List<DocumentNode> pendingValues;

            @Override
            public boolean hasNext() {
                if (batch.isEmpty()) {
                    fill();
                }
                return !batch.isEmpty();
            }

            @Override
            public Document next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return DocumentConverter.toDocument(batch.poll());
            }

            private void fill() {
                MaskedValueShuffler shuffler = new MaskedValueShuffler();
                shuffler.addListener(DocumentNode::setValue);
                int held = 0;
                while (pending != null || source.hasNext()) {
                    if (pending == null) {
                        pending = DocumentConverter.fromDocument(source.next());
                        pendingValues = applyRules(pending, enabled, settings);
                    }
                    if (!batch.isEmpty() && held + pendingValues.size() > SHUFFLE_BATCH) {
                        break;
                    }
                    batch.add(pending);
                    pendingValues.forEach(node -> shuffler.put(node, node.getValue()));
                    held += pendingValues.size();
                    pending = null;
                }
                shuffler.applyTo(settings);
            }
        };
    }

    /**
     * Masks the document's values by the units' rules; the values to shuffle.
     */
    List<DocumentNode> applyRules(DocumentRoot document, List<MaskingUnit> units, MaskingSettings settings) {
        List<DocumentNode> shuffled = new ArrayList<>();
        for (DocumentNode node : (List<DocumentNode>) document.getLeaves()) {
            String path = fieldPath(node);
            for (MaskingUnit unit : units) {
                if (!unit.getNode().getFields().contains(path)) {
                    continue;
                }
                if (unit.getInfo() != null) {
                    Object value = node.getValue();
                    node.setValue(unit.getInfo().mask(value, random));
                    ValueChangeLogger.log(path, node, value, node.getValue(), false, settings.getOptions());
                }
                if (unit.isShuffled() && !shuffled.contains(node)) {
                    shuffled.add(node);
                }
            }
        }
        return shuffled;
    }

    /**
     * The node's path as the schema names it: array elements by their type.
     */
    static String fieldPath(DocumentNode node) {
        List<String> names = new ArrayList<>();
        for (DocumentNode step : (List<DocumentNode>) node.getPathNodes()) {
            FieldType type = step.getType() == FieldType.DOCUMENT ? FieldType.OBJECT : step.getType();
            names.add(step.isParentArray() ? type.toString() : step.getName());
        }
        return String.join(".", names);
    }
}
