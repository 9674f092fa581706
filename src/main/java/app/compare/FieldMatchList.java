package app.compare;

import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.pmw.tinylog.Logger;

import app.utils.document.DocumentNode;

/**
 * Ordered exclusion rules; a path is excluded when any rule matches it.
 */
public class FieldMatchList implements Iterable<FieldMatch>{
    // the configured field matches
    private List<FieldMatch> matches = new ArrayList<>();
    
    public FieldMatchList() {
    }
    
    /**
     * Copies each rule, so edits to one list's rules do not reach the other. A null argument gives
     * an empty list.
     */
    public FieldMatchList(FieldMatchList other) {
    	if (other == null) {
    		return;
    	}
    	
    	for( FieldMatch fi : other) {
    		this.addMatch(new FieldMatch(fi));
    	}    	
    }  

    public FieldMatchList(List<FieldMatch> list) {
    	if (list == null) {
    		return;
    	}
    	
    	for( FieldMatch fi : list) {
    		this.addMatch(new FieldMatch(fi));
    	}    	
    }  
    
    /**
     * Returns the live backing list, not a copy.
     */
    public List getMatches() {
        return this.matches;
    }
    
    public List toMaps() {
    	List list = new ArrayList<>();
    	for(FieldMatch fi : matches) {
    		list.add(fi.toMap());
    	}
    	return list;
    }
    
    public static FieldMatchList fromMaps(List list) {
    	List<FieldMatch> list2 = new ArrayList<>();
    	for(var v : list) {
    		list2.add(FieldMatch.fromMap((Map)v));
    	}
    	return new FieldMatchList(list2);
    }
    
    public FieldMatch getMatch(int index) {
        return matches.get(index);
    }

    public void removeMatch(int index) {
        matches.remove(index);
    }

    public void addMatch(FieldMatch match) {
        matches.add(match);
    }

    public boolean isEmpty() {
        return matches.isEmpty();
    }

    public int size() {
        return matches.size();
    }

    public void clear() {
        matches.clear();
    }     
    
    /**
     * Removes only the first entry that is the same object. An equal but distinct rule is left in
     * place.
     */
    public void removeInstance(Object value3) {
    	for(int i=0; i<matches.size(); i++) {
    		if (matches.get(i) == value3) {
    			matches.remove(i);
    			break;
    		}
    	}
    }
    
    public boolean matchesField(DocumentNode field) {
    	if (field == null) {
    		return false;
    	}
    	return matchesPath(field.getPath());
    }
    
	/**
	 * Absolute-path and n/a rules need the whole path to equal the name. Any-occurrence rules need
	 * the name as whole dot-separated segments anywhere in the path. For example, "b" matches "b",
	 * "a.b" and "b.c" but not "ab.c" or "a.bc".
	 */
	public boolean matchesPath(String fp) {
		boolean result = false;
		matching:  for(FieldMatch match1: matches) {
			if (match1.matchType == MatchType.ANY_OCCURRENCE) {									
				boolean matchesField2 = true;
				int start = -1;

				do {
					//find a possible starting pos
					start = fp.indexOf(match1.fieldName,start+1);						
					if (start == -1) {
						//that's not a match
						continue matching;
					}

					matchesField2 = true;
					//find ending dot or end of fp
					if (start == 0 || fp.charAt(start-1) == '.') {
						//is match1.fieldName at the end or followed by a dot?						
						if (start + match1.fieldName.length() < fp.length() && 
								fp.charAt(start+match1.fieldName.length()) != '.') {
							matchesField2 = false;
						} else {
							break;
						}
					} else {
						matchesField2 = false;
					}						
				} while(!matchesField2);

				result = true;
				break;
			} else {
				if (match1.fieldName.equals(fp)) {
					result = true;
					break;
					//static match... that's easy
				}
			}
		}

		return result;
	}
	
	@Override
	public Iterator<FieldMatch> iterator() {
		return this.matches.iterator();
	}	
    
	static public void registerConverters(XStream xstream) {
		try {
			xstream.aliasField("ey",FieldMatchList.class, FieldMatchList.class.getDeclaredField("matches").getName());
		} catch (NoSuchFieldException e) {
			Logger.error(e,"Field not found");
		}

	}	
}
