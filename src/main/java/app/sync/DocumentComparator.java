package app.sync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import org.bson.Document;

import app.compare.ComparisonConfigData;
import app.compare.FieldMatchList;
import app.utils.document.ArrayField;
import app.utils.document.ArrayNode;
import app.utils.document.DiffState;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import app.utils.document.FieldType;
import t3.utils.text.compare.ValueComparator;

/**
 * Compares two document trees node by node. Differing nodes on both sides get a DiffState, and
 * every visited pair is linked as siblings. The boolean results mean "something differs".
 */
public class DocumentComparator {

    private final ComparisonConfigData options;
    private final boolean strictTypes;

    /**
     * Types are not compared strictly. The options are passed to ValueComparator for scalar
     * values.
     */
    public DocumentComparator(ComparisonConfigData options) {
        this(options, false);
    }

    /**
     * No comparison options are given, so ValueComparator receives null for them.
     */
    public DocumentComparator(boolean strictTypes) {
    	this(null, strictTypes);
    }
    
    public DocumentComparator(ComparisonConfigData options, boolean strictTypes) {
        this.options = options;
        this.strictTypes = strictTypes;
    }

    public DocumentComparator() {
        this(false);
    }

    /**
     * An empty match list excludes nothing, so every field is compared.
     */
    public boolean compareFields(DocumentRoot source, DocumentRoot target) {
        return compareFieldsWithMatches(source, target, new FieldMatchList());
    }
    
    public boolean compareFieldsWithMatches(DocumentRoot source, DocumentRoot target, FieldMatchList match) {
        return compareValues(source, target, match);
    }

    /**
     * A null match list excludes nothing.
     */
    private boolean matchesNode(DocumentNode node, FieldMatchList match) {
    	if (match == null) {
    		return false;
    	}
    	return match.matchesPath(node.getPath());
    }
    
    /**
     * Returns true and marks both nodes when they differ. Containers, byte values and pattern
     * values are checked by kind first. Other values are compared only when the two nodes carry
     * the same name.
     */
    private boolean compareValues(DocumentNode source, DocumentNode target, FieldMatchList match) {
        boolean result = false;
        
        // Exclusion is decided by the source node's path. An excluded pair is left unmarked and
        // reports no difference, but it is still linked below.
        if (!matchesNode(source,match)) {

            // if both values have named children, compare them child by child
            if (source instanceof ArrayField && target instanceof ArrayField) {
                boolean differs = compareNodes((ArrayField) source, (ArrayField) target, match);
                if (differs) {
                	source.setDiffState(DiffState.DIFFERING_SOURCE_SIDE);
                	target.setDiffState(DiffState.DIFFERING_TARGET_SIDE);
                	result = true;
                }

            } else if (source instanceof ArrayNode && target instanceof ArrayNode) {
                boolean differs = compareArrays((ArrayNode) source, (ArrayNode) target, match);
                if (differs) {
                	source.setDiffState(DiffState.DIFFERING_SOURCE_SIDE);
                	target.setDiffState(DiffState.DIFFERING_TARGET_SIDE);
                	result = true;                	
                }

            // if both values are byte arrays, compare them byte by byte
            } else if (source.getValue() instanceof byte[] && target.getValue() instanceof byte[]) {
                boolean differs = compareBytes((byte[]) source.getValue(), (byte[]) target.getValue());
                if (differs) {
                	source.setDiffState(DiffState.DIFFERING_SOURCE_SIDE);
                	target.setDiffState(DiffState.DIFFERING_TARGET_SIDE);
                	result = true;                	
                }

            // if both values are regular expressions, compare their patterns and flags
            } else if (source.getValue() instanceof Pattern && target.getValue() instanceof Pattern) {
                boolean differs = comparePatterns((Pattern) source.getValue(), (Pattern) target.getValue());
                if (differs) {
                	source.setDiffState(DiffState.DIFFERING_SOURCE_SIDE);
                	target.setDiffState(DiffState.DIFFERING_TARGET_SIDE);
                	result = true;                	
                }

            // compare field names
            } else if (Objects.equals(source.getName(), target.getName())) {

                // if strict equality is required, compare types
                FieldType targetType = target.getType();
                FieldType sourceType = source.getType();
                // With strictTypes, a type mismatch is a difference even if the values alone would
                // compare equal.
                if (strictTypes && !sourceType.equals(targetType)) {
                	source.setDiffState(DiffState.DIFFERING_SOURCE_SIDE);
                	target.setDiffState(DiffState.DIFFERING_TARGET_SIDE);
                	result = true;                	
                    
                } else {

                    // compare values using ValueComparator
                    if (Objects.equals(source.getValue(), target.getValue())) {
                       // values are equal, nothing to mark
                    } else {
                        // Plain equality failed, so each value is wrapped in a one-field Document.
                        // This lets ValueComparator apply the configured options, and it may still
                        // judge the values equal.
                        Document doc1 = new Document(source.getName(), source.getValue());
                        Document doc2 = new Document(target.getName(), target.getValue());
                        boolean differs = !ValueComparator.areEqual(doc1, doc2, options);
                        if (differs) {
                        	source.setDiffState(DiffState.DIFFERING_SOURCE_SIDE);
                        	target.setDiffState(DiffState.DIFFERING_TARGET_SIDE);
                        	result = true;                        	
                        }
                    }
                }
            }
        }

        // The pair is linked whether it differs, matches or was excluded, so each side can find
        // its counterpart.
        source.setSibling(target);
        target.setSibling(source);        
        
        // return false if the values are equal or not mismatched
        return result;
    }

