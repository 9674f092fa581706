/*
 * One exclusion rule, made of a field name or path and the way it is matched, with mutable public
 * fields, a copy constructor and conversion to and from a versioned map.
 */
package app.compare;

import com.thoughtworks.xstream.XStream;

import java.util.HashMap;
import java.util.Map;

import org.pmw.tinylog.Logger;

public class FieldMatch {
	// format version written to and expected in maps
	public static final int FORMAT_VERSION = 1;
	
    public String fieldName = "";
    // how fieldName is matched against a field path
    public MatchType matchType = MatchType.ABSOLUTE_PATH;
    
    public FieldMatch(String fieldName, MatchType matchType) {
		this.fieldName = fieldName;
		this.matchType = matchType;
	}

    public FieldMatch(FieldMatch copy) {
    	this.fieldName = copy.fieldName;
		this.matchType = copy.matchType;
	}

    @Override
	public int hashCode() {
		// Uses the display label of matchType rather than its constant name. Changing fieldName or
		// matchType after adding the object to a hashed collection changes its hash. A null
		// fieldName throws NullPointerException here and in equals.
		return 31 * fieldName.hashCode() + matchType.toString().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof FieldMatch)) {
			return false;
		} else {
			FieldMatch match = (FieldMatch)obj;
			return (fieldName.equals(match.fieldName) && matchType.equals(match.matchType));
		}			
	}

	public Map toMap() {
        Map map = new HashMap<>();
        map.put("VERSION",FORMAT_VERSION);
        map.put("fieldName", fieldName);
        // Stores the constant name, not the display label, so fromMap can restore it with valueOf.
        map.put("matchType", matchType.name());
        return map;    	
    }
    
    public static FieldMatch fromMap(Map map) {
        // This is an unboxing cast, so a missing VERSION throws NullPointerException; a different
        // version returns null instead of throwing.
        if ((int)map.get("VERSION") == FORMAT_VERSION) {
            String fieldName = (String) map.get("fieldName");
            MatchType matchType = MatchType.valueOf((String) map.get("matchType"));
            return new FieldMatch(fieldName,matchType);
        } else {
            return null;
        }    	
    }

	static public void registerConverters(XStream xstream) {
		try {
			xstream.aliasField("dM", FieldMatch.class, FieldMatch.class.getDeclaredField("FORMAT_VERSION").getName());
			xstream.aliasField("ex", FieldMatch.class, FieldMatch.class.getDeclaredField("matchType").getName());
		} catch (NoSuchFieldException e) {
			Logger.error(e,"Field not found");
		}

	}
}
