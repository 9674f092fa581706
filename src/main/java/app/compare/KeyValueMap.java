/*
 * Wraps a map together with two sets that start empty and that callers fill through the getters,
 * and renders the map into escaped key and value strings. sumSetSizes totals the set sizes across
 * many such objects.
 */
package app.compare;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.util.Pair;

import t3.utils.text.TextEscapers;
import t3.utils.text.TextRenderer;

public class KeyValueMap {
    private Map map;
    private Set sourceSet;
    private Set targetSet;

    private TextRenderer renderer = new TextRenderer();
    
    public KeyValueMap(Map map) {
        this.map = map;
        this.sourceSet = new HashSet();
        this.targetSet = new HashSet();
    }
    
    public Object getValue(String key) {
        return map.get(key);
    }

    public Set getSourceSet() {
        return sourceSet;
    }

    public Set getTargetSet() {
        return targetSet;
    }

    public Pair toEscapedPair() {
        StringBuilder sb1 = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();
        
        boolean first = true; 
        // Keys are cast to String, so a non-String key throws ClassCastException; keys and values
        // stay aligned by position, in the map's iteration order.
        for( String k: (Set<String>) map.keySet()) {            
            if (!first) {
                sb1.append(", ");
                sb2.append(", ");
            } else {
                first = false;
            }
            String keyText = renderer.render(k);
            sb1.append(TextEscapers.LABEL.escape(keyText));

            String value = renderer.render(map.get(k));
            sb2.append(TextEscapers.LABEL.escape(value));            
        }
        
        return new Pair(sb1.toString(),sb2.toString());
    }

    /**
     * A source set is counted only when its target set has more than one element, and the reverse.
     * Example: source {x} with target {y, z} adds 1 to the source sum and 0 to the target sum.
     */
    public static Pair sumSetSizes(Collection collection) {
        int sumSourceSet = 0;
        int sumTargetSet = 0;
        for (KeyValueMap kvm : (Collection<KeyValueMap>) collection) {
            if (kvm.getTargetSet().size() > 1) {
                sumSourceSet += kvm.getSourceSet().size();
            }

            if (kvm.getSourceSet().size() > 1) {
                sumTargetSet += kvm.getTargetSet().size();
            }
        }
        return new Pair(sumSourceSet,sumTargetSet);
    }        

}