    /**
     * Pairs named children by name. A child with no counterpart is marked source-only or
     * target-only. Shared children are compared only in the first loop; the second loop just looks
     * for extra target children. Excluded children are skipped on either side.
     */
    private boolean compareNodes(ArrayField array1, ArrayField array2, FieldMatchList match) {
        boolean result = false;    	
        
        // check if each object in array1 has a corresponding object in array2
        for (DocumentNode node1 : (List<DocumentNode>) array1.getChildren()) {
            if (match.matchesField(node1)) {
                continue;
            }
            DocumentNode node2 = array2.getChild(node1.getName());
            if (node2 == null) {
            	node1.replaceDiffState(DiffState.SOURCE_ONLY_SOURCE_SIDE);
            	result = true;
            } else {
                // compare the values of the objects with the same name
                if (compareValues(node1, node2, match)) {
                	result = true;
                }
            }
        }

        // check if there are any additional objects in array2 that don't have a corresponding object in array1
        for (DocumentNode node2 : (List<DocumentNode>) array2.getChildren()) {
        	if (match.matchesField(node2)) {
                continue;
            }
        	
            DocumentNode node1 = array1.getChild(node2.getName());
            if (node1 == null) {
            	node2.replaceDiffState(DiffState.TARGET_ONLY_TARGET_SIDE);
                result = true;
            }
        }

        return result;
    }


    /**
     * Compares elements by position, and differing sizes alone make the result true. Example:
     * sizes 5 and 3 mark source elements 3 and 4 as source-only and compare pairs 0 to 2. Excluded
     * surplus elements stay unmarked, but the size difference still counts.
     */
    private boolean compareArrays(ArrayNode array1, ArrayNode array2, FieldMatchList match) {
        // check if both arrays have the same number of elements
        boolean result = array1.getSize() != array2.getSize();

        for (int i=array2.getSize(); i<array1.getSize(); i++) {
        	DocumentNode node1 = array1.getAt(i);
        	if (!match.matchesField(node1)) {
        		node1.replaceDiffState(DiffState.SOURCE_ONLY_SOURCE_SIDE);
            }        		
        }
        
        for (int i=array1.getSize(); i<array2.getSize(); i++) {
        	DocumentNode node2 = array2.getAt(i);
        	if (!match.matchesField(node2)) {
        		node2.replaceDiffState(DiffState.TARGET_ONLY_TARGET_SIDE);
            }        		
        }
        
        // check if each element in array1 is equal to the corresponding element in array2
        for (int i = 0; i < Math.min(array1.getSize(), array2.getSize()); i++) {
        	// A pair is skipped when either of its elements is excluded.
        	DocumentNode node1 = array1.getAt(i);
        	if( match.matchesField(node1)) {
        		continue;
        	}
        	DocumentNode node2 = array2.getAt(i);
        	if( match.matchesField(node2)) {
        		continue;
        	}
        	
            // compare the values of the elements
            if (compareValues(node1, node2, match)) {
            	result = true;
            }
        }
        return result;
    }

    /**
     * Compares by content; true means the arrays differ.
     */
    private boolean compareBytes(byte[] bytes1, byte[] bytes2) {
        // compare the byte arrays and return false if they are equal
        return !Arrays.equals(bytes1, bytes2);
    }

