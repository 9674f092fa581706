/*
 * An ordered list of FieldMatch rules that decides whether a document field path is excluded from
 * comparison. The copy constructors copy each FieldMatch, so edits to a copy do not reach the
 * source list. toMaps and fromMaps convert the list to and from a list of maps. matchesPath
 * returns true as soon as any rule matches.
 */
package app.compare;

import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.pmw.tinylog.Logger;

import app.utils.document.DocumentNode;

public class FieldMatchList implements Iterable<FieldMatch>{
    // the configured field matches
    private List<FieldMatch> matches = new ArrayList<>();
    
    public FieldMatchList() {
    }
    
    /**
     * A null argument yields an empty list; the List constructor below does the same.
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
     * Returns the backing list itself, so changes made through it affect this object.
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
    	List<FieldMatch> matches = new ArrayList<>();
    	for(var v : list) {
    		matches.add(FieldMatch.fromMap((Map)v));
    	}
    	return new FieldMatchList(matches);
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
    
    public void removeInstance(Object match) {
    	for(int i=0; i<matches.size(); i++) {
    		// Compares by identity, not equals, and removes only the first such entry.
    		if (matches.get(i) == match) {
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
	 * A rule of type ANY_OCCURRENCE matches when fieldName appears as whole dot-separated segments
	 * anywhere in the path; any other type, N_A included, needs exact equality. With no rules the
	 * result is false.
	 */
	public boolean matchesPath(String path) {
		boolean result = false;
		matching:  for(FieldMatch match: matches) {
			if (match.matchType == MatchType.ANY_OCCURRENCE) {									
				boolean matched = true;
				int start = -1;

				// Example with fieldName "id": in "a.idx" the hit at 2 is followed by 'x', so the
				// search resumes from 3, finds nothing and moves to the next rule. In "a.id.b" the
				// hit at 2 has '.' before and after, so it matches. In "grid" the hit is preceded
				// by 'r' and is rejected.
				do {
					//find a possible starting pos
					start = path.indexOf(match.fieldName,start+1);						
					if (start == -1) {
						//that's not a match
						continue matching;
					}

					matched = true;
					//find ending dot or end of path
					if (start == 0 || path.charAt(start-1) == '.') {
						//is match.fieldName at the end or followed by a dot?						
						if (start + match.fieldName.length() < path.length() && 
								path.charAt(start+match.fieldName.length()) != '.') {
							matched = false;
						} else {
							break;
						}
					} else {
						matched = false;
					}						
				} while(!matched);

				result = true;
				break;
			} else {
				if (match.fieldName.equals(path)) {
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