    /**
     * Both the source text and the flags must match, so equivalent expressions written differently
     * count as different.
     */
    private static boolean comparePatterns(Pattern pattern, Pattern other) {
        // compare the patterns and flags and return false if they are equal
        return !pattern.pattern().equals(other.pattern()) || pattern.flags() != other.flags();
    }

    /**
     * Returns a list of differences between two DocumentNode objects.
     * Each difference is represented as a FieldDifference object that contains the mismatched values.
     *
     * @param source the source DocumentNode object
     * @param target the target DocumentNode object
     * @return a list of FieldDifference objects that represent the differences between the two DocumentNode objects
     */
    public List diff(DocumentNode source, DocumentNode target) {
        List differences = new ArrayList<>();
        // No exclusions apply here. The compareValues calls also set diff states and link siblings
        // as a side effect. Like every nested pair, the given pair is collected only if it differs.
        if (compareValues(source, target, new FieldMatchList())) {
            collectDifferences(source, target, differences);
        }
        return differences;
    }

    /**
     * Helper method that recursively compares DocumentNode objects and populates the list of differences.
     * Each difference is represented as a FieldDifference object that contains the mismatched values.
     *
     * @param source the source DocumentNode object
     * @param target the target DocumentNode object
     * @param differences the list of differences to populate
     */
    private void collectDifferences(DocumentNode source, DocumentNode target, List differences) {
        // Only containers found differing are recursed into. Any other pair, including an object
        // paired with an array, becomes one difference holding both nodes.
        if (source instanceof ArrayField && target instanceof ArrayField) {
            ArrayField sourceArray = (ArrayField) source;
            ArrayField targetArray = (ArrayField) target;

            // iterate through the fields of the source and target arrays
            for (DocumentNode sourceField : (List<DocumentNode>) sourceArray.getChildren()) {
                // A source field missing from the target becomes an entry with an empty target
                // side.
                DocumentNode targetField = targetArray.getChild(sourceField.getName());

                // if the field is not present in the target array, add it to the list of differences
                if (targetField == null) {
                    differences.add(new FieldDifference(this, Optional.of(sourceField), Optional.ofNullable(null)));
                    continue;
                }

                // if the field values are different, recursively compare them and add any differences to the list
                if (compareValues(sourceField, targetField, new FieldMatchList())) {
                    // Recursion happens only for pairs that compareValues found differing.
                    collectDifferences(sourceField, targetField, differences);
                }
            }

            // iterate through the fields of the target array to find any additional fields not present in the source array
            for (DocumentNode targetField : (List<DocumentNode>) targetArray.getChildren()) {
                DocumentNode sourceField = sourceArray.getChild(targetField.getName());

                // if the field is not present in the source array, add it to the list of differences
                if (sourceField == null) {
                    differences.add(new FieldDifference(this, Optional.ofNullable(null), Optional.of(targetField)));
                }
            }
        } else if (source instanceof ArrayNode && target instanceof ArrayNode) {
            ArrayNode sourceArray = (ArrayNode) source;
            ArrayNode targetArray = (ArrayNode) target;

            // add any items in the source array that are not present in the target array to the list of differences
            for (int i=targetArray.getSize(); i<sourceArray.getSize(); i++) {
            	// Surplus elements past the shorter length become one entry each, with the other
            	// side empty. Example: sizes 4 and 2 give entries for source indexes 2 and 3.
            	DocumentNode sourceItem = sourceArray.getAt(i);
            	differences.add(new FieldDifference(this, Optional.of(sourceItem), Optional.ofNullable(null)));
            }
            
            for (int i=sourceArray.getSize(); i<targetArray.getSize(); i++) {
            	DocumentNode targetItem = targetArray.getAt(i);
            	differences.add(new FieldDifference(this, Optional.ofNullable(null), Optional.of(targetItem)));
            }

            // recursively compare the items in the source and target arrays and add any differences to the list
            for (int i = 0; i < Math.min(sourceArray.getSize(), targetArray.getSize()); i++) {
            	DocumentNode sourceItem = sourceArray.getAt(i);
            	DocumentNode targetItem = targetArray.getAt(i);
                if (compareValues(sourceItem, targetItem, new FieldMatchList())) {
                    collectDifferences(sourceItem, targetItem, differences);
                }
            }
        } else {
            // add the differing values to the list of differences
            differences.add(new FieldDifference(this, Optional.ofNullable(source), Optional.ofNullable(target)));
        }
    }

}
